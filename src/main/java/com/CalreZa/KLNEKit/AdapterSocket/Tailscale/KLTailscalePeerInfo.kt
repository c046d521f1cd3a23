/*
 * Holds one peer's network-map data and answers checks on it: source-address membership,
 * exit-route advertisement, key expiry and masquerade address choice. Prefix lists are built once
 * at construction from allowedIPs plus addresses and are only read by the source checks, while
 * advertisesDefaultRoute reparses allowedIPs on every call.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Tailscale

import java.net.InetAddress

class KLTailscalePeerInfo(
    val nodeID: Long,
    val stableID: String,
    val name: String,
    val nodeKeyHex: String,
    val discoKeyHex: String,
    val endpoints: List<String>,
    var online: Boolean,
    val homeDERP: Int?,
    val addresses: List<String>,
    val allowedIPs: List<String>,
    val expired: Boolean = false,
    val keyExpiry: Long = 0L,
    val lastSeen: Long = 0L,
    val selfMasqAddr4: String? = null,
    val selfMasqAddr6: String? = null,
    val capVer: Int = 0,
    val peerAPIPort4: Int = 0,
    val peerAPIPort6: Int = 0,
    val exitNodeDNSResolvers: List<String> = emptyList(),
) {
    /**
     * The peer's allowed IPs together with its own addresses, parsed and split by
     * address family. Used to check inbound source addresses.
     */
    internal val ipv4Prefixes: List<KLTailscaleIPPrefix> = buildPrefixes(allowedIPs, isIPv4 = true, tsAddresses = addresses)

    internal val ipv6Prefixes: List<KLTailscaleIPPrefix> = buildPrefixes(allowedIPs, isIPv4 = false, tsAddresses = addresses)

    private fun buildPrefixes(allowed: List<String>, isIPv4: Boolean, tsAddresses: List<String>): List<KLTailscaleIPPrefix> =
        LinkedHashSet<String>(allowed.size + tsAddresses.size).apply {
            addAll(allowed)
            addAll(tsAddresses)
        }
        .mapNotNull { raw ->
            val prefix = raw.substringAfterLast('/', raw).toIntOrNull()
            val kind = when {
                // Checked first, so a /0 entry stays Default even if it is also listed in
                // addresses.
                prefix == 0 -> KLTSRouteKind.Default
                tsAddresses.contains(raw) -> KLTSRouteKind.Address
                else -> KLTSRouteKind.Subnet
            }
            // Strings that parse rejects and prefixes of the other family are dropped.
            KLTailscaleIPPrefix.parse(raw, kind)?.takeIf { it.isIPv4 == isIPv4 }
        }

    /** True if this peer is an exit node for the requested family (0-bit AllowedIP). */
    fun advertisesDefaultRoute(isIPv6: Boolean): Boolean {
        // Only address/0 with an all-zero address of the requested family counts, e.g. "::/0" for
        // IPv6; malformed entries are skipped.
        for (raw in allowedIPs) {
            val parts = raw.split("/")
            if (parts.size != 2) continue
            val prefLen = parts[1].toIntOrNull() ?: continue
            if (prefLen != 0) continue
            val addr = runCatching { InetAddress.getByName(parts[0]) }.getOrNull() ?: continue
            val bytes = addr.address
            if (isIPv6) {
                if (bytes.size == 16 && bytes.all { it == 0.toByte() }) return true
            } else {
                if (bytes.size == 4 && bytes.all { it == 0.toByte() }) return true
            }
        }
        return false
    }

    /** True if the 4-byte IP falls within one of this peer's IPv4 prefixes. */
    fun allowsSourceIPv4(srcBytes: ByteArray): Boolean {
        // Wrong-length input is rejected, not matched.
        if (srcBytes.size != 4) return false
        if (ipv4Prefixes.isEmpty()) return false
        return ipv4Prefixes.any { it.matches(srcBytes) }
    }

    fun allowsSourceIPv6(srcBytes: ByteArray): Boolean {
        if (srcBytes.size != 16) return false
        if (ipv6Prefixes.isEmpty()) return false
        return ipv6Prefixes.any { it.matches(srcBytes) }
    }

    fun isExpiredAtControlTime(nowUnixSeconds: Long): Boolean {
        // The expired flag wins; a zero keyExpiry or zero clock never expires, and keyExpiry 1000
        // at now 1000 counts as expired.
        return expired || (keyExpiry > 0L && nowUnixSeconds > 0L && keyExpiry <= nowUnixSeconds)
    }

    fun selfMasqAddressForFamily(isIPv6: Boolean): String? = if (isIPv6) selfMasqAddr6 else selfMasqAddr4
}
