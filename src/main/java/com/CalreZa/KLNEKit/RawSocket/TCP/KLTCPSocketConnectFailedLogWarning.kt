/*
 * Builds a warning message for a failed TCP connect, naming the host, port, TLS flag and
 * exception, only when invoked.
 */
package com.CalreZa.KLNEKit.RawSocket.TCP

internal class KLTCPSocketConnectFailedLogWarning(
    private val host: String,
    private val port: Int,
    private val enableTLS: Boolean,
    private val e: Exception,
) : () -> String {
    override fun invoke(): String =
        "TCP connect failed to $host:$port TLS=$enableTLS: " +
            "${e.javaClass.simpleName}: ${e.message}"
}
