/*
 * Base for DNS server transports. It keeps the delegate supplied at construction, and its hooks do
 * nothing unless a subclass overrides them.
 */
package com.CalreZa.KLNEKit.DNS.Service

open class KLDNSServerInterface {
	constructor(delegate: KLDNSServerDelegate) {
		this.delegate = delegate
	}

	open fun expiredCheckWithTime(time: Float) {}
	open fun networkChange() {}
	/**
	 * fromHost defaults to null when a caller does not name a source host.
	 */
	open fun sendData(data: ByteArray, toHost: String, port: Int, fromHost: String? = null) {}
	open fun upstreamTimedOut(fromHost: String, port: Int) {}

	val delegate: KLDNSServerDelegate
}
