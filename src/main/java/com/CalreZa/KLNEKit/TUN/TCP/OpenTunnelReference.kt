/*
 * Adapts KLTunnelManager.openTunnel into a function taking a KLProxySocket, so it can be stored
 * and passed as a plain callback.
 */
package com.CalreZa.KLNEKit.TUN.TCP

import com.CalreZa.KLNEKit.ProxySocket.KLProxySocket
import com.CalreZa.KLNEKit.Tunnel.KLTunnelManager

internal class OpenTunnelReference(
    private val receiver: KLTunnelManager,
) : (KLProxySocket) -> Unit {
    override fun invoke(socket: KLProxySocket) {
        receiver.openTunnel(socket)
    }
}
