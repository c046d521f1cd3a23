/*
 * Holds the two endpoints of one TUN TCP flow, with the destination it was first addressed to and
 * optional process details, and turns the source and original destination hosts into raw address
 * bytes when first read.
 */
package com.CalreZa.KLNEKit.TUN.TCP

import java.net.InetAddress

data class KLTUNTCPSocketContext(
    val sourceHost: String,
    val sourcePort: Int,
    val destinationHost: String,
    val destinationPort: Int,
    val originalDestinationHost: String = destinationHost,
    val protocolFamily: Int = 2,
    val processName: String? = null,
    val processPath: String? = null,
    val processIdentifier: Int? = null,
    val bundleIdentifier: String? = null,
    val displayName: String? = null,
    val unmappedFakeDestination: Boolean = false
) {
    /**
     * Each byte array is worked out once, on first read, by InetAddress.getByName, which may do a
     * DNS lookup for a name and throws UnknownHostException from that read if it cannot resolve.
     */
    val sourceHostBytes: ByteArray by lazy {
        InetAddress.getByName(sourceHost).address
    }

    val originalDestinationHostBytes: ByteArray by lazy {
        InetAddress.getByName(originalDestinationHost).address
    }
}
