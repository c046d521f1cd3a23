/*
 * Holds one snapshot of lwIP counters as Long values, covering TCP connections and buffered bytes,
 * UDP traffic, input failures by cause, and direct TUN output. Every field defaults to zero, so a
 * no-argument instance reads as no activity.
 */
package com.CalreZa.KLNEKit.Utils

data class KLLwIPDiagnostics(
    val activeTcpConnections: Long = 0,
    val pendingTcpWriteBytes: Long = 0,
    val pendingTcpReadBytes: Long = 0,
    val tcpWriteOk: Long = 0,
    val tcpWriteRejected: Long = 0,
    val udpPacketsIn: Long = 0,
    val udpPacketsOut: Long = 0,
    val droppedPackets: Long = 0,
    val invalidPackets: Long = 0,
    val udpDroppedNoCallback: Long = 0,
    val inputPacketsOk: Long = 0,
    val inputNotRunning: Long = 0,
    val inputInvalidPackets: Long = 0,
    val inputUnsupportedPackets: Long = 0,
    val inputAllocationFailures: Long = 0,
    val inputCopyFailures: Long = 0,
    val inputStackErrors: Long = 0,
    val inputJnaFailures: Long = 0,
    val directTunOutputPackets: Long = 0,
    val directTunOutputBytes: Long = 0,
    val directTunWriteFailures: Long = 0,
)
