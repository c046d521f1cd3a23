/*
 * Per-tunnel bookkeeping for a UDP tunnel: ids, status and close reason, optional timestamps,
 * endpoints, byte counters, tag and policy text. Every field is mutable and starts as null, zero,
 * Invalid or Unknown until a caller fills it in.
 */
package com.CalreZa.KLNEKit.Record

import com.CalreZa.KLNEKit.Manager.KLLogManager

class KLUDPTunnelRecord(var id: Int) {
    var endId: Int? = null
    var notice: String? = null
    var status: KLUDPTunnelStatus = KLUDPTunnelStatus.Invalid
    var closeReason: KLUDPTunnelCloseReason = KLUDPTunnelCloseReason.Unknown

    var tStart: Float? = null
    var tProxyReady: Float? = null
    var tClose: Float? = null
    var tEnd: Float? = null

    var fromHost: String? = null
    var fromPort: Int? = null
    var toHost: String? = null
    var toPort: Int? = null

    var rx: Long = 0
    var tx: Long = 0

    var lastRx: Long = 0
    var lastTx: Long = 0

    var tag: Int? = null

    var policyName: String? = null
    var ruleInfo: String? = null
        set(value) {
            // The stored text is whatever KLLogManager.recordedConfigurationText returns for the
            // assigned value, not the raw value itself.
            field = KLLogManager.recordedConfigurationText(value)
        }

    val description: String
        get() {
            // Missing hosts become empty strings and missing ports or tag become 0, so a record
            // with no endpoints set still renders as ":0 -> :0 tag=0" after its close reason.
            val fh = fromHost ?: ""
            val fp = fromPort ?: 0
            val th = toHost ?: ""
            val tp = toPort ?: 0
            val tg = tag ?: 0
            return "[${closeReason}] $fh:$fp -> $th:$tp tag=$tg"
        }
}
