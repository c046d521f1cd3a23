/*
 * Proxy server variant that wraps each accepted raw TCP socket in an HTTP proxy socket carrying
 * this server's host, port and auth list, then hands it to didAcceptNewSocket.
 */
package com.CalreZa.KLNEKit.ProxyServer

import com.CalreZa.KLNEKit.ProxySocket.KLHTTPProxySocket
import com.CalreZa.KLNEKit.RawSocket.TCP.KLTCPSocket

class KLHTTPProxyServer(
    host: String,
    port: Int,
    delegate: KLProxyServerDelegate? = null,
    authArray: List<String> = emptyList<String>()
) : KLProxyServer(host, port, delegate, authArray){
    
    override fun handleNewSocket(socket: KLTCPSocket) {
        didAcceptNewSocket(
            KLHTTPProxySocket(socket, host, port, authArray = authArray)
        );
    }
    
}
