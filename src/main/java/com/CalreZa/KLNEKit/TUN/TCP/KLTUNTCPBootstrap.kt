/*
 * Opens a proxied TUN TCP connection by wrapping a new socket in a proxy socket. It marks the
 * socket connected before the tunnel manager receives the proxy socket, then returns that proxy
 * socket.
 */
package com.CalreZa.KLNEKit.TUN.TCP

import com.CalreZa.KLNEKit.TUN.KLTunProxySocket
import com.CalreZa.KLNEKit.Tunnel.KLTunnelManager

object KLTUNTCPBootstrap {
    fun open(context: KLTUNTCPSocketContext): KLTunProxySocket {
        val socket = KLTUNTCPSocket(context)
        val proxySocket = KLTunProxySocket(
            tunSocket = socket,
            context = context
        )
        socket.markConnected()
        KLTunnelManager.openTunnel(proxySocket)
        return proxySocket
    }
}
