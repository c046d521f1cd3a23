package com.CalreZa.KLNEKit.Tunnel.UDP.Flow

class KLUDPBudgetLease(
    private val budget: KLUDPResourceBudget,
    private val sessions: Long,
    private val pendingCount: Long,
    private val pendingBytes: Long,
) {

    private var invalidated: Boolean = false

    // Returns the reservation to the budget at most once.
    fun invalidate() {
        if (invalidated) return
        // The flag is set before the reservation is handed back, so repeated calls cannot return
        // the counts twice.
        invalidated = true
        budget.returnReservation(sessions, pendingCount, pendingBytes)
    }
}
