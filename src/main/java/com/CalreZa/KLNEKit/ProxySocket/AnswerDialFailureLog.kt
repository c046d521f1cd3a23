/*
 * Lazily builds the log line for a failed dial, reading the socket's destination only when
 * invoked.
 */
package com.CalreZa.KLNEKit.ProxySocket

import com.CalreZa.KLNEKit.Record.KLTunnelCloseReason

/**
 * Log message for `KLHTTPProxySocket.answerDialFailure`.
 */
internal class AnswerDialFailureLog(
    private val timeout: Boolean,
    private val socket: KLHTTPProxySocket,
    private val error: Exception?,
    private val reason: KLTunnelCloseReason,
) : Function0<String> {
    override fun invoke(): String {
        // A timeout gives 504; any other failure gives 502.
        val status = if (timeout) "504" else "502"
        val host = socket.destinationHost
        val port = socket.destinationPort
        // A null error or a null message falls back to the close reason's name.
        val detail = error?.message ?: reason.name
        return "HTTP inbound answers " + status + " for " + host + ":" + port + ": " + detail
    }
}
