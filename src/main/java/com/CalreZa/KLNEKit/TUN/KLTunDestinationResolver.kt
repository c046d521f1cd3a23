/*
 * Maps the destination host seen on the TUN interface to the host used for the outgoing
 * connection, and records where that host came from. resolve checks the cases in order: the
 * reserved fake-DNS endpoint, the fake-IP ranges (which need a domain mapping or return null), a
 * recorded DNS answer, and finally the plain IP or domain. The other members decide which DNS
 * connections are answered locally or rejected, and which ports expect the server to speak first.
 */
package com.CalreZa.KLNEKit.TUN

import com.CalreZa.KLNEKit.DNS.KLDNSManager
import com.CalreZa.KLNEKit.DNS.KLFakeDNSManager
import com.CalreZa.KLNEKit.Manager.KLLogLevel
import com.CalreZa.KLNEKit.Manager.KLLogManager
import com.CalreZa.KLNEKit.Manager.KLLogSection
import com.CalreZa.KLNEKit.Utils.KLUtils

object KLTunDestinationResolver {
    internal const val FAKE_DNS_IPV4_ENDPOINT = "198.18.0.2"
    internal const val FAKE_DNS_IPV6_ENDPOINT_CANONICAL = "fd12:1:1:1:0:0:0:2"
    internal const val FAKE_DNS_IPV6_PREFIX = "fd12:1:1:1:898:"
    private const val FAKE_DNS_PORT = 53
    private const val DNS_OVER_TLS_PORT = 853

    /**
     * The manager may claim the host on any port, but the reserved endpoint counts only on port
     * 53.
     */
    fun isFakeDnsEndpoint(host: String, port: Int): Boolean =
        KLFakeDNSManager.needFakeDNS(host, port) ||
                isReservedFakeDnsEndpoint(host) && port == FAKE_DNS_PORT

    // DNS over TCP answered locally: the reserved endpoint, or an IP that needs fake DNS.
    fun isLocallyAnsweredDnsTcpEndpoint(host: String, port: Int): Boolean {
        if (port != FAKE_DNS_PORT) return false
        if (isReservedFakeDnsEndpoint(host)) return true
        // IPv6 hosts are converted to their canonical key before the lookup, while IPv4 strings
        // are passed as they are.
        val key = if (host.contains(':')) KLUtils.canonicalIPKey(host) else host
        // A hostname that is not an IP never counts, even on port 53.
        return KLUtils.isIP(host) && KLFakeDNSManager.needFakeDNS(key, port)
    }

    // DNS over TLS to the reserved fake-DNS endpoint is rejected.
    fun isRejectedFakeDnsTcpEndpoint(host: String, port: Int): Boolean =
        isReservedFakeDnsEndpoint(host) && port == DNS_OVER_TLS_PORT

    fun isReservedFakeDnsEndpoint(host: String): Boolean {
        if (host == FAKE_DNS_IPV4_ENDPOINT) return true
        // IPv4 strings match only the exact endpoint text; IPv6 is compared in the canonical-key
        // form the constant uses.
        if (!host.contains(':')) return false
        return KLUtils.canonicalIPKey(host) == FAKE_DNS_IPV6_ENDPOINT_CANONICAL
    }

    fun resolve(destinationHost: String): KLTunResolvedDestination? {
        if (isReservedFakeDnsEndpoint(destinationHost)) {
            val section = KLLogSection.TUNSocket
            val level = KLLogLevel.Developing
            if (KLLogManager.shouldLog(level, section)) {
                KLLogManager.log("TUN destination reserved fake DNS endpoint: $destinationHost", level, section)
            }
            return KLTunResolvedDestination(
                host = destinationHost,
                ipAddress = destinationHost,
                source = KLTunDestinationSource.Reserved,
            )
        }

        // A fake IP is not a real address, so the result has only the mapped domain and no
        // ipAddress.
        if (isTunIP(destinationHost)) {
            val domain = KLFakeDNSManager.domainOfFakeIP(destinationHost)
            if (domain.isNullOrBlank()) {
                val section = KLLogSection.TUNSocket
                val level = KLLogLevel.Developing
                if (KLLogManager.shouldLog(level, section)) {
                    KLLogManager.log("TUN destination fake IP has no domain mapping: $destinationHost", level, section)
                }
                // Null tells the caller there is no usable destination for an unmapped fake IP.
                return null
            }
            val section = KLLogSection.TUNSocket
            val level = KLLogLevel.Developing
            if (KLLogManager.shouldLog(level, section)) {
                KLLogManager.log("TUN destination fake IP resolved: $destinationHost -> $domain", level, section)
            }
            return KLTunResolvedDestination(
                host = domain,
                ipAddress = null,
                source = KLTunDestinationSource.FakeDns,
            )
        }

        // Blank names are ignored. The real IP is kept alongside the recorded domain.
        KLDNSManager.domainForIP(destinationHost)?.takeIf(String::isNotBlank)?.let { domain ->
            val section = KLLogSection.TUNSocket
            val level = KLLogLevel.Developing
            if (KLLogManager.shouldLog(level, section)) {
                KLLogManager.log("TUN destination DNS record resolved: $destinationHost -> $domain", level, section)
            }
            return KLTunResolvedDestination(
                host = domain,
                ipAddress = destinationHost,
                source = KLTunDestinationSource.DnsRecord,
            )
        }

        // Fallback: the host is kept as it is. ipAddress and the source depend only on whether the
        // host parses as an IP.
        return KLTunResolvedDestination(
            host = destinationHost,
            ipAddress = destinationHost.takeIf(KLUtils::isIP),
            source = if (KLUtils.isIP(destinationHost)) {
                KLTunDestinationSource.DirectIp
            } else {
                KLTunDestinationSource.Domain
            },
        )
    }

    fun isTunIP(host: String): Boolean {
        return isTunIPv4(host) || isTunIPv6(host)
    }

    private fun isTunIPv4(host: String): Boolean {
        val parts = host.split(".")
        if (parts.size != 4) return false
        // The return inside map exits isTunIPv4 itself, so "198.18.a.1" gives false.
        val numbers = parts.map { it.toIntOrNull() ?: return false }
        if (numbers.any { it !in 0..255 }) return false
        return numbers[0] == 198 && (numbers[1] == 18 || numbers[1] == 19)
    }

    private fun isTunIPv6(host: String): Boolean {
        if (!KLUtils.isIPv6(host)) return false
        val key = KLUtils.canonicalIPKey(host)
        // Only canonical keys that begin with the fd12:1:1:1:898: prefix count as fake IPv6.
        return key.startsWith(FAKE_DNS_IPV6_PREFIX)
    }
    /**
     * Only the ports listed here return true; every other port gives false.
     */
    fun portHasServerSpeakingFirst(port: Int): Boolean {
        return when (port) {
            // FTP, SSH and Telnet send a banner first.
            21, 22, 23,
            // Mail and NNTP ports send greetings before the client speaks.
            25, 110, 143, 119, 587,
            2525,
            // MySQL and VNC also greet first.
            3306, 5900,
            2222 -> true
            else -> false
        }
    }
}
