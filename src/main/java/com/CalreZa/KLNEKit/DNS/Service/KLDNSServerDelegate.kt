package com.CalreZa.KLNEKit.DNS.Service

/**
 * Only the four-argument didReceiveData must be implemented. The route-scoped variant does not
 * forward, so route-scoped data is ignored unless it is overridden.
 */
interface KLDNSServerDelegate {
	fun didReceiveData(data: ByteArray, fromHost: String, port: Int, service: KLDNSServerInterface)

	/**
	 * Variant carrying a local host; falls back to the four-argument form.
	 */
	fun didReceiveData(data: ByteArray, fromHost: String, port: Int, localHost: String?, service: KLDNSServerInterface) {
		didReceiveData(data, fromHost, port, service)
	}

	/**
	 * Route-scoped variant; does nothing unless overridden.
	 */
	fun didReceiveData(data: ByteArray, fromHost: String, port: Int, localHost: String?, routeKey: String, service: KLDNSServerInterface) {}

	/** Called when an upstream closes. */
	fun didCloseUpstream(fromHost: String, port: Int, service: KLDNSServerInterface) {}

	/** Variant carrying a local host; falls back to the three-argument form. */
	fun didCloseUpstream(fromHost: String, port: Int, localHost: String?, service: KLDNSServerInterface) {
		didCloseUpstream(fromHost, port, service)
	}
}
