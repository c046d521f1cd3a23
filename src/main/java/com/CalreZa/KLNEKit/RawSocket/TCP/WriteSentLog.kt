/*
 * Builds, when invoked, a log line with the request's byte count and the socket's remote host and
 * port.
 */
package com.CalreZa.KLNEKit.RawSocket.TCP

private class WriteSentLog(
    private val request: KLTCPSocket.TCPWriteRequest,
    private val socket: KLTCPSocket,
) : () -> String {
    override fun invoke(): String =
        "TCP socket sent ${request.data.size} bytes remote=${socket.host}:${socket.port}"
}
