package com.CalreZa.KLNEKit.ProxySocket

import com.CalreZa.KLNEKit.Network.KLHTTPHeader

/**
 * Log message for `KLHTTPProxySocket.receiveRemotePlaintextLocked` with the original response header.
 */
internal class ReceiveRemotePlaintextHeaderLog(
    private val header: KLHTTPHeader,
) : Function0<String> {
    /**
     * The header's toString output follows the label line.
     */
    override fun invoke(): String {
        return "RESPONSE HEADER:\n" + header
    }
}
