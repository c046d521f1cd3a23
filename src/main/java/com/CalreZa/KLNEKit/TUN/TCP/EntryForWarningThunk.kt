/*
 * Builds the message logged when a TCP callback is dropped as stale; the expected generation is
 * nullable and prints as null.
 */
package com.CalreZa.KLNEKit.TUN.TCP

class EntryForWarningThunk(
    private val connId: Int,
    private val generation: Int,
    private val knownGeneration: Int?,
) : () -> String {
    override fun invoke(): String {
        return "Drop stale lwIP TCP callback for conn=$connId generation=$generation " +
                "expected=$knownGeneration"
    }
}
