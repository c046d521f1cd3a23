/*
 * Gets the connect address for a host and port by calling resolveAddress.
 */
package com.CalreZa.KLNEKit.RawSocket.TCP

internal fun KLTCPSocket.resolveConnectAddress(
    host: String,
    port: Int,
) = resolveAddress(host, port)
