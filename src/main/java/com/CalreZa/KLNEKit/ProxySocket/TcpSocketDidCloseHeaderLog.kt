package com.CalreZa.KLNEKit.ProxySocket

import com.CalreZa.KLNEKit.RawSocket.TCP.KLTCPBaseSocket

/**
 * Warning message for `KLHTTPProxySocket.tcpSocketDidClose` when the request header never ended.
 */
internal class TcpSocketDidCloseHeaderLog(
    private val socket: KLTCPBaseSocket,
) : Function0<String> {
    /**
     * Names the TCP socket's host and port, and matches the
     * HTTP_431_REQUEST_HEADER_FIELDS_TOO_LARGE answer.
     */
    override fun invoke(): String {
        return "HTTP request header without an end in " +
            socket.host + ":" +
            socket.port +
            "; answering 431"
    }
}
