package com.CalreZa.KLNEKit.AdapterSocket.Tailscale

import com.CalreZa.KLNEKit.Manager.KLNetworkProtectManager
import com.CalreZa.KLNEKit.Manager.KLOfflineGuard
import com.CalreZa.KLNEKit.Manager.KLProtectRefusedException
import com.CalreZa.KLNEKit.Utils.KLNetworkUtils
import com.CalreZa.KLNEKit.Utils.KLUtils
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.UnknownHostException

/**
 * Every peer TCP dial uses `protect()` BEFORE connect so the
 * tailnet flow transits the physical network rather than the tun default route.
 */
internal object KLTailscaleOutboundSocketConnector {
    @Throws(UnknownHostException::class)
    private fun resolveAddress(host: String): InetAddress {
        if (KLUtils.isIP(host)) return InetAddress.getByName(host)
        // When preferredAddress picks nothing, this falls back to the default resolution.
        return KLNetworkUtils.preferredAddress(InetAddress.getAllByName(host).toList())
            ?: InetAddress.getByName(host)
    }

    @Throws(IOException::class)
    fun connect(socket: Socket, host: String, port: Int, timeoutMs: Int) {
        // Offline guard: no real connection in offline mode.
        KLOfflineGuard.refuseDialIfOffline(host, port, "Tailscale TCP")
        val address = resolveAddress(host)
        // protect() must succeed before connect so the flow leaves through the physical network. A
        // refusal throws instead of dialing through the tunnel.
        if (!KLNetworkProtectManager.protect(socket, address)) {
            throw KLProtectRefusedException("Tailscale TCP")
        }
        socket.connect(InetSocketAddress(address, port), timeoutMs)
    }
}
