/*
 * Adapts a KLUDPSocket to KLDNSUDPUpstreamSocket by forwarding each call to the wrapped socket.
 * close maps to dispose.
 */
package com.CalreZa.KLNEKit.DNS.Service

import com.CalreZa.KLNEKit.RawSocket.UDP.KLUDPSocket
import com.CalreZa.KLNEKit.RawSocket.UDP.KLUDPSocketDelegate

internal class KLDNSUDPRealUpstreamSocket : KLDNSUDPUpstreamSocket {
	private val socket: KLUDPSocket
	/**
	 * A caller may pass an existing socket; otherwise a new one is created.
	 */
	constructor(socket: KLUDPSocket = KLUDPSocket()) {
		this.socket = socket
	}

	override fun getDelegate(): KLUDPSocketDelegate? = socket.delegate
	override fun setDelegate(delegate: KLUDPSocketDelegate?) {
		socket.delegate = delegate
	}
	override fun getRemoteHost(): String? = socket.remoteHost
	override fun getRemotePort(): Int? = socket.remotePort
	override fun isClosed(): Boolean = socket.isClosed

	override fun connectTo(host: String, port: Int) {
		socket.connectTo(host, port)
	}

	/**
	 * Compares by reference, so this is true only for the exact wrapped instance, not an equal
	 * one.
	 */
	override fun wraps(raw: KLUDPSocket): Boolean = socket === raw
	override fun write(data: ByteArray) {
		socket.write(data)
	}

	override fun close() {
		socket.dispose()
	}
}
