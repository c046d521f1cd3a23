/*
 * Holds one immutable view of a Tailscale network map: this node's identity and addresses, peers
 * keyed by string and by node ID, DNS maps, DERP data and packet-filter data. Peer lookup by IP
 * scans every peer's IPv4 or IPv6 prefixes and keeps the longest match, with switches that ignore
 * subnet or default routes. Name checks compare a normalized name against the tailnet domains and
 * ts.net, and name resolution reads the IPv4 map before the IPv6 map. The top-level helpers at the
 * end compute the self IPv4, self IPv6 and advertised routes, each once per instance.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Tailscale

import com.CalreZa.KLNEKit.AdapterSocket.Tailscale.KLTailscaleNetmapKt.ipv4ToBytes
import com.CalreZa.KLNEKit.AdapterSocket.Tailscale.KLTailscaleNetmapKt.ipv6ToBytes
import com.CalreZa.KLNEKit.AdapterSocket.Tailscale.KLTailscaleNetmapKt.isIPv4CIDR

/**
 * Every property is a val, and the optional sections default to empty collections, zero, null or
 * an empty key string, so a snapshot can be built from identity, peers, DERP map and IPv4 MagicDNS
 * alone.
 */
class KLTailscaleNetmapSnapshot(
    val selfNodeID: Long,
    val selfName: String,
    val selfAddresses: List<String>,     // CIDR form (e.g. "100.64.0.1/32" or "fd7a::1/128")
    val peers: Map<String, KLTailscalePeerInfo>,
    val peersByNodeID: Map<Long, KLTailscalePeerInfo>,
    val derpMap: KLTailscaleDERPMap?,
    val magicDNS: Map<String, String>,                                      // IPv4
    val magicDNSV6: Map<String, String> = emptyMap(),                       // IPv6
    val dnsExtraRecordsV4: Map<String, String> = emptyMap(),
    val dnsExtraRecordsV6: Map<String, String> = emptyMap(),
    val selfHomeDERP: Int = 0,
    val packetFilter: KLTailscalePacketFilter? = null,
    val namedFilterRules: Map<String, List<KLTailscalePacketFilterRule>> = emptyMap(),
    val selfKeyExpiry: Long = 0L,
    val controlTime: Long = 0L,
    val dnsConfigDomains: List<String> = emptyList(),
    val tailnetDomains: List<String> = emptyList(),
    val dnsConfigUnsupportedSummary: String? = null,
    val selfNodeKeyHex: String = "",
) {
    // selfIPv4 / selfIPv6 / advertisedSubnetRoutes 改 lazy：每个 snapshot 只计算一次，
    // 不再每次访问都遍历 selfAddresses / 全部 peers。
    val selfIPv4: String? by lazy { firstIPv4Address(this) }
    /**
     * Takes the first address that isIPv4CIDR rejects and drops the length suffix, so
     * "fd7a::1/128" gives "fd7a::1"; it is null when the list is empty or every address is IPv4.
     */
    val selfIPv6: String? by lazy { firstIPv6Address(this) }
    /**
     * Kotlin's default lazy is synchronized, so concurrent first reads still compute the list only
     * once.
     */
    val advertisedSubnetRoutes: List<String> by lazy { collectAdvertisedSubnetRoutes(this) }

    /** Find the peer that owns a given IPv4 address via longest-prefix match. */
    fun peerForIPv4(ip: String): KLTailscalePeerInfo? = peerForIPv4(ip, allowSubnet = true, allowDefault = true)

    /** Find the peer that owns a given IPv6 address via longest-prefix match. */
    fun peerForIPv6(ip: String): KLTailscalePeerInfo? = peerForIPv6(ip, allowSubnet = true, allowDefault = true)

    /** allowSubnet/allowDefault 开关可排除 KLTSRouteKind.Subnet / KLTSRouteKind.Default
     * 类型的前缀，例如只匹配 KLTSRouteKind.Address 前缀。前缀长度相同时，
     * ordinal 较小的 kind 优先。 */
    fun peerForIPv4(ip: String, allowSubnet: Boolean, allowDefault: Boolean): KLTailscalePeerInfo? {
        // An address that cannot be parsed returns null before any peer is scanned.
        val ipBytes = ipv4ToBytes(ip) ?: return null
        var best: KLTailscalePeerInfo? = null
        // Starting at -1 lets the first match win even for a /0 prefix, because any length of 0 or
        // more is greater.
        var bestPrefix = -1
        var bestKindPrec = KLTSRouteKind.Default
        for (peer in peers.values) {
            for (prefix in peer.ipv4Prefixes) {
                when (prefix.kind) {
                    // This continue skips only the current prefix and moves on to the same peer's
                    // next prefix, not to the next peer.
                    KLTSRouteKind.Subnet -> if (!allowSubnet) continue
                    KLTSRouteKind.Default -> if (!allowDefault) continue
                    KLTSRouteKind.Address -> {}
                }
                if (prefix.matches(ipBytes)) {
                    if (prefix.prefixLength > bestPrefix
                        || (prefix.prefixLength == bestPrefix && prefix.kind.ordinal < bestKindPrec.ordinal)) {
                        bestPrefix = prefix.prefixLength
                        bestKindPrec = prefix.kind
                        best = peer
                    }
                }
            }
        }
        return best
    }

    fun peerForIPv6(ip: String, allowSubnet: Boolean, allowDefault: Boolean): KLTailscalePeerInfo? {
        val ipBytes = ipv6ToBytes(ip) ?: return null
        var best: KLTailscalePeerInfo? = null
        var bestPrefix = -1
        var bestKindPrec = KLTSRouteKind.Default
        for (peer in peers.values) {
            for (prefix in peer.ipv6Prefixes) {
                when (prefix.kind) {
                    KLTSRouteKind.Subnet -> if (!allowSubnet) continue
                    KLTSRouteKind.Default -> if (!allowDefault) continue
                    KLTSRouteKind.Address -> {}
                }
                if (prefix.matches(ipBytes)) {
                    if (prefix.prefixLength > bestPrefix
                        || (prefix.prefixLength == bestPrefix && prefix.kind.ordinal < bestKindPrec.ordinal)) {
                        bestPrefix = prefix.prefixLength
                        bestKindPrec = prefix.kind
                        best = peer
                    }
                }
            }
        }
        return best
    }

    private fun longestPrefixMatch(
        addressBytes: ByteArray,
        allowSubnet: Boolean,
        allowDefault: Boolean,
        selector: (KLTailscalePeerInfo) -> List<KLTailscaleIPPrefix>,
    ): KLTailscalePeerInfo? {
        var best: KLTailscalePeerInfo? = null
        var bestPrefix = -1
        var bestKindPrec = KLTSRouteKind.Default
        for (peer in peers.values) {
            for (prefix in selector(peer)) {
                when (prefix.kind) {
                    KLTSRouteKind.Subnet -> if (!allowSubnet) continue
                    KLTSRouteKind.Default -> if (!allowDefault) continue
                    KLTSRouteKind.Address -> {}
                }
                if (prefix.matches(addressBytes)) {
                    if (prefix.prefixLength > bestPrefix
                        || (prefix.prefixLength == bestPrefix && prefix.kind.ordinal < bestKindPrec.ordinal)) {
                        bestPrefix = prefix.prefixLength
                        bestKindPrec = prefix.kind
                        best = peer
                    }
                }
            }
        }
        return best
    }

    /**
     * `true` if the name equals or lies under one of the tailnet domains,
     * or equals or lies under `ts.net`.
     */
    fun isMagicDNSName(name: String): Boolean {
        // Lowercasing and trimming outer dots makes "Host.TS.NET." equal "host.ts.net"; a name
        // made only of dots becomes empty and is rejected.
        val normalized = name.lowercase().trim('.')
        if (normalized.isEmpty()) return false

        // 先检查是否在 tailnet 域名之下，再回退到 `.ts.net` 后缀检查。
        for (raw in tailnetDomains) {
            val d = raw.lowercase().trim('.')
            if (d.isEmpty()) continue
            // The dot in the suffix test means that, with "corp.example" listed, "a.corp.example"
            // matches but "xcorp.example" does not.
            if (normalized == d || normalized.endsWith(".$d")) return true
        }
        if (normalized == "ts.net" || normalized.endsWith(".ts.net")) return true
        return false
    }

    /**
     * Resolve a MagicDNS hostname to an IP address.
     * Lookup precedence:
     *   1. magicDNS map (bare hostname -> IPv4)
     *   2. magicDNSV6 map (bare hostname -> IPv6)
     */
    fun resolveMagicDNS(name: String): String? {
        val normalized = name.lowercase().trim('.')
        // Only exact keys match: the name is normalized as in isMagicDNSName, but no domain suffix
        // is removed, and an IPv4 entry hides any IPv6 entry for the same name.
        return magicDNS[normalized] ?: magicDNSV6[normalized]
    }
}

private inline fun firstIPv4Address(snapshot: KLTailscaleNetmapSnapshot): String? =
    snapshot.selfAddresses.firstOrNull(::isIPv4CIDR)?.substringBefore('/')

private inline fun firstIPv6Address(snapshot: KLTailscaleNetmapSnapshot): String? =
    snapshot.selfAddresses.firstOrNull { !isIPv4CIDR(it) }?.substringBefore('/')

private inline fun collectAdvertisedSubnetRoutes(
    snapshot: KLTailscaleNetmapSnapshot,
): List<String> {
    val result = mutableSetOf<String>()
    for (peer in snapshot.peers.values) {
        for (route in peer.allowedIPs) {
            val prefix = route.substringAfter('/', "").toIntOrNull() ?: -1
            if (prefix == 0) continue
            // A route equal to one of the peer's own addresses is left out. The set drops
            // duplicates that several peers advertise, and mutableSetOf keeps first-insertion
            // order through toList.
            if (peer.addresses.contains(route)) continue
            result.add(route)
        }
    }
    return result.toList()
}
