/*
 * Decides whether traffic or a capability is permitted by scanning the rules in order and
 * returning true on the first match, so no matching rule means denial. The string path delegates
 * to each rule's matches. The byte paths repeat the same checks inline: protocol first, then any
 * source prefix, then a destination range whose port bounds and prefix both fit. Capability checks
 * parse both addresses, require one family, then look for a grant naming the capability that
 * covers the destination.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Tailscale

/**
 * Tailscale 封包过滤器 (PacketFilter).
 *
 * 封装 [KLTailscalePacketFilterRule] 列表, 提供以下判断:
 *  1) [allows] -- 字符串 IP, 逐条调 [KLTailscalePacketFilterRule.matches];
 *  2) [allowsV4]/[allowsV6] -- byte 直进, 省去 String 解析;
 *  3) [grantsCapability] -- capability 授权判断.
 */
class KLTailscalePacketFilter(private val rules: List<KLTailscalePacketFilterRule>) {

    /** 字符串源/目的 IP. 任一规则 matches 即放行. */
    fun allows(srcIP: String, dstIP: String, proto: Int, port: Int): Boolean {
        // With an empty rules list the loop never runs, so the result is false.
        for (rule in rules) {
            if (rule.matches(srcIP, dstIP, proto, port)) return true
        }
        return false
    }

    /**
     * v4 byte 版. byte 直进, 跳 String 分配.
     * proto 用 Int: 6=TCP / 17=UDP / 1=ICMP / 58=ICMPv6 (与 matchesProto 默认分支一致).
     */
    fun allowsV4(srcIP4: ByteArray, dstIP4: ByteArray, proto: Int, port: Int): Boolean {
        for (rule in rules) {
            if (!rule.matchesProto(proto)) continue
            // A rule with no parsed source prefixes can never match, so it is skipped before any
            // prefix scan.
            if (rule.srcPrefixes.isEmpty()) continue
            var srcMatched = false
            for (p in rule.srcPrefixes) {
                if (p.matchesV4(srcIP4)) {
                    srcMatched = true
                    break
                }
            }
            if (!srcMatched) continue
            if (rule.dstRanges.isEmpty()) continue
            for (r in rule.dstRanges) {
                // Port bounds are inclusive: with portFirst 80 and portLast 443, ports 80 and 443
                // pass and 444 does not.
                if (port < r.portFirst || port > r.portLast) continue
                if (r.prefix.matchesV4(dstIP4)) return true
            }
        }
        return false
    }

    /** v6 byte 版. */
    fun allowsV6(srcIP6: ByteArray, dstIP6: ByteArray, proto: Int, port: Int): Boolean {
        for (rule in rules) {
            if (!rule.matchesProto(proto)) continue
            if (rule.srcPrefixes.isEmpty()) continue
            var srcMatched = false
            for (p in rule.srcPrefixes) {
                if (p.matchesV6(srcIP6)) {
                    srcMatched = true
                    break
                }
            }
            if (!srcMatched) continue
            if (rule.dstRanges.isEmpty()) continue
            // Each range is checked on its own, so one rule may list several port and prefix
            // pairs.
            for (r in rule.dstRanges) {
                if (port < r.portFirst || port > r.portLast) continue
                if (r.prefix.matchesV6(dstIP6)) return true
            }
        }
        return false
    }

    fun grantsCapability(capability: String, sourceAddress: String, destinationAddress: String): Boolean {
        if (capability.isEmpty()) return false
        val source = parseAddress(sourceAddress) ?: return false
        val destination = parseAddress(destinationAddress) ?: return false
        // Refusing mixed families means bytes of one family are never given to the other family's
        // matcher.
        if (source.isV4 != destination.isV4) return false
        for (rule in rules) {
            if (rule.capGrants.isEmpty()) continue
            val srcMatched = rule.srcPrefixes.any { if (source.isV4) it.matchesV4(source.bytes) else it.matchesV6(source.bytes) }
            if (!srcMatched) continue
            for (grant in rule.capGrants) {
                // The capability must equal a listed name exactly.
                if (!grant.capabilities.contains(capability)) continue
                if (grant.dstPrefixes.any { if (destination.isV4) it.matchesV4(destination.bytes) else it.matchesV6(destination.bytes) }) {
                    return true
                }
            }
        }
        return false
    }

    /** parseAddress 解析字符串 IP -> (isV4, bytes). */
    private fun parseAddress(value: String): ParsedAddress? {
        val slash = value.substringBefore('/').trim()
        if (slash.isEmpty()) return null
        // IPv4 is tried first and IPv6 only if it fails. If neither parses, the result is null,
        // which grantsCapability treats as denial.
        val v4 = KLTailscaleFilterPrefix.ipv4Bytes(slash)
        if (v4 != null) return ParsedAddress(isV4 = true, bytes = v4)
        val v6 = KLTailscaleFilterPrefix.ipv6Bytes(slash)
        if (v6 != null) return ParsedAddress(isV4 = false, bytes = v6)
        return null
    }

    data class ParsedAddress(val isV4: Boolean, val bytes: ByteArray)
}
