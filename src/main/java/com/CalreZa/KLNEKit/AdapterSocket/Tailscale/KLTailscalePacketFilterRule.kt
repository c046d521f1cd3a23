package com.CalreZa.KLNEKit.AdapterSocket.Tailscale

/**
 * 单条封包过滤规则.
 *
 * 字段:
 *  - sources: 源 CIDR / 单 IP string list ("cap:" 前缀项不参与 srcPrefixes);
 *  - destPorts: 端口范围字符串, 由 [KLTailscaleFilterParser.parseDstRanges] 解析;
 *  - ipProto: proto 字段, 由 [KLTailscaleFilterParser] 解析;
 *  - capGrants: capability 授权列表.
 *
 * srcPrefixes / dstRanges / protoSpecified / protos 都是首次访问时惰性解析.
 */
data class KLTailscalePacketFilterRule(
    /** 源 IP / CIDR 字符串列表. */
    val sources: List<String>,
    /** 端口范围字符串, KLTailscaleFilterParser.parseDstRanges 解析. */
    val destPorts: String,
    /** 目的 IP 列表. */
    val destIPs: List<String> = emptyList(),
    /** ipProto 字段 (null = 未指定). */
    val ipProto: Any? = null,
    /** capability 授权列表. */
    val capGrants: List<KLTailscaleCapGrant> = emptyList(),
) {
    /** srcPrefixes 惰性解析: filterNot cap 前缀, 再 fromString. */
    internal val srcPrefixes: List<KLTailscaleFilterPrefix> by lazy {
        // cap: entries and strings that fromString rejects are dropped silently. If nothing
        // remains, the rule matches no source.
        sources.filterNot { it.startsWith("cap:") }.mapNotNull { KLTailscaleFilterPrefix.fromString(it) }
    }

    /** dstRanges 惰性解析: 由 destPorts + destIPs 拼出端口范围. */
    internal val dstRanges: List<KLTailscaleFilterDstRange> by lazy {
        // Properties declared in the body are outside the data class equals, hashCode and copy. A
        // copied rule parses again on first use.
        KLTailscaleFilterParser.parseDstRanges(destPorts, destIPs)
    }

    /** protoSpecified: 由 KLTailscaleFilterParser.isProtoSpecified 判定 ipProto 是否指定. */
    internal val protoSpecified: Boolean by lazy { KLTailscaleFilterParser.isProtoSpecified(ipProto) }

    /** protos: 解析后的 proto 列表. */
    internal val protos: List<Int> by lazy { KLTailscaleFilterParser.parseProtos(ipProto) }

    /**
     * 判定: srcIP / dstIP / proto / port 全部命中才返回 true.
     * 注意: srcIP / dstIP 都是字符串形式 IPv4.
     */
    fun matches(srcIP: String, dstIP: String, proto: Int, port: Int): Boolean {
        // Proto is checked first, before any address parsing.
        if (!matchesProto(proto)) return false
        // Only IPv4 sources parse, so an IPv6 or malformed srcIP makes the rule fail.
        val srcBytes = KLTailscaleFilterPrefix.ipv4Bytes(srcIP) ?: return false
        if (srcPrefixes.none { it.matchesV4(srcBytes) }) return false
        for (range in dstRanges) {
            val portFirst = range.portFirst
            if (port < portFirst || port > range.portLast) continue
            if (range.prefix.matchesV4Bytes(dstIP)) return true
        }
        return false
    }

    /** proto 匹配: 未指定 = 默认放行 TCP/UDP/ICMP/ICMPv6;
     *  指定: 严格匹配. */
    internal fun matchesProto(proto: Int): Boolean =
        if (!protoSpecified) proto == 6 || proto == 17 || proto == 1 || proto == 58
        else protos.any { it == proto }
}
