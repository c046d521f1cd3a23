/*
 * Immutable pair of ipv4 and ipv6 flags, compared by value.
 */
package com.CalreZa.KLNEKit.Network

data class KLAddressFamilyAvailability(
    val ipv4: Boolean,
    val ipv6: Boolean,
)
