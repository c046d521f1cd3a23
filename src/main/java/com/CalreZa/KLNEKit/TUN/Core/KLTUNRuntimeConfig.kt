package com.CalreZa.KLNEKit.TUN.Core

import com.CalreZa.KLNEKit.TUN.TCP.KLTUNTCPBackendMode

/**
 * TUN runtime configuration.
 */
data class KLTUNRuntimeConfig(
    val tcpBackendMode: KLTUNTCPBackendMode = KLTUNTCPBackendMode.LWIP,
    val ipv6Enabled: Boolean = false,

    // TUN interface addresses
    val tunIpv4Address: String = "198.18.0.4",
    val tunIpv4Netmask: String = "255.254.0.0",
    val tunIpv6Address: String = "fd12:1:1:1::3",

    // DNS hijacking
    val hijackDNS: List<String> = emptyList(),

    // always real IPs
    val alwaysRealIPs: List<String> = emptyList(),

    // TUN routes
    val tunExcludedRoutesV4: List<String> = emptyList(),
    val tunExcludedRoutesV6: List<String> = emptyList(),
    val tunIncludedRoutesV4: List<String> = emptyList(),
    val tunIncludedRoutesV6: List<String> = emptyList(),

    // Skip proxy
    val skipProxy: List<String> = emptyList(),

    // Sniffing
    val sniffingEnabled: Boolean = false,
    val sniffingTimeoutSeconds: Float = 0.1f
)
