/*
 * Wraps each accepted TCP socket in a SOCKS5 proxy socket that shares one UDP relay, then hands it
 * on; stopping halts the relay before the listener.
 */
package com.CalreZa.KLNEKit.ProxyServer

import com.CalreZa.KLNEKit.ProxySocket.KLSocks5ProxySocket
import com.CalreZa.KLNEKit.RawSocket.TCP.KLTCPSocket

class KLSocks5ProxyServer(
	host:String,
	port:Int,
	delegate: KLProxyServerDelegate? = null,
	authArray:List<String> = listOf()
): KLProxyServer(host, port, delegate, authArray){

	private val udpRelay = KLSocks5UDPRelay(host)

	init {
		udpRelay.start()
	}

	override fun handleNewSocket(socket: KLTCPSocket) {
		// Uses host and port as they stand now, which start() may have replaced with the bound
		// local address.
		val proxySocket = KLSocks5ProxySocket(
			socket = socket, host = host, candidate_server_port = port, udpRelay = udpRelay, authArray = authArray
		)
		didAcceptNewSocket(proxySocket)
	}

	override fun stop() {
		udpRelay.stop()
		super.stop()
	}
}
