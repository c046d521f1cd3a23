package com.CalreZa.KLNEKit.Configurations.Import

import java.util.ArrayList
import java.util.HashSet
import java.util.LinkedHashMap

/**
 * Converts an external proxy configuration (sing-box JSON or Clash / mihomo YAML)
 * into a KLNEKit configuration.
 *
 * Options that cannot be converted are dropped and a warning is recorded.
 */
object KLConfigImporter {

    /* ------------------------ Clash / mihomo YAML ------------------------ */

    private fun importClashYaml(source: String, warnings: MutableList<String>, skipped: MutableList<String>,
                                errors: MutableList<String>): KLConfigImportResult {

        // A blank source reports the same error as a root that is not a mapping.
        if (source.isBlank()) {
            errors.add("Clash/mihomo YAML parse failed: root is not a mapping")
            return KLConfigImportResult(null, null, warnings, skipped, errors, KLConfigImportFormat.CLASH_YAML)
        }

        // The root of a Clash/mihomo document must be a YAML mapping.
        val map = try {
            // A list or scalar root casts to null and is rejected below. Parser exceptions are
            // reported with their message.
            klYamlLoader().parse(source) as? Map<String, Any?>
        } catch (e: Exception) {
            errors.add("Clash/mihomo YAML parse failed: ${e.message ?: "root is not a mapping"}")
            return KLConfigImportResult(null, null, warnings, skipped, errors, KLConfigImportFormat.CLASH_YAML)
        }

        if (map == null) {
            errors.add("Clash/mihomo YAML parse failed: root is not a mapping")
            return KLConfigImportResult(null, null, warnings, skipped, errors, KLConfigImportFormat.CLASH_YAML)
        }

        // Inline proxy-providers are expanded before the section checks below, so those checks see
        // the expanded root.
        val root = clashRootExpandingInlineProxyProviders(map, warnings)

        val hasProxies = root["proxies"] is List<*>
        val hasGroups = root["proxy-groups"] is List<*>
        val hasRules = root["rules"] is List<*>
        val hasProxyProviders = root["proxy-providers"] is Map<*, *>
        val hasRuleProviders = root["rule-providers"] is Map<*, *>

        // Any one recognised section is enough, so a profile with only rule-providers is still
        // accepted.
        if (!hasProxies && !hasGroups && !hasRules && !hasProxyProviders && !hasRuleProviders) {
            errors.add("Clash/mihomo YAML parse failed: no proxies, proxy-groups, rules or proxy-providers section — this does not look like a Clash/mihomo profile")
            return KLConfigImportResult(null, null, warnings, skipped, errors, KLConfigImportFormat.CLASH_YAML)
        }
        // This runs only after the structural check, so a document that is not a profile gets the
        // parse error and no placeholder warnings.
        addTemplatePlaceholderWarning(source, warnings, skipped)

        val general = ArrayList<String>()
        val proxies = ArrayList<String>()
        val groups = ArrayList<String>()
        val proxyProviderSection = ArrayList<String>()
        val ruleProviderLines = ArrayList<String>()
        val rules = ArrayList<String>()
        // rule-provider name -> [Rule Provider] line, filled while the rules are converted
        val generatedRuleProviders = LinkedHashMap<String, String>()

        // original Clash name -> sanitized KLNEKit policy name
        val nameMap = LinkedHashMap<String, String>()

        // 1) General + DNS
        appendMihomoGeneral(root, general, warnings, skipped)
        // This is filled during the DNS conversion and written out later as a [Host] section.
        val hosts = ArrayList<String>()
        appendMihomoDNS(root, general, hosts, warnings, skipped)

        // 2) Proxies -> [Proxy] (sanitize names, build nameMap)
        var hasDnsProxy = false
        val proxyList = root["proxies"] as? List<*>
        for (o in proxyList ?: emptyList<Any?>()) {
            if (o !is Map<*, *>) continue
            val origName = stringValue(o["name"])
            val pType = stringValue(o["type"]).lowercase()
            // built-in policies map directly, no line emitted
            when (pType) {
                "direct" -> { if (origName.isNotEmpty()) nameMap[origName] = "DIRECT"; continue }
                "reject" -> { if (origName.isNotEmpty()) nameMap[origName] = "REJECT"; continue }
                "dns" -> { if (origName.isNotEmpty()) nameMap[origName] = "DIRECT"; hasDnsProxy = true; continue }
            }
            // The return value is unused. The call only records the origName -> sanitized pair in
            // nameMap. Built-in types never reach it because they map to DIRECT or REJECT above.
            sanitizedPolicyName(origName, nameMap, warnings)
        }

        // pre-pass on proxy-groups to register names (needed for proxy name resolution)
        val groupList = root["proxy-groups"] as? List<*>
        // This pass runs before any proxy line is built, so a dialer-proxy that names a group
        // already finds its sanitized entry in nameMap. Proxies register first, groups second.
        for (o in groupList ?: emptyList<Any?>()) {
            if (o !is Map<*, *>) continue
            val origName = stringValue(o["name"])
            sanitizedPolicyName(origName, nameMap, warnings)
        }

        if (proxyList != null) {
            for (i in proxyList.indices) {
                val o = proxyList[i]
                if (o !is Map<*, *>) {
                    warnings.add("proxies[$i]: unsupported non-mapping proxy entry"); skipped.add("proxies[$i]"); continue
                }
                val proxyMap = o as Map<String, Any?>
                val pType = stringValue(proxyMap["type"]).lowercase()
                // These were already mapped to built-in policies in the first pass and emit no
                // [Proxy] line.
                if (pType == "direct" || pType == "reject" || pType == "dns") continue
                val origName = stringValue(proxyMap["name"])
                // An unregistered name, such as an empty one, falls back to the original.
                val sanitized = nameMap[origName] ?: origName

                // Apply any name rewrite onto a copy so we don't mutate the caller's map.
                val sourceMap = if (sanitized != origName && sanitized.isNotEmpty()) {
                    proxyMap.toMutableMap().also { it["name"] = sanitized }
                } else {
                    proxyMap
                }

                // Same origin-name -> sanitized-name rewrite for dialer-proxy,
                // so a proxy chained through a renamed proxy or group still resolves.
                val dialerName = stringValue(sourceMap["dialer-proxy"])
                val mapData = if (dialerName.isNotEmpty()) {
                    val mapped = resolvedPolicyReference(dialerName, nameMap)
                    // The map is copied again only when the reference actually changes. Otherwise
                    // the previous map is reused.
                    if (mapped != dialerName) sourceMap.toMutableMap().also { it["dialer-proxy"] = mapped } else sourceMap
                } else {
                    sourceMap
                }

                val line = KLProviderPayloadConverter.proxyLineForMihomoProxy(mapData, "proxies[$i]", warnings)
                if (line != null) {
                    proxies.add(line)
                    // This runs only for a converted line. A null line records the proxy as
                    // skipped without a further warning here.
                    KLProviderPayloadConverter.noteOptionsNotHonoured(
                        line, "proxies[$i]", warnings)
                } else {
                    skipped.add("proxies[$i]")
                }
            }
        }

        // 3) Proxy providers -> [Proxy Provider]
        val proxyProviderMap = root["proxy-providers"] as? Map<String, Any?>
        if (proxyProviderMap != null) {
            for ((pName, value) in proxyProviderMap) {
                val pp = value as? Map<String, Any?>
                if (pp == null) {
                    addWarning(warnings, skipped, "proxy-providers.$pName", "proxy-provider entry is not a mapping")
                    continue
                }
                val ppLine = proxyProviderLine(pName, pp, "proxy-providers.$pName", nameMap, warnings, skipped)
                if (ppLine != null) proxyProviderSection.add(ppLine)
            }
        }

        // 4) Proxy groups -> [ProxyGroup]
        val groups2 = root["proxy-groups"] as? List<*>
        if (groups2 != null) {
            for (i in groups2.indices) {
                val o = groups2[i]
                if (o !is Map<*, *>) {
                    warnings.add("proxy-groups[$i]: unsupported non-mapping group entry"); skipped.add("proxy-groups[$i]"); continue
                }
                val line = proxyGroupLine(o as Map<String, Any?>, "proxy-groups[$i]", warnings, skipped, root, nameMap)
                if (line != null) groups.add(line)
            }
        }

        // 5) Rule providers -> [Rule Provider]
        val ruleProviderMap = root["rule-providers"] as? Map<String, Any?>
        // inline rule-providers (payload embedded in the profile) are kept
        // here instead of becoming [Rule Provider] entries; a RULE-SET rule
        // that references one gets its payload expanded into [Rule] lines.
        val inlineRulePatterns = LinkedHashMap<String, Map<String, Any?>>()
        if (ruleProviderMap != null) {
            for ((pName, value) in ruleProviderMap) {
                val rp = value as? Map<String, Any?>
                if (rp == null) {
                    addWarning(warnings, skipped, "rule-providers.$pName", "rule-provider entry is not a mapping")
                    continue
                }
                // An inline provider without a list payload is not kept here and falls through to
                // the normal [Rule Provider] conversion.
                if (stringValue(rp["type"]).lowercase() == "inline" && rp["payload"] is List<*>) {
                    inlineRulePatterns[pName] = rp
                    continue
                }
                val rpLine = ruleProviderLine(pName, rp, "rule-providers.$pName", nameMap, warnings, skipped)
                if (rpLine != null) ruleProviderLines.add(rpLine)
            }
        }

        // 6) Rules -> [Rule]
        // mihomo sub-rules: named, reusable rule lists that SUB-RULE rules refer to.
        val subRulesMap = root["sub-rules"] as? Map<*, *>
        if (root["sub-rules"] != null && subRulesMap == null) {
            addWarning(warnings, skipped, "sub-rules",
                "mihomo sub-rules must be a mapping of names to rule lists and were skipped")
        }

        val rulesList = root["rules"] as? List<*>
        if (rulesList != null) {
            for (i in rulesList.indices) {
                val o = rulesList[i]
                val location = "rules[$i]"
                if (o !is String) { addWarning(warnings, skipped, location, "non-string Clash rule is not supported"); continue }
                val cleanRule = klImportSanitizedScalar(o)
                // An empty rule is dropped silently, with no warning or skipped entry.
                if (cleanRule.isEmpty()) continue
                val fields = mihomoTopLevelFields(cleanRule)

                // mihomo named sub-rules: SUB-RULE,<name> is expanded in place.
                val isSubRule = fields.isNotEmpty() && fields[0].uppercase() == "SUB-RULE"
                // Without a valid sub-rules mapping, every SUB-RULE is skipped with its own
                // warning. Each top-level rule starts at depth 0 with a fresh set.
                if (isSubRule) {
                    if (subRulesMap == null) {
                        addWarning(warnings, skipped, location, "mihomo SUB-RULE has no sub-rules mapping and was skipped")
                    } else {
                        expandMihomoSubRuleReference(cleanRule, null, subRulesMap, nameMap, generatedRuleProviders,
                            location, warnings, skipped, rules, 0, HashSet())
                    }
                    continue
                }

                // if the rule is `RULE-SET,<inline-provider-name>,<policy>[,no-resolve]`
                // where that provider was kept as inline, expand its payload
                // directly into rule lines bound to that same policy
                if (fields.size >= 3 && fields[0].uppercase() == "RULE-SET") {
                    // Only a name kept as an inline provider is expanded. Any other RULE-SET goes
                    // through the normal rule conversion below.
                    val patternName = fields[1].trim()
                    val inlineProvider = inlineRulePatterns[patternName]
                    if (inlineProvider != null) {
                        val policyName = resolvedPolicyReference(fields[2].trim(), nameMap)
                        // The option is matched case-insensitively, e.g. "No-Resolve" counts.
                        val noResolve = fields.size > 3 && fields[3].lowercase().contains("no-resolve")
                        expandInlineRuleProvider(inlineProvider, patternName, policyName, noResolve, rules,
                            location, warnings, skipped)
                        continue
                    }
                }

                val rulePayload = mihomoRuleLine(cleanRule, location, generatedRuleProviders, nameMap, warnings, skipped)
                // A null or empty payload means the rule produced no [Rule] line, so nothing is
                // appended.
                if (rulePayload.isNullOrEmpty()) continue

                appendRuleLine(rulePayload, rules, location, warnings, skipped)
            }
        }

        // 7) TUN -> [General] hijack-dns and included/excluded routes. The
        //    remaining TUN options are decided by the Network Extension and
        //    are reported as warnings instead of being converted.
        val tun = root["tun"] as? Map<*, *>
        if (tun?.get("stack") != null) {
            addWarning(warnings, skipped, "tun.stack", "Clash TUN stack option cannot be mapped by this converter")
        }
        if (tun != null) {
            // An empty list is treated the same as an absent key, and no line is emitted.
            val dnsHijack = values(tun["dns-hijack"]).takeIf { it.isNotEmpty() }
            if (dnsHijack != null) {
                // The first three characters are replaced and the colon is kept, e.g. "any:53"
                // becomes "*:53". Other entries pass through unchanged.
                val normalized = dnsHijack.map { raw ->
                    if (raw.startsWith("any:", ignoreCase = true)) "*${raw.substring(3)}" else raw
                }
                general.add("hijack-dns = " + normalized.joinToString(", "))
            }

            val routeAddress = values(tun["route-address"]).takeIf { it.isNotEmpty() }
            if (routeAddress != null) general.add("tun-included-routes = " + routeAddress.joinToString(", "))

            val routeExcludeAddress = values(tun["route-exclude-address"]).takeIf { it.isNotEmpty() }
            if (routeExcludeAddress != null) general.add("tun-excluded-routes = " + routeExcludeAddress.joinToString(", "))

            // Every one of these options that is present is flagged rather than silently dropped.
            val unsupportedTunOptions = listOf("auto-route", "auto-detect-interface", "auto-redirect", "mtu",
                "strict-route", "endpoint-independent-nat", "device", "inet4-address", "inet6-address", "udp-timeout", "gso")
            for (option in unsupportedTunOptions) {
                if (tun[option] != null) {
                    addWarning(warnings, skipped, "tun.$option",
                        "Clash TUN option '$option' is decided by the Network Extension in KLNEKit and was dropped")
                }
            }
        }

        // rule providers generated while converting the rules, sorted by name
        for (pName in generatedRuleProviders.keys.sorted()) {
            ruleProviderLines.add(generatedRuleProviders.getValue(pName))
        }

        // hasDnsProxy is true only if a proxy of type dns appeared. Such proxies were mapped to
        // DIRECT above.
        addDNSHijackIfWanted(hasDnsProxy, general)

        val out = StringBuilder()
        // The order of these calls is the section order of the output. Each prefix pulls the
        // matching warnings next to its section, and "dns." warnings land under General.
        appendSection(out, "General", general, warnings, "dns.")
        appendWarnings(out, warnings, "general.")
        appendWarnings(out, warnings, "tun.")
        appendWarnings(out, warnings, "names:")
        appendSection(out, "Proxy", proxies, warnings, "proxies")
        appendSection(out, "Proxy Provider", proxyProviderSection, warnings, "proxy-providers")
        appendSection(out, "ProxyGroup", groups, warnings, "proxy-groups")
        appendSection(out, "Rule Provider", ruleProviderLines, warnings, "rule-providers")
        appendSection(out, "Rule", rules, warnings, "rules")

        // Unlike the other sections, Host is written only when non-empty.
        if (hosts.isNotEmpty()) appendSection(out, "Host", hosts, warnings, "hosts")

        // warnings not claimed by any of the sections above
        appendUnclaimedWarnings(out, warnings,
            listOf("dns.", "general.", "tun.", "names:", "proxies", "proxy-providers", "proxy-groups", "rule-providers", "rules", "hosts", "sub-rules"))

        return finalize(out.toString(), warnings, skipped, errors, KLConfigImportFormat.CLASH_YAML)
    }

    /* ------------------------ native pass-through ------------------------ */

    private fun importNative(source: String?, warnings: List<String>, skipped: List<String>, errors: List<String>): KLConfigImportResult {
        // Native input is passed through unchanged as the second field, with no conversion.
        return KLConfigImportResult(null, source, warnings, skipped, errors, KLConfigImportFormat.NATIVE)
    }

}
