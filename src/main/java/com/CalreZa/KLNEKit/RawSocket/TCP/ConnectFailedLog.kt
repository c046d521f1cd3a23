/*
 * Builds, when invoked, a connect-failure log line with the remote endpoint and the timeout
 * exception's message.
 */
package com.CalreZa.KLNEKit.RawSocket.TCP

private class ConnectFailedLog(
    private val socket: KLTCPSocket,
    private val e: KLTCPFastOpenConnectTimeoutException,
) : () -> String {
    override fun invoke(): String =
        "TCP connect failed to ${socket.host}:${socket.port}: ${e.message}"
}
