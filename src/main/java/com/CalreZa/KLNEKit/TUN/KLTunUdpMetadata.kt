/*
 * Holds one UDP flow's addresses, ports, IP version and optional process name.
 */
package com.CalreZa.KLNEKit.TUN

/**
 * Compares by value across all fields; processName is null when omitted.
 */
data class KLTunUdpMetadata(
    val flowId: Long,
    val sourceHost: String,
    val sourcePort: Int,
    val destinationHost: String,
    val destinationPort: Int,
    val ipVersion: KLTunIpVersion,
    val processName: String? = null
)
