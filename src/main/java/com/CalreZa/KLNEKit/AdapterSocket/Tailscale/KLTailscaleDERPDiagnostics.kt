/*
 * Immutable snapshot of DERP link state: connection flag, current region, frame and ping counters,
 * last health and peer-gone details, and NAT classes; homeDERPRTTMillis defaults to -1.0, other
 * numbers to zero.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Tailscale

data class KLTailscaleDERPDiagnostics(
    val connected: Boolean = false,
    val currentRegion: Int = 0,
    val receivedPacketFrameCount: Long = 0,
    val sentPacketFrameCount: Long = 0,
    val receivedPingCount: Long = 0,
    val receivedPongCount: Long = 0,
    val lastHomePongNanos: Long = 0,
    val lastHealth: String? = null,
    val lastPeerGoneNodeKeyHex: String? = null,
    val lastPeerGoneReason: Int? = null,
    val homeDERPRTTMillis: Double = -1.0,
    val natClassV4: String? = null,
    val natClassV6: String? = null,
)
