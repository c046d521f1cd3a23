/*
 * Holds an immutable snapshot of backend resource counters, where every field defaults to zero.
 * The exception is activeSockets, which follows activeConnections.
 */
package com.CalreZa.KLNEKit.TUN.TCP

data class KLTUNTCPBackendResourceStats(
    val activeConnections: Int = 0,
    val activeSockets: Int = activeConnections,
    val pendingSniffs: Int = 0,
    val pendingInputPackets: Int = 0,
    val pendingWriteBytes: Long = 0L,
    val pendingReadBytes: Long = 0L,
    val droppedPackets: Long = 0L,
    val tcpReceiveWindowBytes: Long = 0L,
    val tcpSendBufferBytes: Long = 0L,
    val tcpOptionFlags: Long = 0L,
    val tcpWindowScaleConnections: Long = 0L,
    val tcpSackConnections: Long = 0L,
    val inputAllocationFailures: Long = 0L,
    val inputStackErrors: Long = 0L,
    val inputJnaFailures: Long = 0L
)
