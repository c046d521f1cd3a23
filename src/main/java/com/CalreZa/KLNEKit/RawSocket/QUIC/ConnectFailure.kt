/*
 * Lazily formats a connect failure for a host and port with the exception's simple class name and
 * message.
 */
package com.CalreZa.KLNEKit.RawSocket.QUIC

internal class ConnectFailure(
    private val host: String,
    private val port: Int,
    private val e: Exception,
) : () -> String {
    override fun invoke(): String = "QUIC connect failed to $host:$port: ${e.javaClass.simpleName}: ${e.message}"
}
