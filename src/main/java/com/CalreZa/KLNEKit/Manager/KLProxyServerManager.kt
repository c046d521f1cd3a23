/*
 * Keeps at most one HTTP and one SOCKS5 proxy listener, steering each toward a requested state (a
 * wanted-running flag plus host, port and credentials) under one lock. Public start and stop calls
 * update that state, then call a reconcile step. Reconcile does one of three things: it pushes new
 * credentials into the live server, asks the server to stop when host or port changed, or builds
 * and starts a new server through a replaceable factory. Stopping completes only when
 * proxyServerDidStop arrives. While a stop is pending, reconcile does nothing; the callback then
 * clears the server and reconciles again, so a changed address gets a fresh listener.
 */
package com.CalreZa.KLNEKit.Manager

import com.CalreZa.KLNEKit.ProxyServer.KLHTTPProxyServer
import com.CalreZa.KLNEKit.ProxyServer.KLProxyServer
import com.CalreZa.KLNEKit.ProxyServer.KLProxyServerDelegate
import com.CalreZa.KLNEKit.ProxyServer.KLSocks5ProxyServer

/**
 * Passed as delegate to every server it creates, so stop notifications come back to
 * proxyServerDidStop.
 */
object KLProxyServerManager : KLProxyServerDelegate {
	/**
	 * Each protocol keeps two of these: the requested settings and the settings the live server
	 * was built with, compared on host and port to decide on a restart.
	 */
	data class ProxySettings(
		val host: String,
		val port: Int,
		val authArray: List<String>,
	)

	private val lock = Any()
	private var httpServer: KLProxyServer? = null
	private var httpServerSettings: ProxySettings? = null
	private var socks5Server: KLProxyServer? = null
	private var socks5ServerSettings: ProxySettings? = null
	/**
	 * Decides whether reconcile starts or stops a listener; cleared only by the stop calls and
	 * resetForTesting.
	 */
	private var httpDesiredRunning = false
	private var socks5DesiredRunning = false
	/**
	 * True between calling stop() on a live server and its proxyServerDidStop callback; blocks
	 * reconcile from building a second server on the same address meanwhile.
	 */
	private var httpStopPending = false
	private var socks5StopPending = false
	/**
	 * Loopback defaults, restored by resetForTesting.
	 */
	private var httpSettings = ProxySettings(
		host = "127.0.0.1",
		port = 8118,
		authArray = emptyList(),
	)
	private var socks5Settings = ProxySettings(
		host = "127.0.0.1",
		port = 8119,
		authArray = emptyList(),
	)

	/**
	 * Receives this manager as delegate; resetForTesting puts back the default constructor.
	 */
	internal var httpServerFactory: (
		host: String,
		port: Int,
		delegate: KLProxyServerDelegate,
		authArray: List<String>,
	) -> KLProxyServer = { host, port, delegate, authArray ->
		createHTTPServer(host, port, delegate, authArray)
	}

	internal var socks5ServerFactory: (
		host: String,
		port: Int,
		delegate: KLProxyServerDelegate,
		authArray: List<String>,
	) -> KLProxyServer = { host, port, delegate, authArray ->
		createSOCKS5Server(host, port, delegate, authArray)
	}

	/**
	 * Uses whatever settings are stored, defaults unless a configure call changed them.
	 */
	fun tryStartHTTPProxyServer(interfaceipv6: Boolean = false): Unit = synchronized(lock) {
		httpDesiredRunning = true
		reconcileHTTPProxyLocked()
	}

	fun tryStartSOCKS5ProxyServer(interfaceipv6: Boolean = false): Unit = synchronized(lock) {
		socks5DesiredRunning = true
		reconcileSOCKS5ProxyLocked()
	}

	/**
	 * This overload keeps the previously stored credential list and changes only interface and
	 * port.
	 */
	fun tryStartHTTPProxyServerWithInterface(
		interfaceName: String,
		port: Int,
	): Unit = synchronized(lock) {
		configureHTTPProxyLocked(
			interfaceName = interfaceName,
			port = port,
			authArray = httpSettings.authArray,
		)
	}

	fun tryStartSOCKS5ProxyServerWithInterface(
		interfaceName: String,
		port: Int,
	): Unit = synchronized(lock) {
		configureSOCKS5ProxyLocked(
			interfaceName = interfaceName,
			port = port,
			authArray = socks5Settings.authArray,
		)
	}

	fun tryStartHTTPProxyServerWithInterface(
		interfaceName: String,
		port: Int,
		authArray: List<String>,
	): Unit = synchronized(lock) {
		configureHTTPProxyLocked(interfaceName, port, authArray)
	}

	fun tryStartSOCKS5ProxyServerWithInterface(
		interfaceName: String,
		port: Int,
		authArray: List<String>,
	): Unit = synchronized(lock) {
		configureSOCKS5ProxyLocked(interfaceName, port, authArray)
	}

	private fun configureHTTPProxyLocked(
		interfaceName: String,
		port: Int,
		authArray: List<String>,
	) {
		httpSettings = ProxySettings(
			host = normalizeInterface(interfaceName),
			port = port,
			authArray = normalizeAuthCredentials(authArray),
		)
		httpDesiredRunning = true
		reconcileHTTPProxyLocked()
	}

	private fun configureSOCKS5ProxyLocked(
		interfaceName: String,
		port: Int,
		authArray: List<String>,
	) {
		socks5Settings = ProxySettings(
			host = normalizeInterface(interfaceName),
			port = port,
			authArray = normalizeAuthCredentials(authArray),
		)
		socks5DesiredRunning = true
		reconcileSOCKS5ProxyLocked()
	}

	// "*" means listen on all interfaces
	private fun normalizeInterface(interfaceName: String): String {
		return if (interfaceName == "*") "0.0.0.0" else interfaceName
	}

	private fun reconcileHTTPProxyLocked() {
		if (!httpDesiredRunning) {
			requestHTTPProxyStopLocked()
			return
		}
		// Wait for the callback, which reconciles again with the latest settings.
		if (httpStopPending) return

		// Only host or port force a restart; a credential-only change is applied in place. For
		// example, moving 8118 to 9000 stops the old server, and the new one is built after
		// proxyServerDidStop.
		httpServer?.let { existing ->
			if (
				httpServerSettings?.host != httpSettings.host ||
				httpServerSettings?.port != httpSettings.port
			) {
				httpStopPending = true
				existing.stop()
				return
			}
			existing.authArray = httpSettings.authArray
			httpServerSettings = httpSettings
			return
		}

		val server = httpServerFactory(
			httpSettings.host,
			httpSettings.port,
			this,
			httpSettings.authArray,
		)
		// Recorded before start() so the failure path can match this exact instance and clear it.
		httpServer = server
		httpServerSettings = httpSettings
		try {
			server.start()
		} catch (error: Exception) {
			val level = KLLogLevel.Warning
			if (level.priority <= KLLogManager.fileLogLevel.priority &&
				KLLogManager.logSection != KLLogSection.None.mask
			) {
				KLLogManager.logFromCaller({
					"HTTP proxy listener failed to start: " + KLLogManager.errorSummary(error, 160)
				}, level)
			}
			discardFailedHTTPServerLocked(server)
		}
	}

	private fun reconcileSOCKS5ProxyLocked() {
		if (!socks5DesiredRunning) {
			requestSOCKS5ProxyStopLocked()
			return
		}
		if (socks5StopPending) return

		socks5Server?.let { existing ->
			if (
				socks5ServerSettings?.host != socks5Settings.host ||
				socks5ServerSettings?.port != socks5Settings.port
			) {
				socks5StopPending = true
				existing.stop()
				return
			}
			existing.authArray = socks5Settings.authArray
			socks5ServerSettings = socks5Settings
			return
		}

		val server = socks5ServerFactory(
			socks5Settings.host,
			socks5Settings.port,
			this,
			socks5Settings.authArray,
		)
		socks5Server = server
		socks5ServerSettings = socks5Settings
		try {
			server.start()
		} catch (error: Exception) {
			val level = KLLogLevel.Warning
			if (level.priority <= KLLogManager.fileLogLevel.priority &&
				KLLogManager.logSection != KLLogSection.None.mask
			) {
				KLLogManager.logFromCaller({
					"SOCKS5 proxy listener failed to start: " + KLLogManager.errorSummary(error, 160)
				}, level)
			}
			discardFailedSOCKS5ServerLocked(server)
		}
	}

	private fun discardFailedHTTPServerLocked(server: KLProxyServer) {
		// Detaching first means a stop notification routed through the delegate cannot reach
		// proxyServerDidStop and trigger another reconcile.
		server.delegate = null
		// Failures of stop() on a half-started server are swallowed.
		runCatching { server.stop() }
		// Clears state only if this instance is still the current one.
		if (httpServer === server) {
			httpServer = null
			httpServerSettings = null
			httpStopPending = false
		}
	}

	private fun discardFailedSOCKS5ServerLocked(server: KLProxyServer) {
		server.delegate = null
		runCatching { server.stop() }
		if (socks5Server === server) {
			socks5Server = null
			socks5ServerSettings = null
			socks5StopPending = false
		}
	}

	private fun requestHTTPProxyStopLocked() {
		// The server stays assigned until its callback arrives, so port and running queries still
		// see it.
		val server = httpServer ?: return
		if (httpStopPending) return
		httpStopPending = true
		server.stop()
	}

	private fun requestSOCKS5ProxyStopLocked() {
		val server = socks5Server ?: return
		if (socks5StopPending) return
		socks5StopPending = true
		server.stop()
	}

	// Keeps one credential per username (the part before ':'); a later entry replaces and moves an earlier one
	private fun normalizeAuthCredentials(raw: List<String>): List<String> {
		// For example ["a:1", "b:2", "a:3"] yields ["b:2", "a:3"]; an entry such as ":x" has an
		// empty username and is dropped.
		val byUsername = linkedMapOf<String, String>()
		raw.forEach { rawCredential ->
			val username = rawCredential.substringBefore(':')
			if (username.isNotEmpty()) {
				byUsername.remove(username)
				byUsername[username] = rawCredential
			}
		}
		return byUsername.values.toList()
	}

	private fun createHTTPServer(
		host: String,
		port: Int,
		delegate: KLProxyServerDelegate,
		authArray: List<String>,
	): KLProxyServer = KLHTTPProxyServer(
		host,
		port,
		delegate,
		authArray,
	)

	private fun createSOCKS5Server(
		host: String,
		port: Int,
		delegate: KLProxyServerDelegate,
		authArray: List<String>,
	): KLProxyServer = KLSocks5ProxyServer(
		host,
		port,
		delegate,
		authArray,
	)

	internal fun resetForTesting(): Unit = synchronized(lock) {
		// Delegates are detached before stopping so the stops do not call back into reconcile.
		httpServer?.delegate = null
		socks5Server?.delegate = null
		httpServer?.stop()
		socks5Server?.stop()
		httpServer = null
		socks5Server = null
		httpServerSettings = null
		socks5ServerSettings = null
		httpDesiredRunning = false
		socks5DesiredRunning = false
		httpStopPending = false
		socks5StopPending = false
		httpSettings = ProxySettings(
			host = "127.0.0.1",
			port = 8118,
			authArray = emptyList(),
		)
		socks5Settings = ProxySettings(
			host = "127.0.0.1",
			port = 8119,
			authArray = emptyList(),
		)
		httpServerFactory = { host, port, delegate, authArray ->
			createHTTPServer(host, port, delegate, authArray)
		}
		socks5ServerFactory = { host, port, delegate, authArray ->
			createSOCKS5Server(host, port, delegate, authArray)
		}
	}

	fun stopHTTPProxyServer(): Unit = synchronized(lock) {
		httpDesiredRunning = false
		requestHTTPProxyStopLocked()
	}

	fun stopSOCKS5ProxyServer(): Unit = synchronized(lock) {
		socks5DesiredRunning = false
		requestSOCKS5ProxyStopLocked()
	}

	/**
	 * Stops both listeners; each returns at once when it has no server or a stop is already
	 * pending.
	 */
	fun stop(): Unit = synchronized(lock) {
		httpDesiredRunning = false
		socks5DesiredRunning = false
		requestHTTPProxyStopLocked()
		requestSOCKS5ProxyStopLocked()
	}

	fun localHttpPort(): Int = httpPort()

	fun httpPort(): Int = synchronized(lock) {
		// -1 when there is no server or it is not wanted. During a restart after an address change
		// it still reports the old server's port until the callback.
		httpServer?.port?.takeIf { httpDesiredRunning } ?: -1
	}

	fun socksPort(): Int = synchronized(lock) {
		socks5Server?.port?.takeIf { socks5DesiredRunning } ?: -1
	}

	fun httpInterface(): String = synchronized(lock) {
		// Empty string when there is no wanted server.
		httpServer?.host?.takeIf { httpDesiredRunning }.orEmpty()
	}

	fun socksInterface(): String = synchronized(lock) {
		socks5Server?.host?.takeIf { socks5DesiredRunning }.orEmpty()
	}

	fun isHTTPProxyServerRunning(): Boolean = synchronized(lock) {
		// Also true while a restart stop is pending, since the old server remains assigned until
		// its callback.
		httpDesiredRunning && httpServer != null
	}

	fun isSOCKS5ProxyServerRunning(): Boolean = synchronized(lock) {
		socks5DesiredRunning && socks5Server != null
	}

	override fun proxyServerDidStop(server: KLProxyServer): Unit = synchronized(lock) {
		// Matched by identity; a notification from any other server is ignored.
		when {
			server === httpServer -> {
				// Read before the flag is cleared. A pending stop means a restart may be needed;
				// reconcile then either builds a new server or, if running is no longer wanted,
				// finds no server and does nothing.
				val shouldRestartHTTP = httpStopPending
				httpServer = null
				httpServerSettings = null
				httpStopPending = false
				if (shouldRestartHTTP) reconcileHTTPProxyLocked()
			}
			server === socks5Server -> {
				val shouldRestartSOCKS5 = socks5StopPending
				socks5Server = null
				socks5ServerSettings = null
				socks5StopPending = false
				if (shouldRestartSOCKS5) reconcileSOCKS5ProxyLocked()
			}
		}
	}
}
