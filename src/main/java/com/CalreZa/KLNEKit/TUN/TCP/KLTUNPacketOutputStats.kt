/*
 * Holds a snapshot of queued output packets, queued bytes and dropped packets, all zero by
 * default.
 */
package com.CalreZa.KLNEKit.TUN.TCP

data class KLTUNPacketOutputStats(
    val pendingPackets: Int = 0,
    val pendingBytes: Long = 0L,
    val droppedPackets: Long = 0L,
)
