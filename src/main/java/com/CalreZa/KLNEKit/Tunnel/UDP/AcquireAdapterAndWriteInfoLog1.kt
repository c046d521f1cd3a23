/*
 * Formats, when invoked, a message that a QUIC UDP flow was blocked, with its source and
 * destination endpoints.
 */
package com.CalreZa.KLNEKit.Tunnel.UDP

import com.CalreZa.KLNEKit.Network.KLConnectSession

class AcquireAdapterAndWriteInfoLog1(
    private val session: KLConnectSession,
) : () -> String {
    override fun invoke(): String =
        ("UDP QUIC blocked by policy: ${session.srcIP}:${session.srcPort} " +
                "-> ${session.host}:${session.port}")
}
