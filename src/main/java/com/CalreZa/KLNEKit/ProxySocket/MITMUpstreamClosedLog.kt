package com.CalreZa.KLNEKit.ProxySocket

/**
 * Warning message for the MITM upstream endpoint's close callback in
 * `KLHTTPProxySocket.startMITMUpstream`.
 */
internal class MITMUpstreamClosedLog(
    private val socket: KLHTTPProxySocket,
    private val detail: String,
) : Function0<String> {
    /**
     * detail is appended right after the port, so it must carry its own separator.
     */
    override fun invoke(): String {
        return "MITM upstream TLS closed for " + socket.destinationHost + ":" +
            socket.destinationPort + detail
    }
}
