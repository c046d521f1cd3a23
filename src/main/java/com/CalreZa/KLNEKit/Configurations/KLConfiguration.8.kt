package com.CalreZa.KLNEKit.Configurations

import com.CalreZa.KLNEKit.Configurations.Rules.KLLine
import com.CalreZa.KLNEKit.DNS.KLDoHEndpoint
import com.CalreZa.KLNEKit.Manager.KLLogLevel
import com.CalreZa.KLNEKit.Manager.KLLogManager
import com.CalreZa.KLNEKit.Manager.KLLogSection
import com.CalreZa.KLNEKit.Utils.KLServerInfoRedactor
import com.CalreZa.KLNEKit.Utils.KLUtils
import java.net.URL

public class KLConfiguration {
    private var tailscaleSection: Map<String, String>?
    private var lines: List<String>
    private val moduleArguments: Map<String, String>?
    private val moduleArgumentDefaults: Map<String, String>
    private var errorLines: MutableList<KLLine>

    private var dnsServers: List<String>
    private var dohServices: List<String>
    private var dotServices: List<String>
    private var directDNSServers: List<String>
    private var bypassTUN: List<String>
    private var doqServers: List<String>
    private var doh3Services: List<String>

    /**
     * `section` holds the header text with brackets. `number` is the line number quoted in
     * messages, and `platform` is null for lines without one.
     */
    public class RestoredCredentialLine(
        public val section: String,
        public val line: String,
        public val number: Int,
        public val platform: String? = null,
    )

    private fun moduleArgumentNamesASecretLineUses(): Set<String> {
        val names = LinkedHashSet<String>()
        val sections = KLConfigurationRedaction.SectionTracker()
        for (failure in lines) {
            val platformLine = if (failure.trim().startsWith("#!")) {
                KLConfigurationRedaction.platformOfLine(failure)
            } else {
                null
            }
            val stripped = platformLine?.inner ?: failure
            // A header line only switches the tracked section, for its platform if it has one, and
            // is not scanned for placeholders.
            if (stripped.trim().startsWith("[")) {
                val name = KLConfigurationRedaction.sectionOfHeader(stripped)
                if (name != null) {
                    sections.enter(name, platformLine?.platform)
                    continue
                }
            }
            // `failure` is the full line, platform prefix included, so placeholders are searched
            // there, not in `stripped`.
            if (failure.contains("{{{")) {
                val atPlatform = sections.sectionFor(platformLine?.platform)
                // A placeholder on a line that cannot hold a secret counts only
                // when its resolved text still has something to redact.
                if (!KLConfigurationRedaction.lineCanHoldSecret(atPlatform, failure)) {
                    val resolved = resolveModuleVariables(failure)
                    if (KLLogManager.redactedURLCredentialsInText(resolved) == resolved &&
                        redactedLineForSection(resolved, atPlatform) == resolved
                    ) {
                        continue
                    }
                }
                for (match in MODULE_VARIABLE_PATTERN.findAll(failure)) {
                    // Names are trimmed, and empty ones like `{{{ }}}` are skipped. The set keeps
                    // first-seen order.
                    val name = match.groupValues[1].trim().takeUnless { it.isEmpty() }
                    if (name != null) {
                        names.add(name)
                    }
                }
            }
        }
        return names
    }

    private fun moduleVariableValueForName(name: String): String {
        // A passed argument wins over its default. With neither, the result is the empty string.
        return moduleArguments?.get(name)
            ?: moduleArgumentDefaults.get(name).orEmpty()
    }

    private fun otherPlatformCredentialEndpointChange(
        v: RestoredCredentialLine,
        before: KLConfiguration,
        after: KLConfiguration,
    ): String? {
        // The section is stored with brackets, e.g. "[proxy]" -> "proxy". The comparisons below
        // are case-sensitive.
        val section = v.section.removePrefix("[").removeSuffix("]").trim()
        val platformLine = KLConfigurationRedaction.platformOfLine(v.line)
        val stripped = platformLine?.inner ?: v.line
        // Returns a message only when the endpoint the credential's platform reaches differs
        // between `before` and `after`. Unchanged endpoints and unhandled sections give null.
        return when {
            section == "proxy" -> {
                // If the line fails to parse as a policy on one side, that side's signature is
                // null. Two nulls compare equal, so no message is given.
                val policy = runCatching { KLPolicy(before.resolveModuleVariables(stripped)) }.getOrNull()
                val now = runCatching { KLPolicy(after.resolveModuleVariables(stripped)) }.getOrNull()
                val signature = policy?.let {
                    before.serverEndpointSignature(it.host, it.port)
                }
                val nowSignature = now?.let {
                    after.serverEndpointSignature(it.host, it.port)
                }
                if (signature != nowSignature) {
                    StringBuilder()
                        .append("the server of policy ")
                        .append(policy?.name ?: now?.name)
                        .append(
                            " (${policy?.host ?: now?.host}) now " +
                                "resolves through a different [Host] mapping on "
                        )
                        .append(v.platform)
                        .toString()
                } else {
                    null
                }
            }
            section == "tailscale" || section.startsWith("tailscale ") -> {
                val string = KLLine(stripped).string
                // Only the `auth-key` line of a Tailscale section is checked. The key is the text
                // before the first `=`, compared ignoring case.
                if (!string.substringBefore('=', string).trim().equals("auth-key", true)) {
                    return null
                }
                val signature = if (before.tailscaleSection != null) before.tailscaleControlSignature() else null
                val nowSignature = if (after.tailscaleSection != null) after.tailscaleControlSignature() else null
                // A missing signature before the change counts as changed, even if both sides are
                // null.
                if (signature == null || signature != nowSignature) {
                    "the [Tailscale] control server ${v.platform} reads changed"
                } else {
                    null
                }
            }
            section.startsWith("wireguard ") || section.startsWith("amneziawg ") -> {
                // "wireguard wg0" -> "wg0".
                val interfaceName = section.substringAfter(" ").trim()
                val old = before.wireGuardPeerEndpointSignature(interfaceName)
                val changes = after.wireGuardPeerEndpointSignature(interfaceName)
                when {
                    old == null || old != changes ->
                        "the peer endpoint ${v.platform} reads for " +
                            "[WireGuard ${interfaceName}] changed, or there is none"
                    else -> null
                }
            }
            else -> null
        }?.let { "$it; the credential on line ${v.number} is not sent there: re-enter it" }
    }

    private fun parameterValuesAsTokens(
        text: String,
        parameters: String,
        pattern: Regex,
        shouldTokenize: (String) -> Boolean = { true },
    ): String {
        // Values are paired by position: the nth match in `text` takes the group-2 value of the
        // nth match in `parameters`. When `parameters` has fewer matches, the match's own value is
        // used.
        val occupied = pattern.findAll(parameters)
            .map { it.groupValues[2] }
            .toList()
        var index = 0
        return pattern.replace(text) { whole ->
            val value = occupied.getOrNull(index++) ?: whole.groupValues[2]
            // A blank value, or one `shouldTokenize` rejects, keeps the whole match unchanged.
            // Otherwise group 1 stays and the trimmed value becomes a token.
            if (value.isBlank() || !shouldTokenize(value)) {
                whole.value
            } else {
                whole.groupValues[1] +
                    KLServerInfoRedactor.tokenForValue(value.trim())
            }
        }
    }

    private fun parseDNSPoolValue(value: String, key: String): List<String> {
        val valid = mutableListOf<String>()
        // Valid entries keep their order. Invalid ones are dropped, and the result is empty when
        // none pass.
        for (component in KLUtils.trimmedCommaComponents(value)) {
            val isValid =
                KLUtils.isPlainDNSEntry(component) || KLUtils.isTCPDNSEntry(component) ||
                    KLUtils.isEncryptedDNSEntry(component)
            if (!isValid) {
                val manager = KLLogManager
                val level = KLLogLevel.Notify
                // The message is built and logged only when Notify is within the file log level
                // and logging is not switched off.
                if (level.priority <= manager.fileLogLevel.priority &&
                    manager.logSection != KLLogSection.None.mask
                ) {
                    manager.logFromCaller({ "Ignoring invalid $key entry: $component" }, level)
                }
            } else {
                valid.add(component)
            }
        }
        return valid
    }

    private fun parseExternalAccess(text: String, hasPort: Boolean = false): URL {
        val trimmed = text.trim()
        // With `hasPort`, a `:` before `@` marks `user:pass@host`. Without it, any `@` means the
        // text before it is a password.
        val at = trimmed.indexOf('@')
        val hasUserInfo =
            if (hasPort && at >= 0) {
                val colon = trimmed.indexOf(':')
                colon >= 0 && colon < at
            } else {
                false
            }
        val url = when {
            trimmed.startsWith("http://", ignoreCase = true) ||
                trimmed.startsWith("https://", ignoreCase = true) -> trimmed
            at >= 0 && !hasUserInfo ->
                // The text before `@` is taken as the password.
                "http://username:$trimmed"
            else -> "http://$trimmed"
        }
        return URL(url)
    }

    private fun parseExternalHTTPController(value: String): URL? {
        var text = value.trim()
        val hasAuthority =
            text.startsWith("http://", ignoreCase = true) ||
                text.startsWith("https://", ignoreCase = true)
        val nodeIndex = text.lastIndexOf(':')
        // `*` listens on all interfaces; a bare IPv6 host gets brackets.
        if (!hasAuthority && nodeIndex >= 0) {
            val node = text.substring(0, nodeIndex)
            val port = text.substring(nodeIndex)
            text = when {
                node == "*" -> "0.0.0.0$port"
                node.contains(":") && !node.startsWith("[") -> "[$node]$port"
                else -> text
            }
        }
        // `toURI()` turns text that `URL` accepts but `URI` does not into null, as a parse failure
        // does.
        return runCatching { parseExternalAccess(text).also { it.toURI() } }
            .getOrNull()
    }

    private fun parseModuleArgumentsBody(body: String, into: MutableMap<String, String>) {
        val pairs = mutableListOf<String>()
        val pairBuffer = StringBuilder()
        var inString = false
        // Commas inside double quotes do not split pairs, and empty pairs are dropped. E.g.
        // `a:"x,y",,b` -> a="x,y", b="".
        for (character in body) {
            if (character == '"') {
                inString = !inString
                pairBuffer.append(character)
            } else if (character == ',' && !inString) {
                if (pairBuffer.isNotEmpty()) {
                    pairs.add(pairBuffer.toString())
                    pairBuffer.setLength(0)
                }
            } else {
                pairBuffer.append(character)
            }
        }
        if (pairBuffer.isNotEmpty()) {
            pairs.add(pairBuffer.toString())
        }
        for (pair in pairs) {
            var colon = -1
            run {
                var quoted = false
                pair.forEachIndexed { index, character ->
                    if (character == '"') {
                        quoted = !quoted
                    } else if (character == ':' && !quoted && colon < 0) {
                        colon = index
                    }
                }
            }
            if (colon < 0) {
                val name = pair.trim()
                if (name.isNotEmpty()) {
                    into[name] = ""
                }
                continue
            }
            val name = pair.substring(0, colon).trim()
            var value = pair.substring(colon + 1).trim()
            // One pair of surrounding quotes is removed. A later pair with the same name
            // overwrites an earlier one.
            if (value.length >= 2 && value.first() == '"' && value.last() == '"') {
                value = value.substring(1, value.length - 1)
            }
            if (name.isNotEmpty()) {
                into[name] = value
            }
        }
    }

    private fun platformView(ok: List<String>, creds: String): KLConfiguration {
        // With no credential view, an empty configuration is returned.
        return credentialView(ok, creds) ?: KLConfiguration()
    }

    private fun processBypassTUN(line: KLLine, value: String) {
        // A second line is an error and leaves the first value in place.
        if (bypassTUN.isNotEmpty()) {
            line.setError("Multiple Bypass TUN Configuration")
            errorLines.add(line)
            return
        }

        val cidrs = value.split(",")
        for (cidr in cidrs) {
            // One bad CIDR rejects the whole line, and nothing is stored.
            if (!KLUtils.isIPCIDR(cidr)) {
                line.setError("Illegal Bypass TUN Configuration")
                errorLines.add(line)
                return
            }
        }

        bypassTUN = cidrs
    }

    private fun processDNS(line: KLLine, value: String) {
        // When `consumeAliasSeed` returns true, a repeated line merges into the existing list
        // instead of being an error.
        val replace = consumeAliasSeed("dns-server")
        if (dnsServers.isNotEmpty() && !replace) {
            line.setError("Multiple DNS Configuration")
            errorLines.add(line)
            return
        }

        // Plain and TCP entries stay here; encrypted ones are merged into their own pools.
        val plainServers = mutableListOf<String>()
        val httpsServers = mutableListOf<String>()
        for (component in KLUtils.trimmedCommaComponents(value)) {
            when {
                KLUtils.isPlainDNSEntry(component) || KLUtils.isTCPDNSEntry(component) ->
                    plainServers.add(component)
                KLUtils.isEncryptedDNSEntry(component) ->
                    httpsServers.add(component)
                else -> {
                    val manager = KLLogManager
                    val level = KLLogLevel.Notify
                    if (level.priority <= manager.fileLogLevel.priority &&
                        manager.logSection != KLLogSection.None.mask
                    ) {
                        manager.logFromCaller({ "Ignoring invalid dns-server entry: $component" }, level)
                    }
                }
            }
        }

        // Invalid entries are only logged. The line is an error only when no entry at all is
        // usable.
        if (plainServers.isEmpty() && httpsServers.isEmpty()) {
            line.setError("Illegal DNS Server IP Address")
            errorLines.add(line)
            return
        }

        if (httpsServers.isNotEmpty()) {
            mergeEncryptedDNSEntries(httpsServers, "dns-server")
        }
        // A line with only encrypted entries leaves `dnsServers` as it was.
        if (plainServers.isNotEmpty()) {
            dnsServers =
                if (replace) mergeUnique(dnsServers, plainServers) else plainServers
        }
    }

    private fun processDirectDNSServer(line: KLLine, value: String) {
        if (directDNSServers.isNotEmpty()) {
            line.setError("Multiple direct-dns-server Configuration")
            errorLines.add(line)
            return
        }

        val direct = parseDNSPoolValue(value, "direct-dns-server")
        // A line with no valid entries is ignored without an error. The field stays empty, so a
        // later line can still set it.
        if (direct.isEmpty()) {
            val manager = KLLogManager
            val level = KLLogLevel.Notify
            if (level.priority <= manager.fileLogLevel.priority &&
                manager.logSection != KLLogSection.None.mask
            ) {
                manager.logFromCaller({ "No valid direct-dns-server entry, ignoring the line" }, level)
            }
            return
        }
        directDNSServers = direct
    }

    private fun processDoH(line: KLLine, value: String) {
        val replace = consumeAliasSeed("doh")
        if (dohServices.isNotEmpty() && !replace) {
            line.setError("Multiple DoH Configuration")
            errorLines.add(line)
            return
        }

        val components = KLUtils.trimmedCommaComponents(value)
        for (component in components) {
            // Each entry must be a known service name or a parseable endpoint. One bad entry
            // rejects the whole line.
            if (component !in KLUtils.doHSupportService && KLDoHEndpoint.parse(component) == null) {
                line.setError("Illegal DoH Service")
                errorLines.add(line)
                return
            }
        }
        dohServices = if (replace) mergeUnique(dohServices, components) else components
    }

    private fun processDoH3(line: KLLine, value: String) {
        val replace = consumeAliasSeed("doh3")
        if (doh3Services.isNotEmpty() && !replace) {
            line.setError("Multiple DoH3 Configuration")
            errorLines.add(line)
            return
        }

        val components = KLUtils.trimmedCommaComponents(value)
        for (component in components) {
            val parsed = if (component.startsWith("h3://", ignoreCase = true)) {
                "https://" + component.substring(5)
            } else {
                component
            }
            if (component !in KLUtils.doHSupportService && KLDoHEndpoint.parse(parsed) == null) {
                line.setError("Illegal DoH3 Service")
                errorLines.add(line)
                return
            }
        }
        doh3Services = if (replace) mergeUnique(doh3Services, components) else components
    }

    private fun processDoQ(line: KLLine, value: String) {
        val replace = consumeAliasSeed("doq")
        if (doqServers.isNotEmpty() && !replace) {
            line.setError("Multiple DoQ Configuration")
            errorLines.add(line)
            return
        }

        // DoQ entries are stored without per-entry checks.
        val components = KLUtils.trimmedCommaComponents(value)

        doqServers = if (replace) mergeUnique(doqServers, components) else components
    }

    private fun processDoT(line: KLLine, value: String) {
        val replace = consumeAliasSeed("dot")
        if (dotServices.isNotEmpty() && !replace) {
            line.setError("Multiple DoT Configuration")
            errorLines.add(line)
            return
        }
        // DoT entries are stored without per-entry checks.
        val components = KLUtils.trimmedCommaComponents(value)
        dotServices = if (replace) mergeUnique(dotServices, components) else components
    }

    private fun processEncryptedDNSServer(value: String) {
        val entries = KLUtils.trimmedCommaComponents(value)
        // An empty value is a no-op, not an error, and may repeat.
        if (entries.isEmpty()) return

        mergeEncryptedDNSEntries(entries, "encrypted-dns-server")
    }

    public companion object {
        // Matches a `{{{NAME}}}` module variable; group 1 is the name.
        private val MODULE_VARIABLE_PATTERN = Regex("\\{\\{\\{(.*?)\\}\\}\\}")
    }
}
