package com.CalreZa.KLNEKit.ProxyServer

import com.CalreZa.KLNEKit.Manager.KLLogLevel
import com.CalreZa.KLNEKit.Manager.KLLogManager
import com.CalreZa.KLNEKit.Manager.KLLogSection
import com.CalreZa.KLNEKit.ProxySocket.KLProxySocket
import com.CalreZa.KLNEKit.RawSocket.TCP.KLTCPListener
import com.CalreZa.KLNEKit.RawSocket.TCP.KLTCPListenerDelegate
import com.CalreZa.KLNEKit.RawSocket.TCP.KLTCPSocket
import com.CalreZa.KLNEKit.Tunnel.KLTunnelManager
import kotlinx.coroutines.runBlocking

/**
 * Should not be used directly, use its subclass.
 *
 * A proxy server manages a listening proxy on the specified host and port.
 */
open class KLProxyServer constructor(
	var host:String,
	var port:Int,
	var delegate: KLProxyServerDelegate? = null,
	authArray:List<String> = listOf()
): KLTCPListenerDelegate {

	private var listenSocket: KLTCPListener? = null
	private val proxyLock = Any()
	private var bindingListener: KLTCPListener? = null

	@Volatile
	private var authCredentials: List<String> = authArray.toList()

	var authArray: List<String>
		get() = authCredentials
		set(value) {
			// A copy is stored, so later changes to the caller's list are not seen.
			authCredentials = value.toList()
		}

	// Logs only when the level and the log section are enabled.
	private inline fun logIfEnabled(level: KLLogLevel, noinline message: () -> String) {
		if (level.priority <= KLLogManager.fileLogLevel.priority &&
			KLLogManager.logSection != KLLogSection.None.mask
		) {
			KLLogManager.logFromCaller(message, level)
		}
	}

	private fun discardListener(listener: KLTCPListener) {
		synchronized(proxyLock) {
			bindingListener = null
			if (listenSocket === listener) listenSocket = null
		}
		// The delegate is cleared before closing, so this close never reaches tcpListenerDidClose.
		listener.delegate = null
		listener.close()
	}

	/**
	 * A proxy server can call this directly if it has a special way to accept a new socket from a connected client.
	 */
	fun didAcceptNewSocket(socket: KLProxySocket) {
		val host = socket.socket?.host
		if (host.isNullOrEmpty()) {
			socket.disconnect()
			return
		}
		KLTunnelManager.openTunnel(socket)
	}

	/**
	 * A proxy server should call this method if it is aware of a new incoming connection from a client.
	 *
	 * This method should create a proxy socket and pass it to `didAcceptNewSocket`.
	 *
	 * @param socket The socket just established connection with the client.
	 */
	open fun handleNewSocket(socket: KLTCPSocket) { }

	/**
	 * Start the proxy server.
	 */
	open fun start() {
		var currentPort = port
		// At most 20 consecutive ports are tried; starting from 8080 the last attempt is 8099.
		var retries = 20

		while (retries-- > 0) {
			val listener = synchronized(proxyLock) {
				listenSocket?.let { socket ->
					socket.delegate = null
					socket.close()
				}
				KLTCPListener(this).also {
					listenSocket = it
					// Marks the listener as still binding, so a close reported during accept() is
					// not treated as a stop.
					bindingListener = it
				}
			}

			val bindError = try {
				runBlocking {
					listener.accept(host, currentPort).await()
				}
				null
			} catch (error: Exception) {
				error
			}

			if (bindError == null) {
				synchronized(proxyLock) {
					bindingListener = null
					if (listenSocket === listener) {
						// Adopts the address really bound, which can differ from the requested
						// one, for example after a port retry.
						listener.localHost?.let { host = it }
						listener.localPort?.let { port = it.toInt() }
					}
				}
				return
			}

			discardListener(listener)
			logIfEnabled(KLLogLevel.Verbose) { "$bindError" }

			// Only an address-in-use failure moves on to the next port; any other error ends
			// start().
			if (!KLProxyServerKt.isAddressInUseError(bindError)) {
				logIfEnabled(KLLogLevel.Warning) { "Proxy start error (non-recoverable): $bindError" }
				delegate?.proxyServerDidStop(this)
				return
			}

			logIfEnabled(KLLogLevel.Warning) { "Port $currentPort in use, retrying with ${currentPort + 1}" }
			currentPort += 1
		}

		logIfEnabled(KLLogLevel.Warning) { "Port conflict: exhausted retries port=$currentPort" }
		delegate?.proxyServerDidStop(this)
	}

	/**
	 * Stop the proxy server.
	 */
	open fun stop() {
		// Nothing listening means no notification, so each listener reports at most one stop.
		val current = synchronized(proxyLock) {
			listenSocket?.also {
				listenSocket = null
				bindingListener = null
				it.delegate = null
			} ?: return
		}
		current.close()
		delegate?.proxyServerDidStop(this)
	}

	override fun tcpListenerDidAcceptNewSocket(listener: KLTCPListener, socket: KLTCPSocket) {
		handleNewSocket(socket)
	}

	override fun tcpListenerDidClose(listener: KLTCPListener, e: Exception?) {
		synchronized(proxyLock) {
			// Closes of a listener still binding, or one already replaced, are ignored.
			if (listener === bindingListener) return
			if (listenSocket !== listener) return
			listener.delegate = null
			listenSocket = null
		}
		delegate?.proxyServerDidStop(this)
	}
}
