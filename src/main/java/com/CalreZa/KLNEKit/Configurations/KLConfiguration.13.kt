package com.CalreZa.KLNEKit.Configurations

import com.CalreZa.KLNEKit.Configurations.Policy.KLProxyProvider
import com.CalreZa.KLNEKit.Configurations.Rules.KLLine
import com.CalreZa.KLNEKit.Configurations.Rules.KLPolicyGroup
import com.CalreZa.KLNEKit.Configurations.Rules.KLRule
import com.CalreZa.KLNEKit.Manager.KLLogLevel
import com.CalreZa.KLNEKit.Manager.KLLogManager
import com.CalreZa.KLNEKit.Manager.KLLogSection
import com.CalreZa.KLNEKit.Utils.KLServerInfoRedactor
import com.CalreZa.KLNEKit.Utils.KLUtils

class KLConfiguration {

    private var errorLines: MutableList<KLLine>
    private var globalUnderlyingProxy: String
    private var policies: List<KLPolicy>
    private var policyGroups: List<KLPolicyGroup>
    private var rules: List<KLRule>
    private var proxyProviders: List<KLProxyProvider>
    private var wireGuardSections: Map<String, Map<String, String>>
    private var wireGuardSectionKinds: Map<String, String>
    private var credentialIncludeDirectives: List<Pair<Int?, String>>

    /** Binds each WireGuard or AmneziaWG policy's `method` to its named section in
     * [wireGuardSections], filling the policy's host, port, private key and transport
     * options from the section's parameters, and flagging a missing section, a section
     * of the other kind, misplaced parameters and an incomplete section. */
    private fun resolveWireGuardPolicySections() {
        // With no sections parsed, nothing is looked up, so no policy here gets a "section not
        // found" error.
        if (wireGuardSections.isEmpty()) return

        fun flagPolicyError(policy: KLPolicy, message: String) {
            logConfigurationError(message)
            policy.error = message
            errorLines.add(policy)
        }

        for (policy in policies) {
            val isAmnezia = policy.type == KLPolicyType.AmneziaWG
            if ((policy.type != KLPolicyType.WireGuard) && !isAmnezia) continue
            val name = policy.method
            if (name.length == 0) continue
            val label = if (isAmnezia) "AmneziaWG" else "WireGuard"
            // The emptiness check above uses the raw method, while the lookup uses the trimmed
            // name.
            val key = name.trim()
            val params = wireGuardSections[key]
            if (params == null || params.isEmpty()) {
                flagPolicyError(
                    policy,
                    "$label section not found: $key"
                )
                continue
            }
            // A section with no recorded kind counts as WireGuard, so only a section explicitly
            // recorded as "amneziawg" matches an AmneziaWG policy.
            val isAmneziaSection = (wireGuardSectionKinds[key] ?: "wireguard") == "amneziawg"
            if (isAmneziaSection != isAmnezia) {
                flagPolicyError(
                    policy,
                    "$label policy references a [${if (isAmneziaSection) "AmneziaWG" else "WireGuard"}] " +
                        "section: $key"
                )
                continue
            }
            // Values already on the policy line win: the section fills host, port and private key
            // only where the policy left them empty or non-positive. A port that does not parse
            // becomes 0, which the completeness check below then flags.
            params["server"]?.let { if (policy.host.isEmpty() && it.isNotEmpty()) policy.host = it }
            params["port"]?.let { if (policy.port <= 0 && it.isNotEmpty()) policy.port = it.toIntOrNull() ?: 0 }
            params["private-key"]?.let { if (policy.password.isEmpty() && it.isNotEmpty()) policy.password = it }
            // The same precedence holds for transport options: a section value goes through
            // withConfig only while the matching option is still unset. Empty values are skipped
            // entirely.
            for ((paramKey, paramValue) in params) {
                if (paramValue.length == 0) continue
                when (paramKey) {
                    "server", "port" -> {}
                    "private-key" -> { if (policy.tranOptions.privateKey.isEmpty()) policy.tranOptions.withConfig = listOf(paramKey, paramValue) }
                    "peer-public-key" -> { if (policy.tranOptions.peerPublicKey.isEmpty()) policy.tranOptions.withConfig = listOf(paramKey, paramValue) }
                    "preshared-key" -> { if (policy.tranOptions.presharedKey.isEmpty()) policy.tranOptions.withConfig = listOf(paramKey, paramValue) }
                    "self-ip" -> { if (policy.tranOptions.selfIP.isEmpty()) policy.tranOptions.withConfig = listOf(paramKey, paramValue) }
                    "self-ip-v6" -> { if (policy.tranOptions.selfIPv6.isEmpty()) policy.tranOptions.withConfig = listOf(paramKey, paramValue) }
                    "keepalive" -> { if (policy.tranOptions.keepalive <= 0) policy.tranOptions.withConfig = listOf(paramKey, paramValue) }
                    "wg-mtu" -> { if (policy.tranOptions.wgMTU <= 0) policy.tranOptions.withConfig = listOf(paramKey, paramValue) }
                    "reserved" -> {
                        // AmneziaWG policies reject `reserved` because it conflicts with H4.
                        // Processing continues, so the remaining keys are still applied.
                        if (isAmnezia) {
                            flagPolicyError(
                                policy,
                                "AmneziaWG section $key cannot use `reserved`: it conflicts with H4"
                            )
                        } else {
                            if (policy.tranOptions.reservedBits.length == 0) {
                                policy.tranOptions.withConfig = listOf(paramKey, paramValue)
                            }
                        }
                    }
                    else -> {
                        // Keys outside the known set are passed through to withConfig as they are.
                        // AmneziaWG-only keys are the exception in a WireGuard section.
                        if (!isAmnezia && paramKey in AWG_ONLY_KEYS) {
                            flagPolicyError(
                                policy,
                                "WireGuard section $key has AmneziaWG parameter `$paramKey`; " +
                                    "use an [AmneziaWG] section"
                            )
                        } else {
                            policy.tranOptions.withConfig = listOf(paramKey, paramValue)
                        }
                    }
                }
            }
            if (isAmnezia &&
                policy.tranOptions.hasAmneziaWGParameters == false
            ) {
                val warning = "AmneziaWG section $key has no obfuscation parameters; " +
                    "this is plain WireGuard"
                val level = KLLogLevel.Warning
                // The warning is logged only when file logging admits Warning and some log section
                // is enabled. It is recorded on the policy and in errorLines either way.
                if (level.priority <= KLLogManager.fileLogLevel.priority &&
                    KLLogManager.logSection != KLLogSection.None.mask
                ) {
                    KLLogManager.logFromCaller({ warning }, level)
                }
                // Only a warning: the policy still works as plain WireGuard.
                policy.errorIsAdvisory = true
                policy.error = warning
                errorLines.add(policy)
            }
            // Checked after the section is applied, so a section that supplies the missing host,
            // port, private key or peer public key clears this.
            if (policy.host.isEmpty() || policy.port <= 0 ||
                policy.password.isEmpty() || policy.tranOptions.peerPublicKey.isEmpty()
            ) {
                flagPolicyError(
                    policy,
                    "$label section $key is incomplete"
                )
            }
        }
    }

    /** Whether a resolver entry names a resolver keyword or a supported DoH service
     * rather than a server. */
    private fun resolverNamesNoServer(value: String): Boolean {
        if (isResolverKeyword(value)) return true
        // Anything from '#' on is ignored and case does not matter, e.g. "Name#tag" is looked up
        // as "name".
        val serviceName = value.substringBefore('#').trim().lowercase()
        return KLUtils.doHSupportService.contains(serviceName)
    }

    private fun resolverValuesAsTokens(line: String, valueLine: String): String {
        val content = KLLine.contentStringOf(line)
        // A line that already carries a placeholder is returned as is, so it is never tokenised
        // twice.
        if (KLServerInfoRedactor.containsPlaceholder(content)) return line
        if (HOST_SERVER_VALUE.containsMatchIn(content)) {
            return parameterValuesAsTokens(line, valueLine, HOST_SERVER_VALUE) { value ->
                !resolverNamesNoServer(value)
            }
        }
        // Without a `server=` parameter, a server-keyed value is tried first, and URLs only when
        // that yields nothing.
        return serverKeyedValueAsToken(line, valueLine) ?: urlsAsTokens(line, valueLine)
    }

    /** Rewrites every reference to a policy, policy group or proxy provider with the
     * spelling it was declared with; rule directions are rewritten too. */
    private fun restoreDeclaredSpellings() {
        // Policies and policy groups share one namespace. Providers are spelled separately because
        // groups reference them through their own list.
        val speller = KLDeclaredNameSpeller(
            (policies.map { it.name } + policyGroups.map { it.name })
        )
        val providerSpeller = KLDeclaredNameSpeller(proxyProviders.map { it.name })
        if (globalUnderlyingProxy.isNotEmpty()) {
            globalUnderlyingProxy = speller.spelling(globalUnderlyingProxy)
        }
        for (policy in policies) {
            val t = policy.tranOptions
            if (t.underlyingProxy.isNotEmpty()) {
                t.underlyingProxy = speller.spelling(t.underlyingProxy)
            }
        }
        for (policyGroup in policyGroups) {
            policyGroup.policyNames = speller.spellings(policyGroup.policyNames)
            policyGroup.includeOtherGroupNames = speller.spellings(
                policyGroup.includeOtherGroupNames
            )
            policyGroup.policyProviderNames = providerSpeller.spellings(
                policyGroup.policyProviderNames
            )
            if (policyGroup.defaultPolicyName.isNotEmpty()) {
                policyGroup.defaultPolicyName = speller.spelling(policyGroup.defaultPolicyName)
            }
            if (policyGroup.cellularPolicyName.isNotEmpty()) {
                policyGroup.cellularPolicyName = speller.spelling(
                    policyGroup.cellularPolicyName
                )
            }
            if (policyGroup.underlyingProxy.isNotEmpty()) {
                policyGroup.underlyingProxy = speller.spelling(policyGroup.underlyingProxy)
            }
            if (policyGroup.SSIDPolicy.isNotEmpty()) {
                // Only the SSID map's values are policy names. Its keys are left as written.
                policyGroup.SSIDPolicy = policyGroup.SSIDPolicy.mapValues { (_, value) ->
                    speller.spelling(value)
                }
            }
        }
        for (rule in rules) {
            // Every rule direction is respelled, including an empty one.
            rule.direction = speller.spelling(rule.direction)
        }
    }

    /** The lowercased host and port, followed by the host rows answering for that host,
     * sorted together with the credential include directives when there are any. */
    private fun serverEndpointSignature(server: String, port: Int): String {
        val host = server.trim().lowercase()
        val hostRows = hostRowIndex().rowsAnswering(host)
        val notes = if (credentialIncludeDirectives.isEmpty()) {
            hostRows.joinToString(" | ") { it.toString() }
        } else {
            (hostRows.map { (it.lineNum to it.toString()) } + credentialIncludeDirectives).sortedBy {
                // Rows and directives without a line number sort last. sortedBy is stable, so
                // equal line numbers keep their order.
                it.component1() ?: Int.MAX_VALUE
            }.joinToString(" | ") { it.second }
        }
        // E.g. " Example.COM " with port 443 gives "example.com:443 -> " followed by the notes.
        return "$host:$port -> $notes"
    }

    /** Hides the server part of a configuration line according to the section it sits
     * in; a commented-out line is handled on its content. Anything else passes through
     * untouched. */
    private fun serverInfoHiddenLine(line: String, valueLine: String, sectionName: String?): String {
        val clean = line.trimStart()

        // a url directive is redacted whole, whatever the section
        if (SERVER_URL_DIRECTIVE.containsMatchIn(clean)) return urlsAsTokens(line, valueLine)

        val commented = KLConfigurationRedaction.commentContent(line)
        if (commented != null) {
            val (prefix, content) = commented
            // Parameters come from the value line's comment body when it has one, otherwise from
            // the display line's body.
            val valueContent = KLConfigurationRedaction.commentContent(valueLine)?.second ?: content
            val redacted = if (KLConfigurationRedaction.commentLooksLikeNode(content)) {
                serverInfoHiddenPolicyLine(content, valueContent)
            } else {
                serverInfoHiddenLine(content, valueContent, sectionName)
            }
            // When redacting the comment body changes nothing, the original line is returned, so
            // its exact spacing and comment prefix are kept.
            return if (redacted != content) "$prefix$redacted" else line
        }

        if (KLLine.contentStringOf(line).isBlank()) return line
        return when {
            sectionName == "proxy" -> serverInfoHiddenPolicyLine(line, valueLine)
            sectionName == "wireguard" || sectionName == "tailscale" ||
                sectionName != null && sectionName.startsWith("tailscale") -> serverInfoHiddenValue(line, valueLine)
            sectionName == "proxygroup" -> parameterValuesAsTokens(
                line,
                valueLine,
                GROUP_SERVER_PARAMETER
            )
            sectionName == "proxyprovider" || sectionName == "ruleprovider" -> parameterValuesAsTokens(
                line,
                valueLine,
                PROVIDER_SERVER_PARAMETER
            )
            sectionName == "rule" -> parameterValuesAsTokens(line, valueLine, RULE_SET_URL) { value ->
                value.contains("://")
            }
            sectionName == "script" -> parameterValuesAsTokens(
                line,
                valueLine,
                SCRIPT_PATH_PARAMETER
            ) { value ->
                value.contains("://")
            }
            sectionName == "module" -> urlsAsTokens(line, valueLine)
            sectionName == "general" || sectionName == "dns" -> {
                val content = KLLine.contentStringOf(line)
                val name = content.substringBefore('=').trim().lowercase()
                // A line with no '=' is not a key/value pair and passes through unchanged.
                if (name.contains('=') || !KLLine.contentStringOf(line).contains('=')) line
                else if (isDNSServerKey(name) || name in RESOLVER_LIST_KEYS) {
                    serverInfoHiddenList(line, valueLine)
                } else if (name.endsWith("test-url")) {
                    serverInfoHiddenValue(line, valueLine)
                } else if (sectionName == "dns") {
                    resolverValuesAsTokens(line, valueLine)
                } else line
            }
            sectionName == "host" -> resolverValuesAsTokens(line, valueLine)
            else -> line
        }
    }

    /** Replaces each entry of a `key = a, b, c` list with a token, except entries that
     * name a resolver rather than a server. The line stays unchanged when no entry
     * names a server. */
    private fun serverInfoHiddenList(line: String, valueLine: String): String {
        val content = KLLine.contentStringOf(line)
        val separator = content.indexOf('=')
        if (separator <= 0) return line

        // Entries come from the value line while the key comes from the display line. Empty
        // entries are dropped, so "a, , b" yields two entries.
        val values = KLLine.contentStringOf(valueLine).substringAfter('=', "").split(',')
            .map { it.trim() }.filter { it.isNotEmpty() }
        if (values.isEmpty() || values.all { resolverNamesNoServer(it) }) return line

        val redactedValues = values.map { value ->
            if (resolverNamesNoServer(value)) value else KLServerInfoRedactor.tokenForValue(value)
        }
        // The line is rebuilt with normalised spacing: "key = a, b".
        return "${content.substring(0, separator).trimEnd()} = ${redactedValues.joinToString(", ")}"
    }

    /** A `Name = Type, ...` policy line with its parameters replaced by a token; direct
     * and reject policies pass through untouched. */
    private fun serverInfoHiddenPolicyLine(line: String, valueLine: String): String {
        val equals = line.indexOf('=')
        val valueEquals = valueLine.indexOf('=')
        if (equals <= 0 || valueEquals <= 0) return line

        // The name and protocol are read from the display line, but the parameters being hidden
        // come from the value line.
        val name = line.substring(0, equals).trim()
        if (name.isEmpty()) return line

        val tailParameters = line.substring(equals + 1)
        val commaIndex = tailParameters.indexOf(',')
        val protocol = (if (commaIndex >= 0) tailParameters.substring(0, commaIndex) else tailParameters)
            .trim()
        val protocolKey = protocol.lowercase()
        // The "reject" prefix covers every reject variant.
        if (protocolKey == "direct" || protocolKey.startsWith("reject")) return line

        val valueParameters = valueLine.substring(valueEquals + 1)
        val valueCommaIndex = valueParameters.indexOf(',')
        if (commaIndex >= 0 && valueCommaIndex >= 0) {
            val value = valueParameters.substring(valueCommaIndex + 1).trim()
            if (value.isEmpty()) return line
            // Everything after the first comma becomes one token, e.g. "P = ss, host, 443, …"
            // becomes "P = ss, <token>".
            return "$name = $protocol, ${KLServerInfoRedactor.tokenForValue(value)}"
        }

        // a line without parameters is hidden whole only when it is a URL
        if (!protocol.contains("://")) return line
        // A URL-only policy is tokenised whole, keeping only its name.
        return "$name = ${KLServerInfoRedactor.tokenForValue(valueParameters.trim())}"
    }

    companion object {
        private val SERVER_URL_DIRECTIVE: Regex
        private val GROUP_SERVER_PARAMETER: Regex
        private val PROVIDER_SERVER_PARAMETER: Regex
        private val RULE_SET_URL: Regex
        private val SCRIPT_PATH_PARAMETER: Regex
        private val HOST_SERVER_VALUE: Regex
        private val RESOLVER_LIST_KEYS: Set<String>
        private val AWG_ONLY_KEYS: Set<String>
    }
}
