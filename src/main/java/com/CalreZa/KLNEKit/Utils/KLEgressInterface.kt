/*
 * Resolves a named network interface to one IPv4 and one IPv6 local address for outgoing
 * connections. resolve is the only way to build an instance, and it returns null for a blank name
 * or an unknown interface.
 */
package com.CalreZa.KLNEKit.Utils

import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.net.SocketException

class KLEgressInterface private constructor(
    val name: String,
    private val ipv4: InetAddress?,
    private val ipv6: InetAddress?
) {

    /**
     * Prefers the requested address family and falls back to the other one; it returns null only
     * when the interface had no usable address.
     */
    fun localAddressFor(ipv6: Boolean): InetAddress? {
        return if (ipv6) {
            this.ipv6 ?: this.ipv4
        } else {
            this.ipv4 ?: this.ipv6
        }
    }

    companion object {
        fun resolve(name: String): KLEgressInterface? {
            if (name.isBlank()) return null
            val netIf = try {
                NetworkInterface.getByName(name)
            } catch (e: SocketException) {
                null
            } ?: return null
            var ipv4: InetAddress? = null
            var ipv6: InetAddress? = null
            var fallbackLinkLocalIpv6: InetAddress? = null
            // The wildcard address is skipped and the first IPv4 address is kept. The first
            // non-link-local IPv6 address is preferred, and the first link-local one is used only
            // when no other IPv6 address exists.
            netIf.inetAddresses.asSequence().forEach { address ->
                if (address.isAnyLocalAddress) return@forEach
                when (address) {
                    is Inet4Address -> if (ipv4 == null) ipv4 = address
                    is Inet6Address -> {
                        if (address.isLinkLocalAddress) {
                            if (fallbackLinkLocalIpv6 == null) fallbackLinkLocalIpv6 = address
                        } else {
                            if (ipv6 == null) ipv6 = address
                        }
                    }
                }
            }
            return KLEgressInterface(name, ipv4, ipv6 ?: fallbackLinkLocalIpv6)
        }
    }
}
