/*
 * Contract for looking up connection metadata from both endpoints and the IP version. resolve must
 * return a value; resolveUdp returns null unless an implementation overrides it.
 */
package com.CalreZa.KLNEKit.TUN.Platform

interface KLTUNConnectionMetadataResolver {
    fun resolve(
        sourceHost: String,
        sourcePort: Int,
        destinationHost: String,
        destinationPort: Int,
        ipVersion: Int,
    ): KLTUNConnectionMetadata

    fun resolveUdp(
        sourceHost: String,
        sourcePort: Int,
        destinationHost: String,
        destinationPort: Int,
        ipVersion: Int,
    ): KLTUNConnectionMetadata? = null
}
