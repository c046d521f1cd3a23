package com.CalreZa.KLNEKit.ProxySocket

import com.CalreZa.KLNEKit.Network.KLHTTPHeader

/**
 * Log message for `KLHTTPProxySocket.applyRewriteForRequestHeader`; reads
 * no socket state.
 */
internal class ApplyRewriteRequestHeaderLog(
    private val rewritten: KLHTTPHeader,
) : Function0<String> {
    /**
     * The header's toString output follows the label line.
     */
    override fun invoke(): String {
        return "RECEIVE HEADER MODIFY:\n" + rewritten
    }
}
