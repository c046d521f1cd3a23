package com.CalreZa.KLNEKit.Configurations.Import

import mc.r_2
import mc.s_2
import java.net.URLDecoder
import kotlin.math.max
import kotlin.math.min

object KLConfigImporter {

    private fun importSingBoxSetDetour(policyMap: MutableMap<String, String>, warnings: MutableList<String>,
                                       droppedRules: MutableList<String>, fmToken: String, field: String, set: r_2,
                                       path: String): String {
        val fetchClient = set.s("http_client")
        // Detour order: an inline http_client object's own detour, then a named client looked up
        // in policyMap (fmToken with a warning if it is unknown), then download_detour. Last comes
        // field: fmToken when empty, otherwise its policyMap entry or "".
        return if (fetchClient is r_2)
            fetchClient.h().string("detour")
        else
            (if (fetchClient is s_2) stringValue(fetchClient) else "").takeIf { clientName -> clientName.isNotEmpty() }?.let { clientName ->
                policyMap[clientName] ?: run {
                    addWarning(warnings, droppedRules, "$path.http_client", """http_client '$clientName' is not defined in http_clients; the set is fetched through the default outbound""")
                    fmToken
                }
            } ?: set.string("download_detour").takeIf { detourName -> detourName.isNotEmpty() } ?:
                if (field.isEmpty()) fmToken else policyMap[field].orEmpty()
    }
    
    private fun singBoxSetFailureWarning(warnings: MutableList<String>, droppedRules: MutableList<String>, path: String, reason: String) {
        addWarning(warnings, droppedRules, path, reason)
    }
    
    /**
     * Leading-integer parsing: "720s" means 720. Takes the leading signed digit
     * run; 0 when the string has no integer prefix.
     */
    private fun leadingInteger(text: String?): Long = text?.trim()?.let { numeric ->
        """^[+-]?\d+""".toRegex().find(numeric)?.value?.toLongOrNull()
    } ?: 0L
    
    /** mihomo's +. domain style is a wildcard for the apex domain and all subdomains;
     * in domain patterns KLNEKit's equivalent shape is *.domain. */
    private fun mihomoDomainPattern(pattern: String): String {
        val domainPattern = pattern.trim()
        // "+.example.com" becomes "*.example.com". Other patterns are returned trimmed but
        // otherwise unchanged.
        return if (domainPattern.startsWith("+.")) "*." + domainPattern.substring(2) else domainPattern
    }
    
    /** Names are percent-decoded with '+' kept literal (as %2B).
     * When decoding throws, the raw name stands in its place. */
    private fun mihomoFragmentName(name: String): String =
        runCatching { URLDecoder.decode(name.replace("+", "%2B"), Charsets.UTF_8.name()) }.getOrDefault(name)
    
    /** Maps one mihomo nameserver entry to a [Host] DNS value; null when it has no usable address. */
    private fun mihomoHostDNSValue(value: String): String? = mihomoDNSGeneralKey(value)
            ?.takeIf { dns -> dns.second.isNotEmpty() }
            ?.let { dns ->
                when (dns.first) {
                    "dns-server" -> "server:" + dns.second
                    "doh", "doh3" -> "${dns.first}:${dns.second.removePrefix("https://")}"
                    else -> "${dns.first}:${dns.second}"
                }
            }

    /**
     * A [Host] server list with several resolvers is imported as one combined
     * host-specific server, but that combined value can only hold plain hosts and
     * DoH resolvers. When any other protocol appears in the list, only the first
     * usable resolver is kept and a warning is recorded.
     */
    private fun mihomoHostDNSValueForResolvers(values: List<Any?>, path: String, droppedRules: MutableList<String>,
                                               warnings: MutableList<String>): String? {
        if (values.isEmpty()) return null
        return if (values.size == 1)
            mihomoHostDNSValue(stringValue(values.first()))
        else {
            val combined = ArrayList<String>()
            var combinable = true
            for (value in values) {
                val resolver = mihomoDNSGeneralKey(stringValue(value))
                // && binds tighter than ||. Combining stops at the first value that cannot be
                // parsed or that uses a protocol other than a plain server or DoH.
                if (resolver == null || resolver.first != "dns-server" && resolver.first != "doh") {
                    combinable = false
                    break
                }
                combined.add(resolver.second)
            }
            if (combinable && combined.isNotEmpty())
                "server:" + combined.joinToString(", ")
            else {
                // Picks the first entry that maps to a non-empty value. It returns null, with no
                // warning, when none does.
                val usableValue = values.firstNotNullOfOrNull { value ->
                    mihomoHostDNSValue(stringValue(value))?.takeIf { resolver -> resolver.isNotEmpty() }
                }
                if (usableValue != null)
                    addWarning(droppedRules, warnings, path, "a [Host] server list holds plain and DoH resolvers only; DoT/DoQ/DoH3 members cannot be listed, so only the first usable resolver was kept")
                usableValue
            }
        }
    }

    /** Converts one rule; a new converter warning that is not tagged with a rules[ index is re-filed under this path. */
    private fun mihomoRuleLine(lineStr: String, path: String, proxyMap: Map<String, String>, providerMap: Map<String, String>,
                               droppedRules: MutableList<String>, warnings: MutableList<String>): String? {
        // The count is taken before converting so that only a warning added by this call is
        // examined. Only the last new warning is checked; any earlier ones from the same call keep
        // their wording.
        val rawWarningCount = warnings.size
        val convertedRule = convertClashRule(lineStr, warnings, proxyMap, providerMap)?.removePrefix("[Rule]\n")
        if (warnings.size > rawWarningCount) {
            val rawWarning = warnings.last()
            // Warnings already tagged with a rules[ index keep their own location.
            if (!rawWarning.startsWith("rules[")) {
                warnings.removeAt(warnings.lastIndex)
                addWarning(droppedRules, warnings, path, rawWarning)
            }
        }
        // Returns null both when the rule was dropped and when it converted to an empty string.
        return convertedRule.orEmpty().takeIf { rule -> rule.isNotEmpty() }
    }

    /**
     * A SUB-RULE condition has no policy of its own. AND/OR/NOT conditions pass
     * through unchanged; any other condition is converted with a placeholder
     * DIRECT policy as third field, which is removed again afterwards. An empty
     * or malformed condition is skipped with a warning.
     */
    private fun mihomoSubRuleCondition(condition: String, proxyMap: Map<String, String>, providerMap: Map<String, String>, path: String,
                                       droppedRules: MutableList<String>, warnings: MutableList<String>): String? {
        val trimmedCondition = mihomoStrippingOuterParentheses(condition)
        if (trimmedCondition.isEmpty()) {
            addWarning(droppedRules, warnings, path, "SUB-RULE condition is empty and was skipped")
            return null
        }
        val conditionFields = mihomoTopLevelFields(trimmedCondition)
        val logicalOperator = conditionFields.firstOrNull()?.uppercase().orEmpty()
        if (conditionFields.size < 2 || logicalOperator.isEmpty()) {
            addWarning(droppedRules, warnings, path, "SUB-RULE condition is malformed and was skipped")
            return null
        }
        val isLogicalCondition = logicalOperator == "AND" || logicalOperator == "OR" || logicalOperator == "NOT"
        // Logical conditions are returned without being converted.
        if (isLogicalCondition) return trimmedCondition
        // The DIRECT placeholder goes at index 2, ahead of any options, or is appended to a
        // two-field condition: "DOMAIN,a.com,no-resolve" becomes "DOMAIN,a.com,DIRECT,no-resolve".
        val pseudoRuleFields = conditionFields.toMutableList().apply { add(min(2, size), "DIRECT") }
        val pseudoRuleText = pseudoRuleFields.joinToString(",")
        val convertedRule = mihomoRuleLine(pseudoRuleText, path, providerMap, proxyMap, droppedRules, warnings) ?: return null
        val targetFields = mihomoTopLevelFields(convertedRule)
        val ruleTarget = targetFields.first().uppercase()
        // Drops the field at index 2, the placeholder policy, so options after it survive. A
        // converted FINAL rule carries no condition value, so only the keyword is returned.
        if (targetFields.size >= 3 && ruleTarget != "FINAL") {
            return targetFields.filterIndexed { index, _ -> index != 2 }.joinToString(",")
        } else if (targetFields.size >= 2 && ruleTarget == "FINAL") {
            return "FINAL"
        }
        return convertedRule
    }

    /**
     * Matching ignores case, so "Block" becomes "REJECT". Any other name is returned unchanged,
     * and null gives "".
     */
    private fun normalizedPolicyName(policy: String?): String = when (policy?.lowercase().orEmpty()) {
        "direct" -> "DIRECT"
        "reject", "block" -> "REJECT"
        else -> policy.orEmpty()
    }

    /**
     * Returns null when the value under key is absent or is not an r_2.
     */
    private fun obj(root: r_2, key: String): r_2? = (root.s(key) as? r_2)?.h()

    private fun proxyGroupLine(group: Map<String, Any?>, path: String, warnings: MutableList<String>,
                               dropped: MutableList<String>, proxies: Map<String, Any?> = emptyMap(),
                               policies: Map<String, String> = mutableMapOf()): String? {
        val rawName = stringValue(group["name"])
        // The emitted name goes through the policies map, while the required-field check uses the
        // raw name.
        val name = policies[rawName] ?: rawName
        val type = stringValue(group["type"]).lowercase()
        val members = values(group["proxies"])
        val providers = values(group["use"])
        val includeAll = truthy(group["include-all"])
        // include-all turns on both include-all-proxies and include-all-providers.
        val includeAllProxies = includeAll || truthy(group["include-all-proxies"])
        val includeAllProviders = includeAll || truthy(group["include-all-providers"])
        
        // && binds tighter than ||. A group is dropped when its name or type is empty, or when it
        // has no members, no providers and no include-all flag.
        if (rawName.isEmpty() || type.isEmpty() || members.isEmpty() && providers.isEmpty() && !includeAllProxies && !includeAllProviders) {
            addWarning(warnings, dropped, path, "group name/type and at least one of proxies/use/include-all are required")
            return null
        }
        
        val kind = when (type) {
            "select" -> "select"
            "url-test" -> "url-test"
            "fallback" -> "fallback"
            "load-balance" -> "load-balance"
            "relay" -> "relay"
            else -> {
                addWarning(warnings, dropped, path, "unsupported group type $type")
                return null
            }
        }
        // The kind always comes first, so members start at index 1.
        val parameterList = mutableListOf(kind)
        members.forEach { member ->
            when (member.uppercase()) {
                "PASS" -> addWarning(warnings, dropped, path, "mihomo's PASS member has no KLNEKit equivalent and was dropped from the group; it would otherwise reject the traffic it is meant to pass on")
                else -> parameterList.add(resolvedPolicyReference(member, policies))
            }
        }
        if (includeAllProxies) {
            val proxyList = proxies["proxies"] as? List<*> ?: emptyList<Any>()
            proxyList.forEach { proxyNode ->
                (proxyNode as? Map<*, *>)?.let { proxy ->
                    val proxyName = resolvedPolicyReference(stringValue(proxy["name"]), policies)
                    // Names already present, and the DIRECT and REJECT policies, are skipped so
                    // that include-all adds no duplicates.
                    if (proxyName.isNotEmpty() && proxyName !in parameterList && proxyName != "DIRECT" && proxyName != "REJECT")
                        parameterList.add(proxyName)
                }
            }
        }
        // Providers named in use are added as written. Only the include-all providers below are
        // checked for duplicates.
        parameterList.addAll(providers.map { provider -> "policy-provider:$provider" })
        if (includeAllProviders) {
            @Suppress("UNCHECKED_CAST")
            val providerMap = proxies["proxy-providers"] as? Map<String, Any?> ?: emptyMap<String, Any?>()
            providerMap.keys.forEach { providerName ->
                val policyProviderRef = "policy-provider:$providerName"
                if (providerName.isNotEmpty() && policyProviderRef !in parameterList)
                    parameterList.add(policyProviderRef)
            }
        }
        
        // Index 0 holds the group kind, so fewer than three entries means fewer than two members.
        if (type == "relay" && parameterList.size < 3) {
            addWarning(warnings, dropped, path, "relay group has fewer than two usable members")
            return null
        }
        if (type == "url-test" || type == "fallback" || type == "load-balance") {
            // The default probe URL is used when the group gives none.
            parameterList.add("url=" + stringValue(group["url"]).ifEmpty { "http://www.gstatic.com/generate_204" })
            stringValue(group["interval"]).takeIf { t -> t.isNotEmpty() }?.let { interval -> parameterList.add("interval=$interval") }
            // The timeout is given in milliseconds and written in whole seconds, rounded up
            stringValue(group["timeout"]).toLongOrNull()?.takeIf { t -> t > 0 }?.let { timeoutMillis ->
                parameterList.add("timeout=" + max((timeoutMillis + 999) / 1000, 1L))
            }
            stringValue(group["max-failed-times"]).takeIf { t -> t.isNotEmpty() }?.let { maxFailedTimes -> parameterList.add("max-failed-times=$maxFailedTimes") }
            stringValue(group["expected-status"]).takeIf { t -> t.isNotEmpty() }?.let { expected -> parameterList.add("expected-status=$expected") }
            group["lazy"]?.let { lazy -> parameterList.add("lazy=" + if (truthy(lazy)) "true" else "false") }
        }
        if (type == "url-test") stringValue(group["tolerance"]).takeIf { t -> t.isNotEmpty() }?.let { tolerance -> parameterList.add("tolerance=$tolerance") }
        if (type == "load-balance") {
            val strategy = stringValue(group["strategy"]).lowercase()
            if (strategy.isNotEmpty())
                // An unknown strategy writes no strategy field, only the warning.
                if (strategy in setOf("round-robin", "consistent-hashing", "sticky-sessions"))
                    parameterList.add("strategy=$strategy")
                else
                    addWarning(warnings, dropped, "$path.strategy", "unknown load-balance strategy $strategy; falling back to round-robin")
        }
        if (truthy(group["hidden"])) parameterList.add("HIDDEN=true")
        
        // Regex filters are passed through as-is. A regex containing a comma or a
        // quote cannot be carried by the group-line format at all (its field
        // separator is the comma), so those are reported and dropped instead of
        // silently becoming something other than what was written.
        listOf("filter", "exclude-filter").forEach { key ->
            val value = stringValue(group[key])
            if (value.isNotEmpty()) {
                if (value.contains(",") || value.contains("\""))
                    addWarning(warnings, dropped, "$path.$key", "the filter regex contains a comma or quote, which the config line format cannot carry; the filter was dropped")
                else
                    parameterList.add("$key=\"$value\"")
            }
        }
        val excludeType = stringValue(group["exclude-type"])
        if (excludeType.isNotEmpty())
            if (excludeType.contains(",") || excludeType.contains("\""))
                addWarning(warnings, dropped, "$path.exclude-type", "exclude-type contains a comma or quote, which the config line format cannot carry; it was dropped")
            else
                parameterList.add("exclude-type=$excludeType")
        // These group options have no KLNEKit counterpart; each one that is set is reported.
        listOf("disable-udp", "interface-name", "routing-mark").forEach { key ->
            if (group[key] != null)
                addWarning(warnings, dropped, "$path.$key", "group option '$key' has no KLNEKit equivalent and was dropped")
        }
        // Example: "Proxy = select, A, B, policy-provider:p".
        return "$name = ${parameterList.joinToString(", ")}"
    }

}
