package com.CalreZa.KLNEKit.Configurations

import com.CalreZa.KLNEKit.Configurations.Rules.KLLine
import com.CalreZa.KLNEKit.Configurations.Rules.KLPolicyGroup
import com.CalreZa.KLNEKit.Configurations.Rules.KLRule
import com.CalreZa.KLNEKit.Configurations.Rules.KLRuleProvider
import com.CalreZa.KLNEKit.Manager.KLLogLevel
import com.CalreZa.KLNEKit.Manager.KLLogManager
import com.CalreZa.KLNEKit.Manager.KLLogSection
import java.net.URL
import java.util.Locale

class KLConfiguration {
    private var errorLines: MutableList<KLLine> = mutableListOf()
    private lateinit var rules: List<KLRule>
    private val moduleArguments: Map<String, String>
    private lateinit var policyGroups: List<KLPolicyGroup>
    private lateinit var ruleProviders: List<KLRuleProvider>
    private var currentInlineRuleset: KLRuleProvider? = null
    private var currentInlineRulesetLineNum: Int = 0
    private var currentInlineRulesetLines: MutableList<String>? = null
    private var currentWireGuardSectionName: String? = null
    private val wireGuardSectionsWithPeer: MutableSet<String?> = mutableSetOf()
    private lateinit var wireGuardSections: Map<String, Map<String, String>>
    private val aliasSeededDNSKeys: MutableSet<String> = mutableSetOf()

    class RestoredCredentialLine(
        val section: String,
        val line: String,
        val number: Int,
        val platform: String? = null
    )

    private var credentialIncludeDirectives: List<Pair<Int, String>>? =
        null

    /**
     * Only the first peer of a section is applied. Any value already in directive wins over the
     * peer's fields, because every write uses putIfAbsent.
     */
    private fun applySurgeWireGuardPeerValue(value: String, directive: MutableMap<String, String>, line: KLLine) {
        val sectionName = currentWireGuardSectionName
        for (raw in splitTopLevel(value, ',')) {
            var item = raw.trim()
            if (item.isEmpty()) continue
            // Later peers in the same section are dropped. They leave an advisory notice on a copy
            // of the line, so the original line is not marked as an error.
            if (wireGuardSectionsWithPeer.contains(sectionName)) {
                val msg = "WireGuard section $sectionName has more than one peer; only the first is used"
                val manager = KLLogManager
                val level = KLLogLevel.Notify
                if (level.priority <= manager.fileLogLevel.priority &&
                    manager.logSection != KLLogSection.None.mask
                ) {
                    manager.logFromCaller({ msg }, level)
                }
                val notice = KLLine(line.lineNum, line.oriString, line.noComment)
                notice.error = msg
                notice.errorIsAdvisory = true
                errorLines.add(notice)
                return
            }
            // An item may be wrapped in parentheses, as in "(public-key=..., endpoint=...)". The
            // length check keeps a lone "(" from being cut.
            if (item.startsWith("(") && item.endsWith(")") && item.length >= 2) {
                item = item.substring(1, item.length - 1)
            }
            // Fields without "=" or with an empty key are skipped silently. Keys are lowercased
            // and one pair of surrounding double quotes is removed from values.
            val fields = splitTopLevel(item, ',')
                .mapNotNull { field ->
                    val trimmed = field.trim()
                    if (trimmed.isEmpty()) {
                        return@mapNotNull null
                    }
                    val parts = trimmed.split("=", limit = 2)
                    if (parts.size != 2) {
                        return@mapNotNull null
                    }
                    val key = parts[0].trim().lowercase(Locale.ROOT)
                    var fieldValue = parts[1].trim()
                    if (fieldValue.length >= 2 && fieldValue.startsWith("\"") && fieldValue.endsWith("\"")) {
                        fieldValue = fieldValue.substring(1, fieldValue.length - 1)
                    }
                    if (key.isEmpty()) {
                        return@mapNotNull null
                    }
                    key to fieldValue
                }
            // A peer that yields no usable field is an error and does not count as the section's
            // peer.
            if (fields.isEmpty()) {
                val msg = "WireGuard section $sectionName peer is malformed"
                logConfigurationError(msg)
                line.error = msg
                errorLines.add(line)
                return
            }
            // The section is marked as having a peer before its fields are checked, so a bad
            // endpoint still blocks later peers.
            wireGuardSectionsWithPeer.add(sectionName)
            for ((key, fieldValue) in fields) {
                when (key) {
                    "endpoint" -> {
                        // The split is at the last colon, so IPv6 must be bracketed.
                        // "[2001:db8::1]:51820" gives server "2001:db8::1" and port "51820". The
                        // unbracketed "2001:db8::1:51820" is rejected.
                        val split = fieldValue.lastIndexOf(':')
                        val host = if (split < 0) "" else fieldValue.substring(0, split)
                        val port = if (split < 0) "" else fieldValue.substring(split + 1)
                        val hostIsBracketed =
                            host.startsWith("[") && host.endsWith("]") && host.length >= 2
                        val normalizedHost =
                            if (hostIsBracketed) {
                                host.substring(1, host.length - 1)
                            } else {
                                host
                            }
                        // A missing or non-numeric port becomes 0 and fails the 1..65535 check.
                        val portNumber = port.toIntOrNull() ?: 0
                        if (normalizedHost.isEmpty() || portNumber <= 0 || portNumber > 65535
                            || (!hostIsBracketed && normalizedHost.contains(':'))
                            || normalizedHost.contains(']')
                        ) {
                            val msg = "WireGuard section $sectionName peer endpoint must be host:port"
                            logConfigurationError(msg)
                            line.error = msg
                            errorLines.add(line)
                            // A bad endpoint only skips this field. The other fields of the peer
                            // are still applied.
                            continue
                        }
                        directive.putIfAbsent("server", normalizedHost)
                        // The port is stored as written, not re-formatted from portNumber.
                        directive.putIfAbsent("port", port)
                    }
                    "public-key" ->
                        directive.putIfAbsent("peer-public-key", fieldValue)
                    "preshared-key" ->
                        directive.putIfAbsent("preshared-key", fieldValue)
                    "client-id" -> {
                        // A client-id of the form a/b/c carries the three reserved bytes
                        val octets = fieldValue.split("/").map { it.trim() }
                        // Each octet must be 0..255 in plain decimal. The toString comparison
                        // rejects "01" and "+1". "1/2/3" becomes reserved "1,2,3".
                        val isReserved =
                            octets.size == 3 && octets.all { octet ->
                                octet.toIntOrNull()
                                    ?.let { number -> number in 0..255 && number.toString() == octet }
                                    ?: false
                            }
                        if (isReserved) {
                            directive.putIfAbsent("reserved", octets.joinToString(","))
                        } else {
                            val manager = KLLogManager
                            val level = KLLogLevel.Notify
                            if (level.priority <= manager.fileLogLevel.priority &&
                                manager.logSection != KLLogSection.None.mask
                            ) {
                                manager.logFromCaller(
                                    { "WireGuard section $sectionName peer client-id is not reserved bytes" },
                                    level
                                )
                            }
                        }
                    }
                    "keepalive" ->
                        directive.putIfAbsent("keepalive", fieldValue)
                    else ->
                        directive.putIfAbsent(key, fieldValue)
                }
            }
        }
    }

    private fun beginInlineRulesetSection(rawSectionName: String, line: KLLine) {
        // State is cleared first, so a rejected header cannot leave the previous ruleset
        // collecting this section's lines.
        currentInlineRuleset = null
        currentInlineRulesetLines = null
        currentInlineRulesetLineNum = line.lineNum

        val ruleProvider = KLRuleProvider.inlineSection(rawSectionName, emptyList(), line.lineNum)
        if (ruleProvider == null) {
            line.error = "Build inline rule set error: empty name"
            errorLines.add(line)
            return
        }

        // Provider names are compared with spaces removed, so "My Set" and "MySet" collide.
        if (ruleProviders.any { it.name.replace(" ", "") == ruleProvider.name.replace(" ", "") }) {
            line.error = "Duplicate rule provider error"
            errorLines.add(line)
            return
        }

        currentInlineRuleset = ruleProvider
        currentInlineRulesetLines = mutableListOf()
        // The list is replaced rather than mutated.
        ruleProviders = ruleProviders + ruleProvider
    }

    private fun canonicalConfigurationString(exportMode: KLConfigurationExportMode): String {
        val builder = StringBuilder()
        appendCanonicalConfiguration(exportMode, builder)
        return builder.toString()
    }

    private fun canonicalSourceKey(section: String, key: String): String {
        val sectionKey = section

        // Aliases map to one canonical key. Apart from this one replica key, only [General] keys
        // are renamed.
        if (sectionKey == "replica" && key == "hide-crash-reporter-request") {
            return "hide-crashlytics-request"
        }

        if (sectionKey != "general") {
            return key
        }

        return when (key) {
            "http-listen" -> "port"
            "socks5-listen" -> "socks-port"
            "http-api-web-dashboard" -> "external-http-ui"
            "http-api-ui" -> "external-http-ui"
            "http-api-cors" -> "external-http-cors"
            "http-api-secret" -> "external-http-secret"
            "doh-service", "doh-server" -> "doh"
            else -> key
        }
    }

    private fun canonicalizeRejectFamilyReferences() {
        for (rule in rules) {
            // Null means the direction is not in the reject family and is left unchanged. Rules
            // are updated in place.
            val canonical = KLRule.canonicalRejectDirection(rule.direction)
            if (canonical != null) {
                rule.direction = canonical
            }
        }

        for (policyGroup in policyGroups) {
            policyGroup.policyNames =
                policyGroup.policyNames.map { direction ->
                    KLRule.canonicalRejectDirection(direction) ?: direction
                }
            policyGroup.defaultPolicyName = KLRule.canonicalRejectDirection(policyGroup.defaultPolicyName) ?: policyGroup.defaultPolicyName
        }
    }

    private fun consumeAliasSeed(key: String): Boolean {
        // This is a one-shot check: it returns true only the first time for a seeded key.
        return aliasSeededDNSKeys.remove(key)
    }

    private fun credentialEndpointChange(
        line: RestoredCredentialLine,
        reference: KLConfiguration
    ): String? {
        // The result is null when the endpoint the credential goes to is the same in both
        // configurations, or when the line is not one this checks.
        val sectionKey =
            line.section.removePrefix("[").removeSuffix("]").trim()
        val change =
            when {
                sectionKey == "proxy" -> {
                    // A proxy line that does not parse, or has no host, is not checked.
                    val policy = runCatching { KLPolicy(line.line) }.getOrNull()
                    if (policy == null || policy.host.isBlank()) {
                        return null
                    }
                    if (
                        serverEndpointSignature(policy.host, policy.port) ==
                        reference.serverEndpointSignature(policy.host, policy.port)
                    ) {
                        null
                    } else {
                        "the server of policy ${policy.name} (${policy.host}) now resolves through a different [Host] mapping"
                    }
                }
                sectionKey.startsWith("wireguard ") || sectionKey.startsWith("amneziawg ") -> {
                    val sectionName = sectionKey.substringAfter(' ').trim()
                    val current = wireGuardEndpointSignature(sectionName)
                    val incoming = reference.wireGuardEndpointSignature(sectionName)
                    // The message uses the section name as spelled in this configuration, matched
                    // case-insensitively.
                    val canonical = wireGuardSections.keys.firstOrNull { candidate ->
                        candidate.trim().equals(sectionName, ignoreCase = true)
                    } ?: sectionName
                    if (current == incoming) {
                        null
                    } else {
                        "the peer endpoint of [WireGuard $canonical] changed"
                    }
                }
                sectionKey == "tailscale" || sectionKey.startsWith("tailscale ") -> {
                    val key = line.line.substringBefore('=').trim()
                    // In Tailscale sections only the auth-key line is tied to the control server.
                    if (!key.equals("auth-key", ignoreCase = true)) {
                        return null
                    }
                    if (tailscaleControlSignature() ==
                        reference.tailscaleControlSignature()
                    ) {
                        null
                    } else {
                        "the [Tailscale] control server changed"
                    }
                }
                else -> null
            }
        return change?.let {
            "$it; the credential on line ${line.number} is not sent there: re-enter it"
        }
    }

    private fun credentialURLEndpointChange(
        line: RestoredCredentialLine,
        reference: KLConfiguration,
        combined: KLConfiguration
    ): String? {
        val variant = KLConfigurationRedaction.platformOfLine(line.line)
        // The platform prefix is removed before module variables are resolved.
        val payload = variant?.inner ?: line.line
        val current = reference.resolveModuleVariables(payload)
        val sectionKey =
            line.section.removePrefix("[").removeSuffix("]")
                .replace(" ", "")
                .lowercase(Locale.ROOT)
        // Outside header rewrites and scripts, a URL without credentials needs no check
        val passthrough =
            sectionKey != "headerrewrite" &&
            sectionKey != "script" &&
            KLLogManager.redactedURLCredentialsInText(current) == current
        if (
            passthrough ||
            reference.urlEndpointsSignature(current) ==
            combined.urlEndpointsSignature(combined.resolveModuleVariables(payload))
        ) {
            return null
        }
        return "a server a URL on line ${line.number} names now resolves through a different [Host] mapping; the credential on line ${line.number} is not sent there: re-enter it"
    }

    private fun credentialView(
        restoredLines: List<String>,
        variant: String?
    ): KLConfiguration? {
        val buffered = mutableListOf<String>()
        val reissuedIncludes = mutableListOf<Pair<Int, String>>()
        // This stays true only until the first section header. After that, include lines are no
        // longer treated as includes.
        var allAvailable = true
        var grouped = false
        for (rawLine in restoredLines) {
            val line = rawLine.removeSuffix("\r")
            val prefixed = KLConfigurationRedaction.platformOfLine(line)
            // Lines prefixed for another platform are left out of this view.
            if (prefixed != null && prefixed.platform != variant) {
                continue
            }
            val stripped = prefixed?.inner ?: line
            val includePath = includePathOfLine(line, allAvailable)
            if (includePath != null) {
                // The include is kept as a comment so line positions stay stable. buffered.size
                // after the add is the 1-based line of that comment.
                buffered.add("# ${line.trim()}")
                reissuedIncludes.add(buffered.size to "include ${line.trim()}")
                continue
            }
            val isHeader = line.trimStart().startsWith("[")
            allAvailable = allAvailable && !isHeader
            // Module argument directives are always kept so that variables resolve in the view.
            if (KLConfigurationRedaction.ARGUMENTS_DIRECTIVE.matches(stripped)) {
                buffered.add(stripped)
                continue
            }
            val section =
                if (stripped.trimStart().startsWith("[")) {
                    KLConfigurationRedaction.sectionOfHeader(stripped)
                } else {
                    null
                }
            if (section != null) {
                // Only [Host], [DNS], Tailscale and peer sections are kept, because those decide
                // where credentials are sent.
                grouped =
                    section == "host" ||
                    section == "dns" ||
                    section == "tailscale" ||
                    KLConfigurationRedaction.sectionIsPeer(section)
                if (grouped) {
                    buffered.add(stripped)
                }
            } else if (grouped) {
                buffered.add(stripped)
            }
        }
        // An empty view gives an empty configuration. Content that fails to parse gives null.
        if (buffered.any { it.isNotBlank() }) {
            return runCatching {
                KLConfiguration(content = buffered.joinToString("\n"), moduleArguments = moduleArguments)
            }.getOrNull()?.also { it.credentialIncludeDirectives = reissuedIncludes }
        }
        return KLConfiguration()
    }

    private fun externalAccessString(url: URL): String {
        val userInfo = url.userInfo?.takeUnless { it.isBlank() }
        val secret = userInfo?.substringAfter(":", userInfo)
        var host = url.host!!
        // A bare IPv6 host is bracketed so the appended port stays unambiguous.
        if (host.contains(":") && !host.startsWith("[")) {
            host = "[$host]"
        }
        // URL.port is -1 when absent, and then no port is appended.
        val port = url.port.takeIf { it > 0 }?.let { ":$it" } ?: ""
        if (secret != null && secret.isNotBlank()) {
            return "$secret@$host$port"
        }
        return host + port
    }

    private fun externalHTTPControllerString(url: URL): String {
        var host = url.host!!
        if (host.contains(":") && !host.startsWith("[")) {
            host = "[$host]"
        }
        val port = url.port.takeIf { it > 0 }?.let { ":$it" } ?: ""
        return host + port
    }

    companion object {
        private fun keyOfRedactedLine(
            platform: String?,
            sectionKey: String,
            line: String
        ): String = "${platform ?: ""}\n$sectionKey\n${line.trim()}"

        private fun headerOfRedactedLine(value: String): Pair<String?, String>? {
            val variant = KLConfigurationRedaction.platformOfLine(value)
            val content = variant?.inner ?: value
            val trimmed = KLLine(content).string.trim()
            // A header result is the platform (or null) and the lowercased header content. Any
            // line that is not a recognised bracketed header returns null.
            return if (
                trimmed.length >= 2 &&
                trimmed.startsWith("[") &&
                trimmed.endsWith("]") &&
                KLConfigurationRedaction.sectionOfHeader(content) !=
                    null
            ) {
                variant?.platform to
                    KLLine.contentStringOf(content).trim().lowercase(Locale.ROOT)
            } else {
                null
            }
        }
    }
}
