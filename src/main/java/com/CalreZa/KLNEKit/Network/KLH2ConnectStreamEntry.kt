package com.CalreZa.KLNEKit.Network

/**
 * Record for one stream on a tunnel.
 */
internal class KLH2ConnectStreamEntry(
    var user: KLH2ConnectStreamUser?,
    val authority: String,
) {
    /** -1 = no stream id */
    var streamID = -1
    /**
     * Use statusSeen, not a zero check, to tell whether status was set.
     */
    var status = 0
    var statusSeen = false
    var finishing = false
    var owedWrites = 0
}
