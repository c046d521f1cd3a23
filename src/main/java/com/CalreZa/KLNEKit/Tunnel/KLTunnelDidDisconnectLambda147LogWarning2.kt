/*
 * Warns that the selected adapter disconnected before the request payload was forwarded. Host,
 * port and adapter name are read from the tunnel record at invoke time.
 */
package com.CalreZa.KLNEKit.Tunnel

import com.CalreZa.KLNEKit.Manager.KLLogManager

class KLTunnelDidDisconnectLambda147LogWarning2(
    private val tunnel: KLTunnel
) : () -> String {

    override operator fun invoke(): String {
        val host = KLLogManager.boundedString(tunnel.record.host, 253)
        // A null port prints as 0, and an empty adapter name prints as none.
        val port = tunnel.record.port ?: 0
        val adapterName = tunnel.record
            .selectedAdapterName
            .ifEmpty { "none" }

        return "Tunnel selected adapter disconnected before forwarding request payload to " +
            "$host:$port adapter=$adapterName"
    }
}
