package com.CalreZa.KLNEKit.AdapterSocket.Tailscale

/**
 * Filter rule parser.
 */
object KLTailscaleFilterParser {

    const val IPPROTO_ICMP = 1
    const val IPPROTO_TCP = 6
    const val IPPROTO_UDP = 17
    const val IPPROTO_ICMPV6 = 58

    /** True when a protocol is given: a non-empty list, a number or a string. */
    fun isProtoSpecified(v: Any?): Boolean {
        return when (v) {
            is List<*> -> v.isNotEmpty()
            is Number, is String -> true
            else -> false
        }
    }

    /**
     * Destination port string plus destination IP strings -> list of dst ranges.
     * `cap:` entries are skipped; with no IP given at all the wildcard prefix is used.
     */
    fun parseDstRanges(
        destPorts: String,
        destIPs: List<String>,
    ): List<KLTailscaleFilterDstRange> {
        val portRanges = ArrayList<IntArray>() // [first, last]
        // For example, "8080-8090" gives (8080, 8090), "80" gives (80, 80), "-" gives (0, 65535),
        // and unparsable text gives (0, 0).
        parsePortRange(destPorts).let { (f, l) ->
            portRanges.add(intArrayOf(f, l))
        }

        val filteredIps = destIPs.filterNot { it.startsWith("cap:") }
        // IPs that do not parse are dropped silently.
        var prefixes = filteredIps.mapNotNull { KLTailscaleFilterPrefix.fromString(it) }
        if (prefixes.isEmpty() && destIPs.isEmpty()) {
            // The `!!` relies on fromString accepting "*".
            prefixes = listOf(KLTailscaleFilterPrefix.fromString("*")!!)
        }

        val result = mutableListOf<KLTailscaleFilterDstRange>()
        // The result pairs every prefix with every port range.
        for (p in prefixes) {
            for (range in portRanges) {
                result.add(KLTailscaleFilterDstRange(p, range[0], range[1]))
            }
        }
        return result
    }

    /**
     * Parse destination port entries:
     * - List of numbers -> exact ports.
     * - List of objects with IP and Ports {First,Last} (or a single Port) -> prefix + range.
     */
    fun parseDstRangesFromMaps(
        dstPortsRaw: Any?,
        legacyDstIPs: List<String>,
    ): List<KLTailscaleFilterDstRange> {
        val result = mutableListOf<KLTailscaleFilterDstRange>()
        val portRangesFallback = mutableListOf<IntArray>()

        if (dstPortsRaw is List<*>) {
            for (item in dstPortsRaw) {
                when (item) {
                    is Number -> {
                        // The mask wraps values: 65536 becomes 0 and -1 becomes 65535.
                        val p = item.toInt() and 0xffff
                        portRangesFallback.add(intArrayOf(p, p))
                    }

                    is Map<*, *> -> {
                        val netPortRange = item as Map<String, Any?>
                        val portsObj = netPortRange["Ports"] as? Map<String, Any?>
                        val first: Int
                        val last: Int
                        if (portsObj != null) {
                            first = (portsObj["First"] as? Number)?.toInt() ?: continue
                            last = (portsObj["Last"] as? Number)?.toInt() ?: continue
                        } else {
                            first = (netPortRange["Port"] as? Number)?.toInt() ?: continue
                            last = first
                        }
                        // An entry with an out-of-range or reversed range is dropped whole.
                        if (first < 0 || first >= 65536 || last < 0 || last >= 65536 || first > last) {
                            continue
                        }
                        val ipStr = netPortRange["IP"] as? String
                        if (!ipStr.isNullOrEmpty()) {
                            // An IP that does not parse drops its entry instead of widening it to
                            // the wildcard.
                            val pref = KLTailscaleFilterPrefix.fromString(ipStr) ?: continue
                            result.add(
                                KLTailscaleFilterDstRange(pref, first, last),
                            )
                        } else {
                            // An entry without an IP joins the fallback ranges, which are paired
                            // with the legacy IPs below.
                            portRangesFallback.add(intArrayOf(first, last))
                        }
                    }
                }
            }
        }

        val legacyIps = legacyDstIPs.filterNot { it.startsWith("cap:") }
        val prefixes = legacyIps.mapNotNull { KLTailscaleFilterPrefix.fromString(it) }

        // With neither legacy IPs nor fallback ranges, nothing more is added and the result can be
        // empty. Prefixes alone get all ports; ranges with no legacy IPs given get the wildcard prefix.
        if (prefixes.isNotEmpty() || portRangesFallback.isNotEmpty()) {
            val prefs = if (prefixes.isEmpty() && legacyDstIPs.isEmpty()) listOf(KLTailscaleFilterPrefix.fromString("*")!!) else prefixes
            val ranges = if (portRangesFallback.isEmpty()) {
                listOf(intArrayOf(0, 65535))
            } else {
                portRangesFallback
            }
            for (p in prefs) {
                for (r in ranges) {
                    result.add(KLTailscaleFilterDstRange(p, r[0], r[1]))
                }
            }
        }

        return result
    }

    /** Accepts an Int protocol number, a string "icmp"/"tcp"/"udp", or a list of these. */
    fun parseProtos(v: Any?): List<Int> {
        if (v == null) return emptyList()
        when (v) {
            is Number -> {
                val n = v.toInt()
                // Numbers outside 0..255 yield no protocol.
                return if (n in 0..255) listOf(n) else emptyList()
            }

            is String -> {
                return when (v.lowercase()) {
                    "icmp" -> listOf(IPPROTO_ICMP)
                    "udp" -> listOf(IPPROTO_UDP)
                    "tcp" -> listOf(IPPROTO_TCP)
                    else -> emptyList()
                }
            }

            is List<*> -> {
                val out = mutableListOf<Int>()
                for (item in v) {
                    // Nested lists are flattened; invalid items vanish and duplicates are kept.
                    out.addAll(parseProtos(item))
                }
                return out
            }

            else -> return emptyList()
        }
    }

    /** Parse `"80"` or `"8080-8090"` into an inclusive range. */
    private fun parsePortRange(s: String): Pair<Int, Int> {
        val t = s.trim()
        if (t.contains("-")) {
            val parts = t.split("-")
            val first = parts[0].trim().toIntOrNull() ?: 0
            val last = parts.getOrNull(1)?.trim()?.toIntOrNull() ?: 65535
            return first to last
        }
        val p = t.toIntOrNull() ?: 0
        return p to p
    }
}
