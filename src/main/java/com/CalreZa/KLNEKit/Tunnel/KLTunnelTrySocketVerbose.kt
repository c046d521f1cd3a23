/*
 * Lazily builds the verbose line for a tunnel trying an adapter socket, naming the factory, the
 * adapter and the target.
 */
package com.CalreZa.KLNEKit.Tunnel

import com.CalreZa.KLNEKit.AdapterSocket.KLAdapterSocket
import com.CalreZa.KLNEKit.AdapterSocket.Factory.KLAdapterFactory
import com.CalreZa.KLNEKit.Network.KLConnectSession

internal class KLTunnelTrySocketVerbose(
    private val factory: KLAdapterFactory,
    private val socket: KLAdapterSocket,
    private val session: KLConnectSession,
) : () -> String {
    override fun invoke(): String =
        "Tunnel try socket with factory name ${factory.name} adapter name ${socket.name} for " +
            (session.ipAddress ?: session.host)
}
