/*
 * A value snapshot of lwIP output-callback counters plus counts of active contexts and
 * connections.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Tailscale

data class KLTailscaleLwIPDiagnostics(
    val outputCallbackCount: Long,
    val outputParseFailureCount: Long,
    val outputOwnerMissCount: Long,
    val outputDeliveredCount: Long,
    val outputRejectedCount: Long,
    val activeContextCount: Int,
    val activeConnectionCount: Int,
)
