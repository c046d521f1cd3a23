/*
 * Describes one TUN TCP connection: id, generation defaulting to 0, both endpoints, IP version,
 * optional process name.
 */
package com.CalreZa.KLNEKit.TUN

data class KLTunTcpMetadata(
    val connectionId: Long,
    val generation: Long = 0,
    val sourceHost: String,
    val sourcePort: Int,
    val destinationHost: String,
    val destinationPort: Int,
    val ipVersion: KLTunIpVersion,
    val processName: String? = null
)
