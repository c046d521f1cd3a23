package com.CalreZa.KLNEKit.Configurations.Import

import com.CalreZa.KLNEKit.Utils.KLGEOIP
import java.util.Locale
import mc.n_2
import mc.o_2
import mc.q_2
import mc.r_2
import mc.s_2

object KLConfigImporter {
    private fun appendSingBoxRouteRules(
        rule: r_2,
        lines: MutableList<String>,
        warnings: MutableList<String>,
        skipped: MutableList<String>,
        source: String,
        failedRuleSets: Set<String>,
        policyNames: Map<String, String> = emptyMap(),
    ) {
        var matcherRule = rule
        val action = string(rule, "action").lowercase(Locale.ROOT).ifEmpty { "route" }
        // An empty action counts as "route". Reject with method "drop" becomes REJECT-DROP. Sniff,
        // resolve and hijack-dns add no line and no warning.
        val policy =
            when (action) {
                "route" -> resolvedPolicyReference(string(rule, "outbound"), policyNames)
                "bypass" -> resolvedPolicyReference(string(rule, "outbound"), policyNames)
                "reject" ->
                    if (string(rule, "method").lowercase(Locale.ROOT) == "drop") "REJECT-DROP" else "REJECT"
                "sniff", "resolve", "hijack-dns" -> return
                else -> {
                    addWarning(warnings, skipped, source, "rule action '$action' has no KLNEKit equivalent and was skipped")
                    return
                }
            }
        // An empty policy means no outbound was resolved, so the rule is dropped without a
        // warning.
        if (policy.isEmpty()) return

        // A rule with type "logical" or a truthy invert takes the logical-expression path at the
        // end and skips the option, geoip and rule_set handling below.
        val isLogical = string(rule, "type").lowercase(Locale.ROOT) == "logical" || truthy(rule.s("invert"))
        if (!isLogical) {
            val unsupported =
                singBoxRouteOptionKeysWorthANotice.filter {
                    // Keys whose value is a q_2 are not reported.
                    rule.a.containsKey(
                        it,
                    ) && rule.s(it) !is q_2
                }
            for (key in unsupported) {
                addWarning(warnings, skipped, source, "sing-box route option '$key' has no KLNEKit equivalent and was dropped; the rule still routes, but not the way the source profile asked")
            }
            val geoipValues = values(rule.s("geoip"))
            if (geoipValues.isNotEmpty()) {
                // Codes are checked in upper case but kept as written in the source.
                val (countryCodes, others) = geoipValues.partition { KLGEOIP.supportCountryCode(it.uppercase(Locale.ROOT)) }
                if (others.isNotEmpty()) {
                    // Match against a copy that keeps only the country codes the GEOIP matcher understands.
                    val trimmed = rule.b()
                    // The key is removed first, so if no country code is left, the trimmed rule
                    // has no geoip key at all.
                    trimmed.u("geoip")
                    if (countryCodes.isNotEmpty()) {
                        val codes = n_2()
                        countryCodes.forEach { codes.a.add(s_2(it)) }
                        trimmed.q("geoip", codes)
                    }
                    matcherRule = trimmed
                    addWarning(warnings, skipped, source, "geoip category '${others.joinToString(", ")}' is not an ISO country code, which is all the KLNEKit GEOIP matcher reads; that part of the rule was dropped -- use ip_is_private for the private space, or a rule_set for the rest")
                }
            }
            // rule_set is excluded here because it is handled below, where sets that failed to
            // import are filtered out.
            val matchConditions =
                KLProviderPayloadConverter.singBoxConditionsForRule(
                    matcherRule,
                    singBoxRouteNonMatcherKeys + "rule_set",
                    true,
                ) { message -> addWarning(warnings, skipped, source, message) }
            if (matchConditions != null) {
                val allConditions =
                    buildList {
                        addAll(matchConditions)
                        val ruleSets = values(rule.s("rule_set"))
                        if (ruleSets.isNotEmpty()) {
                            val converted =
                                ruleSets.mapNotNull { tag ->
                                    if (tag in failedRuleSets) {
                                        addWarning(warnings, skipped, source, "the rule naming rule_set '$tag' was dropped because that set could not be imported")
                                        null
                                    } else {
                                        "RULE-SET,$tag"
                                    }
                                }
                            // Because buildList is inline, this return leaves
                            // appendSingBoxRouteRules itself, so when every named rule_set failed
                            // to import, the whole rule is dropped and not just its rule_set
                            // condition.
                            if (converted.isEmpty()) return
                            add(KLProviderPayloadConverter.SingBoxRuleCondition("rule_set", converted))
                        }
                    }
                if (allConditions.isEmpty()) {
                    addWarning(warnings, skipped, source, "rule has no matcher (sing-box matches every connection with it) and was skipped; use route.final for a catch-all")
                    return
                }
                // With one condition, each alternative gets its own rule line. With several, they
                // are combined into one logical expression.
                if (allConditions.size == 1) {
                    allConditions.single().alternatives.forEach { selector -> appendRuleLine(singBoxRuleLineForAlternative(selector, policy), lines, source, warnings, skipped) }
                } else {
                    val logical =
                        singBoxLogicalExpression(allConditions) {
                            addWarning(warnings, skipped, source, it)
                        } ?: return
                    appendRuleLine("$logical,$policy", lines, source, warnings, skipped)
                }
            }
            return
        }

        val logical = singBoxLogicalExpressionForRule(rule, source, warnings, skipped, failedRuleSets, 0) ?: return
        appendRuleLine("$logical,$policy", lines, source, warnings, skipped)
    }

    private fun appendUnclaimedWarnings(sb: StringBuilder, warnings: List<String>, claimed: List<String>) {
        // Warnings that start with a category already written by appendWarnings are left out.
        val remaining = warnings.filter { warning -> claimed.none { warning.startsWith(it) } }
        if (remaining.isEmpty()) return
        remaining.forEach { appendWarningComment(sb, it) }
        sb.append('\n')
    }

    private fun appendWarningComment(sb: StringBuilder, s: String) {
        // The category is the text before the first ": ", and the rest is rejoined as the body.
        // For example, "proxy-providers.p.override: not applied" gives category
        // "proxy-providers.p.override". Text without ": " is used as both category and body.
        val parts = s.split(": ")
        val category = parts.firstOrNull().orEmpty().ifEmpty { "unknown" }
        val body = if (parts.size > 1) parts.drop(1).joinToString(": ") else s
        sb.append("# KL-CONVERT-WARNING [").append(category).append("]: ").append(body).append("\n")
    }

    private fun appendWarnings(sb: StringBuilder, warnings: List<String>, category: String) {
        val matches = warnings.filter { it.startsWith(category) }
        if (matches.isEmpty()) return
        matches.forEach { warning -> appendWarningComment(sb, warning) }
        sb.append('\n')
    }

    private fun array(rule: r_2, key: String): List<o_2>? = (rule.s(key) as? n_2)?.g()?.toList()

    private fun clashRootExpandingInlineProxyProviders(
        root: Map<String, Any?>,
        warnings: MutableList<String>,
    ): Map<String, Any?> {
        // Compiles a non-empty filter expression; an invalid pattern counts as no filter.
        fun pattern(value: Any?): Regex? {
            val text = stringValue(value).takeIf { it.isNotEmpty() } ?: return null
            return runCatching { Regex(text) }.getOrNull()
        }

        val providers = root["proxy-providers"] as? Map<Any?, Any?> ?: return root
        val inlineNodes = linkedMapOf<String, List<String>>()
        val mergedProxies = (root["proxies"] as? List<Any?>)?.toMutableList() ?: mutableListOf()
        val remaining = linkedMapOf<Any?, Any?>()
        for ((key, value) in providers) {
            val provider = value as? Map<String, Any?>
            val name = stringValue(key)
            if (provider != null && stringValue(provider["type"]).lowercase(Locale.ROOT) == "inline") {
                val names = mutableListOf<String>()
                for (node in (provider["payload"] as? List<Any?> ?: emptyList())) {
                    val nodeName = if (node is Map<*, *>) stringValue(node["name"]) else ""
                    if (nodeName.isNotEmpty()) {
                        mergedProxies.add(node)
                        names.add(nodeName)
                    }
                }
                if (provider["override"] != null) {
                    warnings.add("proxy-providers.$name.override: not applied to the inline nodes")
                }
                // The provider is recorded even when it has no named nodes, so groups that use it
                // drop it from "use" and do not keep it as unresolved.
                inlineNodes[name] = names
            } else {
                remaining[key] = value
            }
        }
        // Without any inline provider, the input map is returned unchanged.
        if (inlineNodes.isEmpty()) return root
        val groups = mutableListOf<Any?>()
        for (item in (root["proxy-groups"] as? List<Any?> ?: emptyList())) {
            if (item !is Map<*, *>) {
                groups.add(item)
                continue
            }
            val group = item.toMutableMap()
            val unresolved = mutableListOf<String>()
            val inlineNames = mutableListOf<String>()
            // include-all adds every inline node after the explicitly used ones, without repeating
            // any.
            val wildcard = truthy(group["include-all"]) || truthy(group["include-all-providers"])
            for (providerName in values(group["use"])) {
                val names = inlineNodes[providerName]
                if (names != null) {
                    inlineNames += names
                } else {
                    unresolved.add(providerName)
                }
            }
            if (wildcard) {
                for (names in inlineNodes.values) {
                    for (node in names) {
                        if (node !in inlineNames) inlineNames.add(node)
                    }
                }
            }
            if (inlineNames.isNotEmpty()) {
                val include = pattern(group["filter"])
                val exclude = pattern(group["exclude-filter"])
                val merged = (group["proxies"] as? List<Any?>)?.toMutableList() ?: mutableListOf()
                for (node in inlineNames) {
                    // Filters match anywhere in the node name. A pattern that fails to compile
                    // counts as no filter.
                    val accepted = (include == null || include.containsMatchIn(node)) && (exclude == null || !exclude.containsMatchIn(node))
                    if (accepted && node !in merged) merged.add(node)
                }
                group["proxies"] = merged
            }
            // "use" keeps only the names that are not inline providers and is removed when none
            // are left.
            if (unresolved.isNotEmpty()) group["use"] = unresolved else group.remove("use")
            groups.add(group)
        }
        val updatedRoot = root.toMutableMap()
        updatedRoot["proxies"] = mergedProxies
        updatedRoot["proxy-groups"] = groups
        // proxy-providers is removed when every provider was inline.
        if (remaining.isNotEmpty()) updatedRoot["proxy-providers"] = remaining else updatedRoot.remove("proxy-providers")
        return updatedRoot
    }
}
