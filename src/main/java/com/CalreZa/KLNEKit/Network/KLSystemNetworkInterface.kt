/*
 * Value record for one network interface: its name, address, and IPv6, up, tunnel and link-local
 * flags.
 */
package com.CalreZa.KLNEKit.Network

data class KLSystemNetworkInterface(
    val name: String,
    val ip: String,
    val isIPv6: Boolean,
    val isUP: Boolean,
    val isTUN: Boolean,
    val isLinkLocal: Boolean
)
