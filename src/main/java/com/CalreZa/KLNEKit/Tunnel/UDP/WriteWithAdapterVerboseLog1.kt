/*
 * Builds a verbose line for a UDP datagram sent through an adapter, from the byte count of the
 * pending write, the session's source IP and port, and the given destination host.
 */
package com.CalreZa.KLNEKit.Tunnel.UDP

import com.CalreZa.KLNEKit.Network.KLConnectSession

class WriteWithAdapterVerboseLog1(
    private val write: KLUDPTunnelManager.PendingUDPWrite,
    private val session: KLConnectSession,
    private val toHost: String,
) : () -> String {
    override fun invoke(): String {
        val byteCount = write.data.size
        val source = session.srcIP
        val sourcePort = session.srcPort
        // The destination host comes from toHost and not from the session, but the port comes from
        // the session.
        val destination = toHost
        val destinationPort = session.port
        return buildString {
            append("UDP send ")
            append(byteCount)
            append(" bytes: ")
            append(source)
            append(":")
            append(sourcePort)
            append(" -> ")
            append(destination)
            append(":")
            append(destinationPort)
        }
    }
}
