/*
 * Cleans the included and excluded route lists before they reach the tunnel. parseCidr turns each
 * string into a ParsedCidr of the requested family, with host bits zeroed. matchesPrefix compares
 * that value against fixed range tables. includeRoutes and excludeRoutes apply different rejection
 * rules: they append one diagnostic line to out for every dropped or suspicious entry and return
 * the survivors in input order. All tables are immutable lists, so the object holds no mutable
 * state.
 */
package app.callbacks2

import cidr.ParsedCidr
import java.net.Inet6Address
import java.net.InetAddress
import java.net.UnknownHostException

/**
 * Route-list sanitization. Drops malformed, loopback and tunnel-critical routes from the excluded and
 * included CIDR lists. Every drop is reported upward as a diagnostic string rather than thrown.
 */
object RouteFilter {
    val defaultIpv4 = TunManagerVpnRoute(address = "0.0.0.0", prefixLength = 0)
    val defaultIpv6 = TunManagerVpnRoute(address = "::", prefixLength = 0)
    /**
     * The single range that excludeRoutes protects for IPv4; it is the same network that also
     * appears in localIpv4Ranges.
     */
    val benchmarkIpv4 = listOf(TunManagerVpnRoute(address = "198.18.0.0", prefixLength = 15))
    /**
     * The single range that excludeRoutes protects for IPv6. Written in full form, it parses to
     * the same bytes as fd12:1:1:1:: in localIpv6Ranges.
     */
    val uniqueLocalIpv6 = listOf(TunManagerVpnRoute(address = "fd12:1:1:1:0:0:0:0", prefixLength = 64))

    val globalIpv4Ranges = listOf(
        TunManagerVpnRoute(address = "1.0.0.0", prefixLength = 8),
        TunManagerVpnRoute(address = "2.0.0.0", prefixLength = 7),
        TunManagerVpnRoute(address = "4.0.0.0", prefixLength = 6),
        TunManagerVpnRoute(address = "8.0.0.0", prefixLength = 7),
        TunManagerVpnRoute(address = "11.0.0.0", prefixLength = 8),
        TunManagerVpnRoute(address = "12.0.0.0", prefixLength = 6),
        TunManagerVpnRoute(address = "16.0.0.0", prefixLength = 4),
        TunManagerVpnRoute(address = "32.0.0.0", prefixLength = 3),
        TunManagerVpnRoute(address = "64.0.0.0", prefixLength = 3),
        TunManagerVpnRoute(address = "96.0.0.0", prefixLength = 6),
        TunManagerVpnRoute(address = "100.0.0.0", prefixLength = 10),
        TunManagerVpnRoute(address = "100.128.0.0", prefixLength = 9),
        TunManagerVpnRoute(address = "101.0.0.0", prefixLength = 8),
        TunManagerVpnRoute(address = "102.0.0.0", prefixLength = 7),
        TunManagerVpnRoute(address = "104.0.0.0", prefixLength = 5),
        TunManagerVpnRoute(address = "112.0.0.0", prefixLength = 5),
        TunManagerVpnRoute(address = "120.0.0.0", prefixLength = 6),
        TunManagerVpnRoute(address = "124.0.0.0", prefixLength = 7),
        TunManagerVpnRoute(address = "126.0.0.0", prefixLength = 8),
        TunManagerVpnRoute(address = "128.0.0.0", prefixLength = 3),
        TunManagerVpnRoute(address = "160.0.0.0", prefixLength = 5),
        TunManagerVpnRoute(address = "168.0.0.0", prefixLength = 8),
        TunManagerVpnRoute(address = "169.0.0.0", prefixLength = 9),
        TunManagerVpnRoute(address = "169.128.0.0", prefixLength = 10),
        TunManagerVpnRoute(address = "169.192.0.0", prefixLength = 11),
        TunManagerVpnRoute(address = "169.224.0.0", prefixLength = 12),
        TunManagerVpnRoute(address = "169.240.0.0", prefixLength = 13),
        TunManagerVpnRoute(address = "169.248.0.0", prefixLength = 14),
        TunManagerVpnRoute(address = "169.252.0.0", prefixLength = 15),
        TunManagerVpnRoute(address = "169.255.0.0", prefixLength = 16),
        TunManagerVpnRoute(address = "170.0.0.0", prefixLength = 7),
        TunManagerVpnRoute(address = "172.0.0.0", prefixLength = 12),
        TunManagerVpnRoute(address = "172.32.0.0", prefixLength = 11),
        TunManagerVpnRoute(address = "172.64.0.0", prefixLength = 10),
        TunManagerVpnRoute(address = "172.128.0.0", prefixLength = 9),
        TunManagerVpnRoute(address = "173.0.0.0", prefixLength = 8),
        TunManagerVpnRoute(address = "174.0.0.0", prefixLength = 7),
        TunManagerVpnRoute(address = "176.0.0.0", prefixLength = 4),
        TunManagerVpnRoute(address = "192.0.0.0", prefixLength = 9),
        TunManagerVpnRoute(address = "192.128.0.0", prefixLength = 11),
        TunManagerVpnRoute(address = "192.160.0.0", prefixLength = 13),
        TunManagerVpnRoute(address = "192.169.0.0", prefixLength = 16),
        TunManagerVpnRoute(address = "192.170.0.0", prefixLength = 15),
        TunManagerVpnRoute(address = "192.172.0.0", prefixLength = 14),
        TunManagerVpnRoute(address = "192.176.0.0", prefixLength = 12),
        TunManagerVpnRoute(address = "192.192.0.0", prefixLength = 10),
        TunManagerVpnRoute(address = "193.0.0.0", prefixLength = 8),
        TunManagerVpnRoute(address = "194.0.0.0", prefixLength = 7),
        TunManagerVpnRoute(address = "196.0.0.0", prefixLength = 6),
        TunManagerVpnRoute(address = "200.0.0.0", prefixLength = 5),
        TunManagerVpnRoute(address = "208.0.0.0", prefixLength = 4),
    )

    /**
     * Loopback, link-local, the benchmark range, multicast and limited broadcast. An included IPv4
     * route that overlaps any of these is skipped.
     */
    val localIpv4Ranges = listOf(
        TunManagerVpnRoute(address = "127.0.0.0", prefixLength = 8),
        TunManagerVpnRoute(address = "169.254.0.0", prefixLength = 16),
        TunManagerVpnRoute(address = "198.18.0.0", prefixLength = 15),
        TunManagerVpnRoute(address = "224.0.0.0", prefixLength = 4),
        TunManagerVpnRoute(address = "255.255.255.255", prefixLength = 32),
    )

    /**
     * Loopback, the tunnel's unique-local /64, link-local and multicast, used the same way for
     * included IPv6 routes.
     */
    val localIpv6Ranges = listOf(
        TunManagerVpnRoute(address = "::1", prefixLength = 128),
        TunManagerVpnRoute(address = "fd12:1:1:1::", prefixLength = 64),
        TunManagerVpnRoute(address = "fe80::", prefixLength = 10),
        TunManagerVpnRoute(address = "ff00::", prefixLength = 8),
    )

    /**
     * Overlap with these ranges only adds a warning; the route is still kept.
     */
    val privateIpv4Ranges = listOf(
        TunManagerVpnRoute(address = "10.0.0.0", prefixLength = 8),
        TunManagerVpnRoute(address = "172.16.0.0", prefixLength = 12),
        TunManagerVpnRoute(address = "192.168.0.0", prefixLength = 16),
    )

    /** True when the first min(prefix) bits of [cidr] equal those of [range]. */
    fun matchesPrefix(cidr: ParsedCidr, range: TunManagerVpnRoute): Boolean {
        val bytes = cidr.bytes
        val rangeBytes = runCatching { InetAddress.getByName(range.address).address }.getOrNull()
        // A range address that fails to parse, or that belongs to the other address family, never
        // matches.
        if (rangeBytes == null || rangeBytes.size != bytes.size) return false
        var remaining = minOf(cidr.prefixLength, range.prefixLength)
        var index = 0
        while (remaining > 0 && index < rangeBytes.size) {
            // For a partial byte, remaining 4 gives 255 shl 4 = 0xff0, and masking with 0xff
            // leaves 0xf0.
            val mask = if (remaining < 8) 0xff and (255 shl (8 - remaining)) else 255
            // Both sides are masked to at most 0xff, so sign extension of negative bytes does not
            // affect the comparison.
            if ((bytes[index].toInt() and mask) != (mask and rangeBytes[index].toInt())) return false
            remaining -= 8
            index++
        }
        return true
    }

    /**
     * Parses "address" or "address/prefix" for the requested family and masks the host bits off.
     * Returns null when the text is not a CIDR of that family.
     */
    fun parseCidr(value: String, isIpv6: Boolean): ParsedCidr? {
        var prefixLength = if (isIpv6) 128 else 32
        var host = value.trim()
        if (host.isEmpty()) return null
        val slash = host.indexOf('/')
        if (slash != -1) {
            if (slash == 0 || slash == host.lastIndex) return null
            if (host.indexOf('/', slash + 1) != -1) return null
            val address = host.substring(0, slash)
            // A non-numeric prefix, or one outside 0..32 (IPv4) or 0..128 (IPv6), makes the whole
            // value invalid.
            val prefix = host.substring(slash + 1).toIntOrNull()?.takeIf { it in 0..prefixLength } ?: return null
            prefixLength = prefix
            host = address
        }
        val bytes = if (!isIpv6) {
            val parts = host.split('.')
            // Only four parts of one to three digits, each 0..255, reach InetAddress.getByName.
            // Short forms and host names are therefore rejected rather than resolved.
            if (parts.size == 4 &&
                parts.all { part -> part.length in 1..3 && part.all { it.isDigit() } && part.toInt() in 0..255 }
            ) {
                runCatching { InetAddress.getByName(host).address }.getOrNull()?.takeIf { it.size == 4 }
            } else {
                null
            }
        } else if (host.contains(':')) {
            (runCatching { InetAddress.getByName(host) }.getOrNull() as? Inet6Address)?.address
        } else {
            null
        }
        if (bytes == null) return null
        val masked = bytes.copyOf()
        for (index in masked.indices) {
            val bits = (prefixLength - index * 8).coerceIn(0, 8)
            masked[index] = (0xff and (255 shl (8 - bits)) and masked[index].toInt()).toByte()
        }
        return ParsedCidr(masked, prefixLength)
    }

    @Throws(UnknownHostException::class)
    fun includeRoutes(
        out: ArrayList<String>,
        routes: List<String>,
        isIpv6: Boolean,
    ): ArrayList<TunManagerVpnRoute> {
        // Unlike excludeRoutes, which protects one range per family, this checks the full local
        // table.
        val local = if (isIpv6) localIpv6Ranges else localIpv4Ranges
        val result = ArrayList<TunManagerVpnRoute>()
        for (route in routes) {
            val parsed = parseCidr(route, isIpv6)
            if (parsed == null) {
                out.add("tun-included-routes: skipping $route - it is not a CIDR")
                continue
            }
            if (parsed.prefixLength == 0) {
                out.add("tun-included-routes: skipping $route - the tunnel already declares the default route")
                continue
            }
            // Ranges the tunnel relies on are checked before the private IPv4 ranges, which only warn.
            val tunnelLocal = local.firstOrNull { matchesPrefix(parsed, it) }
            if (tunnelLocal != null) {
                out.add(
                    "tun-included-routes: skipping $route - it overlaps ${tunnelLocal.address}/${tunnelLocal.prefixLength}, which the tunnel itself needs",
                )
                continue
            }
            if (!isIpv6) {
                val privateRange = privateIpv4Ranges.firstOrNull { matchesPrefix(parsed, it) }
                if (privateRange != null) {
                    out.add(
                        "tun-included-routes: $route - it is inside the private range " +
                            "${privateRange.address}/${privateRange.prefixLength}; honouring it, but listing " +
                            "private ranges is normally unnecessary and can upset the system's own routing",
                    )
                }
            }
            // The masked form is stored, not the original text.
            result.add(parsed.toRoute())
        }
        return result
    }

    // Excluded routes are dropped when they are loopback routes or lie inside a range the tunnel itself needs.
    @Throws(UnknownHostException::class)
    fun excludeRoutes(
        out: ArrayList<String>,
        routes: List<String>,
        isIpv6: Boolean,
    ): List<TunManagerVpnRoute> {
        // Used only in diagnostic messages.
        val family = if (isIpv6) "IPv6" else "IPv4"
        val tunnelCritical = if (isIpv6) uniqueLocalIpv6 else benchmarkIpv4
        val result = ArrayList<TunManagerVpnRoute>()
        for (route in routes) {
            val parsed = parseCidr(route, isIpv6)
            if (parsed == null) {
                out.add("Dropping malformed $family excluded route $route")
                continue
            }
            if (isLoopback(parsed)) {
                out.add("Dropping $family excluded route $route - loopback traffic never enters the tunnel")
                continue
            }
            val collision = tunnelCritical
                .firstOrNull { parsed.prefixLength >= it.prefixLength && matchesPrefix(parsed, it) }
            if (collision != null) {
                out.add(
                    "Dropping $family excluded route $route - it is inside ${collision.address}/${collision.prefixLength}, which the tunnel itself needs",
                )
                continue
            }
            result.add(parsed.toRoute())
        }
        // Returns a copy typed as a read-only List.
        return result.toList()
    }

    private fun isLoopback(route: ParsedCidr): Boolean {
        val bytes = route.bytes
        if (bytes.size == 4) return (bytes[0].toInt() and 0xff) == 127
        return bytes.take(15).all { it.toInt() == 0 } && bytes[15].toInt() == 1
    }
}
