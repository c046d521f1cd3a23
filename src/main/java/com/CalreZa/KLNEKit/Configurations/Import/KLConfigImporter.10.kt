package com.CalreZa.KLNEKit.Configurations.Import

import com.CalreZa.KLNEKit.Configurations.Rules.KLHost
import com.CalreZa.KLNEKit.Configurations.kLPolicyQuotedName
import mc.n_2
import mc.o_2
import mc.q_2
import mc.r_2
import mc.s_2
import java.util.Locale

object KLConfigImporter {

    private fun proxyProviderLine(
        name: String,
        provider: Map<String, Any?>,
        sourcePath: String,
        making: Map<String, String>,
        warns: MutableList<String>,
        context: MutableList<String>
    ): String? {
        if (name.isEmpty()) { addWarning(warns, context, sourcePath, "proxy-provider name is empty"); return null }
        val type = stringValue(provider["type"]).lowercase()
        val type2 = type.ifEmpty { "http" }
        if (type2 !in setOf("http", "file")) { addWarning(warns, context, sourcePath + ".type", "proxy-provider type $type2 is not supported"); return null }
        val url = stringValue(provider["url"])
        val path = stringValue(provider["path"])

        var dialer = ""
        provider["override"]?.let { overrideValue ->
            if (overrideValue is Map<*, *>) {
                val override2 = stringValue(overrideValue["dialer-proxy"])
                if (override2.isNotEmpty()) {
                    val resolved = resolvedPolicyReference(override2, making)
                    // A DIRECT dialer means a direct connection, so no underlying-proxy is
                    // emitted.
                    if (!resolved.equals("DIRECT", ignoreCase = true)) { dialer = resolved }
                }
                for (rawKey in overrideValue.keys) {
                    val key = rawKey?.toString() ?: continue
                    if (key != "dialer-proxy") {
                        addWarning(warns, context, "$sourcePath.override.$key", "proxy-provider override '$key' has no KLNEKit equivalent and was dropped")
                    }
                }
            } else {
                addWarning(warns, context, "$sourcePath.override", "proxy-provider override is not a mapping and was ignored")
            }
        }
        // A top-level dialer-proxy is warned about and dropped. Only override.dialer-proxy is
        // carried over.
        for (key in listOf("header", "size-limit", "health-check", "dialer-proxy")) {
            if (provider[key] != null) { addWarning(warns, context, "$sourcePath.$key", "proxy-provider option '$key' has no KLNEKit equivalent and was dropped") }
        }
        // These checks run after the dropped-option warnings, so a provider rejected here still
        // reports them.
        if (type2 == "http" && url.isEmpty()) { addWarning(warns, context, "$sourcePath.url", "http proxy-provider requires url"); return null }
        if (type2 == "file" && path.isEmpty()) { addWarning(warns, context, "$sourcePath.path", "file proxy-provider requires path"); return null }

        val parts = arrayListOf<String>("type=$type2")
        if (url.isNotEmpty()) { parts.add("url=$url") }
        if (path.isNotEmpty()) { parts.add("path=$path") }
        val interval = stringValue(provider["interval"])
        parts.add("interval=${interval.ifEmpty { "86400" }}")
        val format = stringValue(provider["format"]).lowercase()
        parts.add("format=${format.ifEmpty { "mihomo-yaml" }}")
        stringValue(provider["filter"]).takeIf { it.isNotEmpty() }?.let { parts.add("filter=$it") }
        stringValue(provider["exclude-filter"]).takeIf { it.isNotEmpty() }?.let { parts.add("exclude-filter=$it") }
        if (dialer.isNotEmpty()) { parts.add("underlying-proxy=" + kLPolicyQuotedName(dialer)) }
        downloadPolicyReference(stringValue(provider["proxy"]), making)?.let { parts.add("policy=" + kLPolicyQuotedName(it)) }
        return name + " = " + parts.joinToString(", ")
    }

    /**
     * An entry in making takes precedence over name normalization. Empty references are returned
     * unchanged.
     */
    private fun resolvedPolicyReference(reference: String, making: Map<String, String>): String {
        if (reference.isEmpty()) { return reference }
        making[reference]?.let { return it }
        return normalizedPolicyName(reference)
    }

    private fun ruleProviderLine(
        name: String,
        provider: Map<String, Any?>,
        sourcePath: String,
        making: Map<String, String>,
        warns: MutableList<String>,
        context: MutableList<String>
    ): String? {
        if (name.isEmpty()) { addWarning(warns, context, sourcePath, "rule-provider name is empty"); return null }
        val type = stringValue(provider["type"]).lowercase()
        val type2 = type.ifEmpty { "http" }
        if (type2 !in setOf("http", "file")) { addWarning(warns, context, "$sourcePath.type", "rule-provider type $type2 is not supported"); return null }
        val behavior = stringValue(provider["behavior"]).lowercase()
        val behavior2 = behavior.ifEmpty { "classical" }
        if (behavior2 !in setOf("domain", "ipcidr", "classical")) { addWarning(warns, context, "$sourcePath.behavior", "rule-provider behavior $behavior2 is not supported"); return null }
        val url = stringValue(provider["url"])
        val path = stringValue(provider["path"])
        if (type2 == "http" && url.isEmpty()) { addWarning(warns, context, "$sourcePath.url", "http rule-provider requires url"); return null }
        if (type2 == "file" && path.isEmpty()) { addWarning(warns, context, "$sourcePath.path", "file rule-provider requires path"); return null }
        var format = stringValue(provider["format"]).lowercase()
        // Empty and "yaml" map to mihomo-yaml, and "text" maps to native. Any other value passes
        // through unchanged.
        when (format) {
            "" -> format = "mihomo-yaml"
            "yaml" -> format = "mihomo-yaml"
            "text" -> format = "native"
        }
        // The query and fragment are cut off before the extension test, so ".../set.mrs?token=1#x"
        // still counts as binary.
        val substring1 = url.substringBefore('?')
        val substring2 = substring1.substringBefore('#')

        // Locale.ROOT keeps the extension test independent of the device locale. Under a Turkish
        // locale, for example, ".MRS" would not lowercase to ".mrs".
        var formatBinary = Locale.ROOT
        val pathLower = substring2.lowercase(formatBinary)
        val isBinary = (format == "mrs" || pathLower.endsWith(".mrs"))
        var referenceURL = url
        if (isBinary) {
            // A null sibling, or a rewrite that is not allowed, drops the provider, because the
            // binary form cannot be read.
            val textSibling = if (binaryRuleSetRewriteAllowed()) { textFormURLForBinaryURL(url, ".mrs", ".yaml") } else { null }
            if (textSibling == null) {
                addWarning(warns, context, "$sourcePath.format", "the binary .mrs rule format cannot be read by KLNEKit; supply the yaml/text form of this rule set instead")
                return null
            }
            referenceURL = textSibling
            // The warning is added even when the rewrite succeeds, so the user sees that the URL
            // changed. The format is then forced to the yaml parser.
            addWarning(warns, context, "$sourcePath.format", "the binary .mrs rule format cannot be read by KLNEKit; the provider was pointed at the yaml payload published beside it ($referenceURL)")
            format = "mihomo-yaml"
        }
        val parts = arrayListOf<String>("type=$type2", "behavior=$behavior2")
        if (referenceURL.isNotEmpty()) { parts.add("url=$referenceURL") }
        if (path.isNotEmpty()) { parts.add("path=$path") }
        val interval = stringValue(provider["interval"])
        parts.add("interval=${interval.ifEmpty { "86400" }}")
        parts.add("format=$format")
        downloadPolicyReference(stringValue(provider["proxy"]), making)?.let { parts.add("policy=" + kLPolicyQuotedName(it)) }
        return name + " = " + parts.joinToString(", ")
    }

    private fun sbAppendHostLinesForDNSRule(
        rule: r_2,
        making: Map<String, String>,
        hostEntries: MutableList<String>,
        pendingSetHosts: MutableList<SbPendingSetHostEntry>,
        path: String,
        warns: MutableList<String>,
        context: MutableList<String>
    ) {
        // Lowercased values of the key, without empty ones and ones holding '=' or a space.
        fun cleanValues(key: String): List<String> {
            val out = ArrayList<String>()
            for (value in values(rule.s(key))) {
                val lowered = value.lowercase()
                if (lowered.isEmpty()) { continue }
                if (lowered.contains('=')) { continue }
                if (lowered.contains(' ')) { continue }
                out.add(lowered)
            }
            return out
        }

        val action = string(rule, "action").lowercase()
        // Only an empty action or "route" can become a host entry.
        if (action.isNotEmpty() && action != "route") {
            addWarning(warns, context, path, "DNS rule action '$action' has no [Host] equivalent and was skipped")
            return
        }
        // A key whose value is q_2 is treated as absent, here and in the matcher checks below.
        if (rule.a.containsKey("rcode") && rule.s("rcode") !is q_2) {
            addWarning(warns, context, path, "a DNS rule answering with an rcode has no [Host] equivalent and was skipped")
            return
        }
        val allowedKeys = setOf("server", "action", "disable_cache", "rewrite_ttl", "client_subnet", "strategy")
        val domainKeys = setOf("domain", "domain_suffix", "domain_keyword")
        val hasDomain = domainKeys.any { key ->
            rule.a.containsKey(key) && rule.s(key) !is q_2
        }
        val hasRuleSet = rule.a.containsKey("rule_set") && rule.s("rule_set") !is q_2
        // The rule_set and domain matchers together form an AND, which one host key cannot
        // express, so the whole rule is rejected.
        if (hasRuleSet && hasDomain) {
            addWarning(warns, context, path, "a DNS rule that matches a rule_set AND a domain is an AND a [Host] key cannot hold; the rule was skipped")
            return
        }
        // The first unknown key skips the whole rule. Keys in allowedKeys pass through but are not
        // translated.
        for (key in rule.a.keys) {
            if (key in allowedKeys) { continue }
            if (key in domainKeys) { continue }
            if (key == "rule_set") { continue }
            addWarning(warns, context, path, "DNS rule matcher '$key' has no [Host] equivalent; the rule was skipped")
            return
        }
        val server = string(rule, "server")
        if (server.isEmpty()) { addWarning(warns, context, path, "DNS rule names no server and was skipped"); return }
        var target = making[server] ?: ""
        // "local" and "system" fall back to the system resolver only when making has no entry for
        // them.
        if (target.isEmpty() && (server.lowercase() == "local" || server.lowercase() == "system")) { target = "server:system" }
        if (target.isEmpty()) {
            addWarning(warns, context, path, "DNS rule names server '$server', which was not converted; the rule was skipped")
            return
        }
        val hosts = ArrayList<String>()
        hosts.addAll(cleanValues("domain"))
        // "example.com" yields "*.example.com" and "example.com". ".example.com" yields only
        // "*.example.com".
        for (suffix in cleanValues("domain_suffix")) {
            val base = suffix.removePrefix(".")
            if (base.isEmpty()) { continue }
            hosts.add("*.$base")
            if (!suffix.startsWith(".")) { hosts.add(base) }
        }
        // A keyword "goo" becomes "*goo*".
        for (keyword in cleanValues("domain_keyword")) { hosts.add("*$keyword*") }
        if (hasRuleSet) {
            val sets = values(rule.s("rule_set"))
            // Rule-set names are deferred with their target, and no host lines are written for
            // them here.
            for (name in sets) { pendingSetHosts.add(SbPendingSetHostEntry(name, target, path)) }
            if (sets.isEmpty()) { addWarning(warns, context, path, "DNS rule names an empty rule_set and was skipped") }
            return
        }
        if (hosts.isEmpty()) { addWarning(warns, context, path, "DNS rule has no domain matcher and was skipped"); return }
        // Each line is checked by constructing KLHost, and lines it rejects are skipped.
        // Duplicates are kept once, in first-seen order.
        for (host in hosts) {
            val line = "$host = $target"
            if (runCatching { KLHost(line) }.isFailure) {
                addWarning(warns, context, path, "[Host] entry '$line' is not accepted by KLNEKit and was skipped")
                continue
            }
            if (line !in hostEntries) { hostEntries.add(line) }
        }
    }

    /**
     * A non-mapping entry is local only when its text is "local". A mapping is local when its type
     * or address is "local".
     */
    private fun sbDNSServerEntryIsLocal(server: o_2?): Boolean {
        if (server == null || server !is r_2) {
            return stringValue(server).lowercase() == "local"
        }
        val settings = server.h()
        if (string(settings, "type").lowercase() == "local") { return true }
        return string(settings, "address").lowercase() == "local"
    }

    private fun sbDropH2FromALPN(
        tlsParts: MutableList<String>,
        path: String,
        warns: MutableList<String>
    ) {
        // Only the first alpn= entry is inspected.
        val index = tlsParts.indexOfFirst { it.startsWith("alpn=") }
        if (index < 0) { return }
        val alpn = tlsParts[index].removePrefix("alpn=")
        val tokens = alpn.split("|")
        // "h2|http/1.1" becomes "alpn=http/1.1". "h2" alone removes the whole entry, because an
        // empty alpn= would be left otherwise.
        val filtered = tokens.filter { it.isNotEmpty() && !it.equals("h2", ignoreCase = true) }
        if (filtered.size == tokens.size) { return }
        if (filtered.isEmpty()) { tlsParts.removeAt(index) } else { tlsParts[index] = "alpn=" + filtered.joinToString("|") }
        // This warning is added directly, so it does not go through addWarning's context.
        warns.add("$path.tls.alpn: h2 was left out: sing-box's http outbound speaks HTTP/1.1 CONNECT, and in Chute h2 in an https policy's alpn turns on HTTP/2 CONNECT")
    }

    private fun sbHostValueForDNSKey(
        key: String,
        address: String,
        detour: String,
        path: String,
        warns: MutableList<String>,
        context: MutableList<String>
    ): String {
        return when (key) {
            "dns-server", "doh" -> "server:$address$detour"
            "doq" -> "doq:$address$detour"
            "doh3" -> "doh3:${address.removePrefix("https://")}$detour"
            else -> {
                if (detour.isNotEmpty()) {
                    addWarning(warns, context, path,
                        "a [Host] entry can carry a detour only for plain, DoH, DoQ and DoH3 resolvers; DNS rules naming this resolver use it without the detour")
                }
                "$key:$address"
            }
        }
    }

    /**
     * A list is joined with commas, for example [0, 1, 2] becomes "0,1,2". Any empty item makes
     * the whole result empty, and so do unsupported value types.
     */
    private fun sbJoinedReserved(value: o_2?): String {
        if (value == null) { return "" }
        if (value is q_2) { return "" }
        if (value is s_2) { return stringValue(value) }
        if (value !is n_2) { return "" }

        val out = ArrayList<String>()
        for (item in value.g().a) {
            val s = stringValue(item)
            if (s.isEmpty()) { return "" }
            out.add(s)
        }
        return out.joinToString(",")
    }

    private fun sbSelfAddresses(value: o_2?): Map<String, String> {
        val out = LinkedHashMap<String, String>()
        for (raw in values(value)) {
            val trimmed = raw.trim()
            if (trimmed.isEmpty()) { continue }
            val address = trimmed.substringBefore('/')
            if (address.isEmpty()) { continue }
            val key = if (address.contains(':')) { "v6" } else { "v4" }
            if (!out.containsKey(key)) { out[key] = address }
        }
        return out
    }
}
