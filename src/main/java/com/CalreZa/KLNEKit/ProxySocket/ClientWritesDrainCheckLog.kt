/*
 * Builds, only when invoked, the warning that waiting for the client to take the rest of a
 * response was given up.
 */
package com.CalreZa.KLNEKit.ProxySocket

import com.CalreZa.KLNEKit.Manager.KLLogManager

/**
 * Warning message for `KLHTTPProxySocket.clientWritesDrainCheck`.
 */
internal class ClientWritesDrainCheckLog(
    private val middler: String,
    private val socket: KLHTTPProxySocket,
) : Function0<String> {
    override fun invoke(): String {
        val requestHost = socket.destinationHost
        // An empty destination host is logged as "unknown host" before being bounded to 253
        // characters.
        val safeHost = if (requestHost.length == 0) "unknown host" else requestHost
        return "" + middler + " for " +
            KLLogManager.boundedString(safeHost, 253) +
            " gave up waiting for the client to take the rest of the response"
    }
}
