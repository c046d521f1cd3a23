package com.CalreZa.KLNEKit.Configurations

import com.CalreZa.KLNEKit.Configurations.Policy.KLProxyProvider
import com.CalreZa.KLNEKit.Configurations.Rules.KLLine
import com.CalreZa.KLNEKit.Configurations.Rules.KLPolicyGroup
import com.CalreZa.KLNEKit.Configurations.Rules.KLPolicyGroupType
import com.CalreZa.KLNEKit.Configurations.Rules.KLRule
import com.CalreZa.KLNEKit.Utils.KLServerInfoRedactor
import java.net.URI
import java.util.Locale

class KLConfiguration() {

    private lateinit var proxyProviders: MutableList<KLProxyProvider>

    // [wireguard <name>] sections: section name -> raw key/value pairs.
    private lateinit var wireGuardSections: MutableMap<String, MutableMap<String, String>>

    // Raw key -> value pairs of the [tailscale] section.
    private var tailscaleSection: Map<String, String>? = null

    // [tailscale] values as loaded beside the includes, raw key -> raw value.
    private var tailscaleLoadedBesideIncludes: Map<String, String>? = null

    private var policies: MutableList<KLPolicy> = mutableListOf()
    private var rules: MutableList<KLRule> = mutableListOf()
    private var errorLines: MutableList<KLLine> = mutableListOf()
    private lateinit var policyGroups: MutableList<KLPolicyGroup>

    // Line numbers the parser consumed for each object section; lines not listed
    // fall through during source-preserving export.
    private val parsedObjectLineNums: Map<String, MutableSet<Int>> = mutableMapOf()

    private fun sourcePreservingValue(section: String?, key: String, wireGuardName: String, mode: KLConfigurationExportMode): String? {
        val redact = shouldRedact(mode)
        when (section) {
            "wireguard" -> return sourcePreservingWireGuardValue(key, wireGuardName, redact)
            "general" -> return sourcePreservingGeneralValue(key, redact)
            "tailscale" -> {
                val value = tailscaleSection?.get(key) ?: return null
                return if (redact && key == "auth-key") "<redacted>" else value
            }
            "mitm" -> return sourcePreservingMitMValue(key, redact)
            "replica" -> return sourcePreservingReplicaValue(key)
        }
        // The exact lowercase names are checked first. After that, only "General", "MITM" and any
        // name starting with "WireGuard" also match regardless of case, so "Tailscale" or
        // "Replica" in other casing yield null. A null section always yields null.
        if (section.equals("General", ignoreCase = true)) {
            return sourcePreservingGeneralValue(key, redact)
        }
        if (section.equals("MITM", ignoreCase = true)) {
            return sourcePreservingMitMValue(key, redact)
        }
        if (section != null && section.startsWith("WireGuard", ignoreCase = true)) {
            return sourcePreservingWireGuardValue(key, wireGuardName, redact)
        }
        return null
    }

    private fun sourcePreservingWireGuardValue(key: String, sectionName: String, redact: Boolean): String? {
        val section = wireGuardSections[sectionName] ?: return null
        val value = section[key] ?: return null
        if (redact && key == "peer") {
            return KLConfigurationRedaction.redactedPeerGroupValue(value)
        }
        if (redact && (key == "private-key" || key == "preshared-key")) {
            return "<redacted>"
        }
        return writtenWireGuardValue(key, value)
    }

    // Splits on the separator only outside quotes and parentheses.
    private fun splitTopLevel(text: String, separator: Char): List<String> {
        val parts = ArrayList<String>()
        val current = StringBuilder()
        var depth = 0
        var quote: Char? = null
        for (ch in text) {
            // Inside quotes, separators and parentheses are literal. The quote closes only on the
            // same character that opened it.
            if (quote != null) {
                current.append(ch)
                if (ch == quote) {
                    quote = null
                }
            } else if (ch == '"' || ch == '\'') {
                quote = ch
                current.append(ch)
            } else if (ch == '(') {
                depth++
                current.append(ch)
            } else if (ch == ')') {
                // A stray ')' never drives depth below zero, so separators after it still split.
                if (depth > 0) {
                    depth--
                }
                current.append(ch)
            } else if (ch == separator && depth == 0) {
                parts.add(current.toString())
                current.setLength(0)
            } else {
                current.append(ch)
            }
        }
        // The last part is always added. Empty text gives [""], and "a," gives ["a", ""]. For
        // example, "a,(b,c),'d,e'" on ',' gives ["a", "(b,c)", "'d,e'"].
        parts.add(current.toString())
        return parts
    }

    // URL endpoints ([scheme://]host[:port], userinfo stripped, path/query dropped)
    // as a normalised signature, one line per endpoint.
    private fun urlEndpointsSignature(text: String): String =
        URL_AUTHORITY_PATTERN.findAll(text).joinToString(separator = "\n") { match ->
            val authority = match.groupValues[1].replace("\\", "").let { it.substringAfterLast('@') }
            val endpoint: String
            val port: String
            // A bracketed host is unwrapped, so "[::1]:443" becomes endpoint "::1" and port "443".
            // Without a closing ']', the whole authority becomes the endpoint.
            if (authority.startsWith("[")) {
                val end = authority.indexOf(']')
                if (end > 0) {
                    endpoint = authority.substring(1, end)
                    port = if (authority.substring(end + 1).startsWith(":")) authority.substring(end + 2) else ""
                } else {
                    endpoint = authority
                    port = ""
                }
            } else {
                val c = authority.lastIndexOf(':')
                if (c >= 0) {
                    endpoint = authority.substring(0, c)
                    port = authority.substring(c + 1)
                } else {
                    endpoint = authority
                    port = ""
                }
            }
            "${endpoint.lowercase(Locale.ROOT)}|$port|${serverEndpointSignature(endpoint, port.toIntOrNull() ?: 0)}"
        }

    private fun tailscaleControlSignature(): String {
        val server = (tailscaleSection?.get("control-server") ?: "").trim()
        // An unparsable URI or one with no host leaves only the lowercased server text before " ;
        // ".
        val host = runCatching { URI(server).host }.getOrNull() ?: ""
        val lowered = server.lowercase(Locale.ROOT)
        return "$lowered ; " + (if (!host.isBlank()) serverEndpointSignature(host, 0) else "")
    }

    private fun tailscaleValueIsTheIncludes(key: String, value: String?): Boolean {
        val loaded = tailscaleLoadedBesideIncludes ?: return false
        // False when nothing was loaded beside the includes. Otherwise a key absent from both
        // sides with a null value counts as a match.
        return loaded[key] == value
    }

    private fun unmatchedOrderedLine(section: String, lineNum: Int, line: String, mode: KLConfigurationExportMode): String? {
        if (isOrderedObjectSection(section)) {
            // Lines the parser consumed return null so they are not emitted twice. Unconsumed
            // lines in other sections pass through unredacted.
            if (parsedObjectLineNums[section]?.contains(lineNum) == true) {
                return null
            }
            if (shouldRedact(mode)) {
                if (section == "proxy") {
                    return redactedPolicyLineForRawLine(line)
                }
                return redactedLineForSection(line, section)
            }
        }
        return line
    }

    // Replaces each URL in the line with the token of the URL at the same position in the source.
    private fun urlsAsTokens(line: String, source: String): String {
        val pattern = URL_IN_LINE
        val urls = pattern.findAll(source).map { it.value }.toList()
        var index = 0
        // URLs are paired by position. The third URL in the line takes the token of the third URL
        // in the source. If the line has more URLs than the source, the extra ones are tokenised
        // from their own text.
        return pattern.replace(line) { match ->
            KLServerInfoRedactor.tokenForValue(urls.getOrNull(index++) ?: match.value)
        }
    }

    private fun validatePolicyReferences() {
        val known = LinkedHashSet<String>()
        for (policy in policies) {
            if (policy.name.isNotEmpty()) {
                known.add(kLPolicyNameMatchKey(policy.name))
            }
        }
        for (group in policyGroups) {
            if (group.name.isNotEmpty()) {
                known.add(kLPolicyNameMatchKey(group.name))
            }
        }
        val providerKeys = proxyProviders.mapNotNull { provider ->
            provider.name.takeIf { it.isNotEmpty() }?.let { kLPolicyNameMatchKey(it) }
        }.toSet()
        // True when anything at all is defined: a policy, a group, a provider, or a configured
        // tailscale section.
        val hasAnyPolicy = !(policies.isEmpty() && policyGroups.isEmpty() && proxyProviders.isEmpty() && !tailscaleConfigured())
        // PROXY can fall back when groups, providers or tailscale exist. With none of those, it
        // falls back only if some policy is neither Direct nor Reject.
        var proxyFallback = !(policyGroups.isEmpty() && proxyProviders.isEmpty() && !tailscaleConfigured())
        if (!proxyFallback) {
            proxyFallback = policies.any { it.type != KLPolicyType.Direct && it.type != KLPolicyType.Reject }
        }
        val knownUpper = known.map { it.uppercase(Locale.ROOT) }.toSet()

        // Records an advisory error for the line.
        fun flag(line: KLLine, message: String) {
            // The line is copied so the advisory error does not overwrite the error state of the
            // original group or rule.
            val advisory = KLLine(line.lineNum, line.oriString, line.noComment)
            advisory.error = message
            advisory.errorIsAdvisory = true
            errorLines.add(advisory)
        }

        fun resolves(name: String?): Boolean {
            // An empty or null reference counts as resolved, so an unset default policy is never
            // flagged.
            if (name.isNullOrEmpty()) return true
            val upper = name.uppercase(Locale.ROOT)
            if (upper == "DIRECT" || KLRule.isRejectFamily(name)) return true
            if (upper == "TAILSCALE") return tailscaleConfigured()
            if (known.contains(kLPolicyNameMatchKey(name))) return true
            if (upper == "PROXY") {
                // PROXY resolves through a policy literally named PROXY, through the fallback, or
                // when nothing is defined at all.
                return knownUpper.contains(kLPolicyNameMatchKey(upper)) || proxyFallback || !hasAnyPolicy
            }
            return false
        }

        for (group in policyGroups) {
            for (name in group.policyNames) {
                if (!resolves(name)) {
                    flag(group, "Policy group '${group.name}' references undefined policy '$name' \u2014 it will fail closed with REJECT")
                }
            }
            for (name in group.policyProviderNames) {
                // Provider names are checked only against provider names, not against policies or
                // groups.
                if (name.isNotEmpty() && !providerKeys.contains(kLPolicyNameMatchKey(name))) {
                    flag(group, "Policy group '${group.name}' references undefined proxy provider '$name'")
                }
            }
            if (group.type == KLPolicyGroupType.SSID) {
                for (name in group.SSIDPolicy.values) {
                    if (!resolves(name)) {
                        flag(group, "Policy group '${group.name}' references undefined policy '$name' \u2014 it will fail closed with REJECT")
                    }
                }
                if (!resolves(group.defaultPolicyName)) {
                    flag(group, "Policy group '${group.name}' references undefined policy '${group.defaultPolicyName}' \u2014 it will fail closed with REJECT")
                }
                // The cellular policy is checked only when one is set.
                if (group.cellularPolicyName.isNotEmpty() && !resolves(group.cellularPolicyName)) {
                    flag(group, "Policy group '${group.name}' references undefined policy '${group.cellularPolicyName}' \u2014 it will fail closed with REJECT")
                }
            }
        }
        for (rule in rules) {
            // Synthetic rules are skipped.
            if (!rule.synthetic && !resolves(rule.direction)) {
                flag(rule, "Rule references undefined policy '${rule.direction}' \u2014 it will fail closed with REJECT")
            }
        }
    }

    companion object {
        /**
         * This also matches "doh3:", "doh:", "doq:" and "dot:" forms without "//". The authority
         * stops at / ? # whitespace , ; quotes | < >.
         */
        private val URL_AUTHORITY_PATTERN =
            Regex("""(?i)(?:[a-z][a-z0-9+.-]{0,31}://|\b(?:doh3|doh|doq|dot):(?!//))([^/?#\s,;"'|<>]+)""")

        /**
         * Unlike the authority pattern, this requires "://".
         */
        private val URL_IN_LINE = Regex("""[a-z][a-z0-9+.\-]{0,31}://[^\s,;"'|<>]+""", RegexOption.IGNORE_CASE)
    }
}
