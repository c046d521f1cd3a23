/*
 * Logs which adapter the tunnel chose, and adds the session's IP when one is known.
 */
package com.CalreZa.KLNEKit.Tunnel

import com.CalreZa.KLNEKit.Network.KLConnectSession
import com.CalreZa.KLNEKit.RawSocket.KLSocket

class KLTunnelDidConnectLambda115LogVerbose1(
    private val session: KLConnectSession?,
    private val socket: KLSocket
) : () -> String {

    override operator fun invoke(): String {
        val ipAddress = session?.ipAddress
        // A null session or an empty ipAddress drops the IP part, giving "Tunnel choose adapter
        // <name>". Otherwise the text reads "Tunnel choose IP <ip> and adapter <name>". The
        // leading space in ipPart keeps single spacing in both forms.
        val ipPart = if (ipAddress.isNullOrEmpty()) {
            ""
        } else {
            " IP ${session?.ipAddress} and"
        }

        return "Tunnel choose$ipPart adapter ${socket.name}"
    }
}
