package com.CalreZa.KLNEKit.Utils

/** Configuration for initializing an lwIP context. */
data class KLLwIPContextConfig(
    /** IPv4 address (for example, "240.0.17.8"). **Required**. */
    val ipv4Address: String,
    /** IPv4 netmask (for example, "255.255.255.255"). Defaults to single-IP mode. */
    val ipv4Netmask: String = "255.255.255.255",
    /** IPv6 address (for example, "fc00::8"). Optional. */
    val ipv6Address: String? = null,
)
