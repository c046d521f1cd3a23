/*
 * Formats the message for a rejected UDP flow, from the source endpoint to the destination
 * endpoint.
 */
package com.CalreZa.KLNEKit.Tunnel.UDP

import com.CalreZa.KLNEKit.Network.KLConnectSession

class AcquireAdapterAndWriteLambda43InfoLog1(
    private val session: KLConnectSession,
) : () -> String {
    override fun invoke(): String {
        val sourceIP = session.srcIP
        val sourcePort = session.srcPort
        // Uses the resolved IP, and falls back to the host when the IP is null.
        val destinationIP = session.ipAddress ?: session.host
        val destinationPort = session.port
        return "UDP rejected: $sourceIP:$sourcePort -> $destinationIP:$destinationPort"
    }
}
