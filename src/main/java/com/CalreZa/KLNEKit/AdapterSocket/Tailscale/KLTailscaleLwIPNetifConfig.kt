/*
 * An interface's IPv4 address and an optional IPv6 address, kept as strings.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Tailscale

data class KLTailscaleLwIPNetifConfig(
    val ipv4Address: String,
    val ipv6Address: String?,
)
