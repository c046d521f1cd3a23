package com.CalreZa.KLNEKit.Configurations

import com.CalreZa.KLNEKit.Configurations.Rules.KLHeaderRewrite
import com.CalreZa.KLNEKit.Configurations.Rules.KLHost
import com.CalreZa.KLNEKit.Configurations.Rules.KLHostType
import com.CalreZa.KLNEKit.Configurations.Rules.KLLine
import com.CalreZa.KLNEKit.Manager.KLLogLevel
import com.CalreZa.KLNEKit.Manager.KLLogManager
import com.CalreZa.KLNEKit.Manager.KLLogSection
import com.CalreZa.KLNEKit.Utils.KLServerInfoRedactor
import com.CalreZa.KLNEKit.Utils.KLUtils
import java.util.Locale

class KLConfiguration {

    var httpPort: Int = 0
    var socksPort: Int = 0
    var httpInterface: String? = null
    var socksInterface: String? = null
    var allowWifiAccess: Boolean = false

    /**
     * lateinit. It must be assigned before processProxyDNSServer reads it, or the read throws.
     */
    lateinit var proxyDNSServers: List<String>
        private set
    var tunIncludedRoutes: List<String> = mutableListOf<String>()
        private set(t) {
            field = t
        }

    lateinit var tunExcludedRoutes: List<String>
        private set

    lateinit var errorLines: MutableList<KLLine>
        private set

    /**
     * Accepts "host:port", "[v6]:port", a bare port or a bare host. Any interface text up to the
     * last '@' is dropped with a notice.
     */
    private fun processListenAlias(line: KLLine, value: String, isHTTP: Boolean) {
        var address = value.trim()
        val atIndex = address.lastIndexOf('@')
        if (atIndex >= 0) {
            address = address.substring(atIndex + 1)
            val manager = KLLogManager
            val level = KLLogLevel.Notify
            // The message lambda is built only when Notify passes the file log level and some
            // section is enabled.
            if (level.priority <= manager.fileLogLevel.priority && manager.logSection != KLLogSection.None.mask) {
                manager.logFromCaller({
                    "${if (isHTTP) "http-listen" else "socks5-listen"}: interface before '@' is ignored"
                }, level)
            }
        }
        val host: String?
        val port: String?
        if (address.startsWith("[")) {
            val closeIndex = address.indexOf(']')
            if (closeIndex >= 0) {
                host = address.substring(1, closeIndex)
                val rest = address.substring(closeIndex + 1)
                // After a closing bracket, text that does not start with ':' is ignored and the
                // default port applies.
                port = if (rest.startsWith(":")) rest.substring(1) else null
            } else {
                host = address.trim('[', ']')
                port = null
            }
        } else {
            val colonIndex = address.lastIndexOf(':')
            // Splits only when the address holds exactly one colon. A bare IPv6 address such as
            // "::1" falls through to the last branch as a host with the default port.
            if (colonIndex >= 0 && address.indexOf(':') == colonIndex) {
                host = address.substring(0, colonIndex)
                port = address.substring(colonIndex + 1)
            } else if (colonIndex < 0 && address.isNotEmpty() && address.all { it.isDigit() }) {
                // A bare number is a port only
                host = null
                port = address
            } else {
                host = address
                port = null
            }
        }
        // An empty or missing port falls back to 6152 for HTTP and 6153 for SOCKS. A non-numeric
        // port gives null and is reported as illegal.
        val portNumber: Int? = if (!port.isNullOrEmpty()) {
            port.toIntOrNull()
        } else {
            if (isHTTP) 6152 else 6153
        }
        if (portNumber != null && portNumber > 0 && portNumber <= 65535) {
            if (isHTTP) {
                httpPort = portNumber
            } else {
                socksPort = portNumber
            }
            // Wildcard hosts only enable Wi-Fi access and leave the interface unchanged. Loopback
            // hosts leave it unset as well.
            if (host == "0.0.0.0" || host == "::" || host == "*") {
                allowWifiAccess = true
                return
            }
            if (!host.isNullOrEmpty() && host != "127.0.0.1" && host != "::1" && host != "localhost") {
                if (isHTTP) {
                    httpInterface = host
                    return
                }
                socksInterface = host
            }
            return
        }
        logConfigurationError("Illegal listen address")
        line.error = "Illegal listen address"
        errorLines.add(line)
    }

    private fun processProxyDNSServer(line: KLLine, value: String) {
        // Only the first line that yields servers is kept. A later non-empty line is an error.
        if (proxyDNSServers.isNotEmpty()) {
            line.error = "Multiple proxy-dns-server Configuration"
            errorLines.add(line)
            return
        }
        val servers = parseDNSPoolValue(value, "proxy-dns-server")
        // An empty result leaves the list untouched, so a later line may still set it.
        if (servers.isEmpty()) {
            val manager = KLLogManager
            val level = KLLogLevel.Notify
            if (level.priority <= manager.fileLogLevel.priority && manager.logSection != KLLogSection.None.mask) {
                manager.logFromCaller({ "proxy-dns-server has no usable server" }, level)
            }
            return
        }
        proxyDNSServers = servers
    }

    private fun processTUNExcludeRoutes(line: KLLine, value: String) {
        if (tunExcludedRoutes.isNotEmpty()) {
            line.error = "Multiple TUN Excluded Routes Configuration"
            errorLines.add(line)
            return
        }
        // Pieces are not trimmed. Every piece must pass isIPCIDR as written, and one bad piece
        // rejects the whole line and keeps the previous list.
        val routes = value.split(",")
        for (route in routes) {
            if (!KLUtils.isIPCIDR(route)) {
                line.error = "Illegal TUN Excluded Routes Configuration"
                errorLines.add(line)
                return
            }
        }
        tunExcludedRoutes = routes
    }

    private fun processTUNIncludeRoutes(line: KLLine, value: String) {
        if (tunIncludedRoutes.isNotEmpty()) {
            line.error = "Multiple TUN Included Routes Configuration"
            errorLines.add(line)
            return
        }
        val routes = value.split(",")
        for (route in routes) {
            if (!KLUtils.isIPCIDR(route)) {
                line.error = "Illegal TUN Included Routes Configuration"
                errorLines.add(line)
                return
            }
        }
        tunIncludedRoutes = routes
    }

    // Copies the raw line until as many non-space characters as the parsed content holds have been taken
    private fun rawLineWithoutComment(raw: String): String {
        val contentLength = KLLine(raw).string.length
        if (contentLength == 0) {
            return ""
        }
        val builder = StringBuilder()
        var taken = 0
        for (ch in raw) {
            // Spaces are copied but not counted, so copying stops at the first non-space character
            // beyond the parsed content's length.
            if (ch != ' ') {
                if (taken >= contentLength) {
                    break
                }
                taken++
            }
            builder.append(ch)
        }
        return builder.toString().trim()
    }

    private fun redactedKeyValueLine(raw: String, secretKeys: Set<String>): String {
        val line = KLLine(raw)
        val content = line.string
        val equalsIndex = content.indexOf("=")
        if (equalsIndex >= 0) {
            val key = content.substring(0, equalsIndex)
            // The key is lowercased with Locale.ROOT, so secretKeys must be given in lower case.
            if (secretKeys.contains(key.lowercase(Locale.ROOT))) {
                val name = raw.substringBefore("=").trim()
                // The comment is kept, but any secret taken from the line's value is redacted
                // inside it too.
                val suffix = line.comment?.takeUnless { it.isBlank() }?.let { comment ->
                    " // " + KLLogManager.textRedactingValues(
                        comment,
                        KLConfigurationRedaction.secretsOfValue(KLConfigurationRedaction.rawValueOfLine(raw))
                    )
                } ?: ""
                return "$name = <redacted>$suffix"
            }
        }
        return raw
    }

    private fun redactedLineForSection(raw: String, section: String?): String {
        val redaction = KLConfigurationRedaction
        val platformLine = redaction.platformOfLine(raw)
        if (platformLine != null) {
            // A platform-prefixed line is rebuilt only when its inner part changed. Otherwise the
            // raw line is returned.
            val inner = redactedLineForSection(platformLine.inner, section)
            if (inner != platformLine.inner) {
                return platformLine.directive + inner
            }
        } else {
            val lowerSection = section?.lowercase(Locale.ROOT)
            val commented = redaction.commentContent(raw)
            if (commented != null) {
                val prefix = commented.first
                val body = commented.second
                // Parsed as `(a && b) || c`. A commented line is redacted in any section other
                // than proxy or an unparsed one, and in every section whenever the commented body
                // holds '='.
                if (lowerSection != "proxy" && !redaction.sectionIsUnparsed(lowerSection) || body.contains('=')) {
                    val redactedBody = redactedLineForSection(body, section)
                    if (redactedBody != body) {
                        return prefix + redactedBody
                    }
                }
            } else {
                if (lowerSection == "proxy") {
                    return redactedPolicyLineForRawLine(raw)
                }
                if (redaction.sectionIsUnparsed(lowerSection)) {
                    return redaction.redactedUnparsedLine(raw)
                }
                if (lowerSection == "general") {
                    return redactedKeyValueLine(raw, redaction.GENERAL_SECRET_KEYS)
                }
                if (lowerSection == "mitm") {
                    return redactedKeyValueLine(raw, setOf("ca-p12", "ca-passphrase"))
                }
                if (lowerSection == "maplocal" || lowerSection == "bodyrewrite") {
                    return KLLogManager.redactedText(raw)
                }
                if (lowerSection != "script") {
                    var result = raw
                    if (lowerSection == "headerrewrite") {
                        val rewrite = runCatching { KLHeaderRewrite(raw) }.getOrNull()
                        val redacted = rewrite?.toConfigurationString(true) ?: ""
                        // A parse failure, an empty result or an unchanged result keeps the raw
                        // line.
                        if (redacted.isNotEmpty() && redacted != rewrite?.toString()) {
                            result = redacted
                        }
                    } else {
                        if (lowerSection != null && lowerSection.startsWith("tailscale")) {
                            return redactedKeyValueLine(raw, setOf("auth-key"))
                        }
                        if (lowerSection != null && lowerSection.startsWith("wireguard") ||
                            lowerSection != null && lowerSection.startsWith("amneziawg")
                        ) {
                            // Key-value secrets are tried first. Only when none match is the line
                            // treated as a peer group line.
                            val redacted = redactedKeyValueLine(raw, setOf("private-key", "preshared-key"))
                            if (redacted != raw) {
                                return redacted
                            }
                            return redaction.redactedPeerGroupLine(raw)
                        }
                    }
                    return result
                }
                val content = KLLine.contentStringOf(raw)
                val equalsIndex = content.indexOf('=')
                if (equalsIndex >= 0) {
                    val redactedValues = ArrayList<String>()
                    val valueStart = equalsIndex + 1
                    val parameters = SCRIPT_PARAMETER_PATTERN.replace(content.substring(valueStart)) { match ->
                        val key = match.groupValues[2]
                        val value = match.groupValues[3].trim()
                        // Only "argument" and credential-named keys are redacted. Empty values and
                        // values already "<redacted>" are left as matched.
                        if (value.isEmpty() || value == "<redacted>" ||
                            !key.equals("argument", ignoreCase = true) && !KLLogManager.optionKeyNamesCredential(key)
                        ) {
                            match.value
                        } else {
                            redactedValues.add(value)
                            match.groupValues[1] + "<redacted>"
                        }
                    }
                    if (redactedValues.isNotEmpty()) {
                        val comment = KLLine(raw).comment?.takeIf { it.isNotEmpty() }
                        val suffix = if (comment != null) {
                            " // " + KLLogManager.textRedactingValues(
                                comment,
                                redactedValues.flatMap { KLConfigurationRedaction.secretsOfValue(it.trim('"')) }
                            )
                        } else {
                            ""
                        }
                        // The line is rebuilt from parsed content only when something was
                        // redacted. Otherwise the raw line is returned below.
                        return (content.substring(0, valueStart) + parameters).trimEnd() + suffix
                    }
                }
            }
        }
        return raw
    }

    private fun redactedNonContentLine(
        raw: String,
        tracker: KLConfigurationRedaction.SectionTracker,
        moduleArgumentKeys: Set<String>
    ): String {
        // Module argument redaction takes precedence over section-based redaction.
        if (moduleArgumentKeys.isNotEmpty()) {
            val redacted = KLConfigurationRedaction.redactedModuleArgumentsLine(raw, moduleArgumentKeys)
            if (redacted != null) {
                return redacted
            }
        }
        val redaction = KLConfigurationRedaction
        val platformLine = redaction.platformOfLine(raw)
        if (platformLine == null) {
            if (redaction.commentContent(raw) == null) {
                return raw
            }
            return redactedLineForSection(raw, tracker.sectionFor(null))
        }
        val section = redaction.sectionOfHeader(platformLine.inner)
        // Section headers update the tracker and are never altered themselves.
        if (section != null) {
            tracker.enter(section, platformLine.platform)
            return raw
        }
        return redactedLineForSection(raw, tracker.sectionFor(platformLine.platform))
    }

    private fun redactedPolicyLineForRawLine(raw: String): String {
        val resolved = resolveModuleVariables(raw)
        if (KLLine(resolved).string.isEmpty()) {
            return raw
        }
        // Values of module variables must not show up in the redacted output
        val variableValues = MODULE_VARIABLE_PATTERN.findAll(raw)
            .map { moduleVariableValueForName(it.groupValues[1]) }
            .filter { it.isNotEmpty() }
            .toList()
        // The raw line is tried before the variable-resolved one. A candidate whose redacted form
        // still contains a module variable's value is skipped, so the next candidate or the
        // fallback below is used.
        val candidates = if (resolved == raw) listOf(resolved) else listOf(raw, resolved)
        for (candidate in candidates) {
            val policy = runCatching { KLPolicy(candidate) }.getOrNull() ?: continue
            val redacted = policy.toConfigurationString(true)
            // When redaction changes nothing the raw line has nothing to hide and is returned as
            // is.
            if (redacted.isEmpty() || redacted == policy.toString()) {
                return raw
            }
            if (variableValues.any { redacted.contains(it) }) {
                continue
            }
            return redacted
        }
        val content = KLLine.contentStringOf(raw)
        val equalsIndex = content.indexOf('=')
        val name = if (equalsIndex < 0) "" else content.substring(0, equalsIndex)
        // Without a usable name, or with a name that looks like a URL, the whole line is replaced.
        if (name.isEmpty() || name.contains("://")) {
            return "<redacted>"
        }
        val typeToken = content.substring(equalsIndex + 1).split(",").first().trim()
        if (!kLPolicyTypeTokenIsKnown(typeToken)) {
            if (typeToken.isEmpty()) {
                return "$name = <redacted>"
            }
            // An unknown type token is kept only when it is a bare word from the unimplemented
            // protocol list. Otherwise only "name = <redacted>" is emitted.
            if (!KL_UNIMPLEMENTED_PROTOCOL_TOKENS.contains(typeToken.lowercase(Locale.ROOT)) ||
                !kLPolicyTypeTokenIsBareWord(typeToken)
            ) {
                return "$name = <redacted>"
            }
        }
        return "$name = $typeToken, <redacted>"
    }

    private fun redactedTailscaleValue(value: String, key: String, mode: KLConfigurationExportMode): String {
        // Only auth-key is redacted, compared case-insensitively, and only when the export mode
        // asks for redaction.
        if (shouldRedact(mode) && key.equals("auth-key", ignoreCase = true)) {
            return "<redacted>"
        }
        return value
    }

    private fun redactingFreeTextSections(text: String): String {
        val lines = text.split("\n")
        var inFreeTextSection = false
        var redactedLines: MutableList<String>? = null
        for (index in lines.indices) {
            val line = lines[index]
            // A line starting with "[" that is not a recognised header counts as content of the
            // current section.
            val section = if (line.trim().startsWith("[")) KLConfigurationRedaction.sectionOfHeader(line) else null
            if (section != null) {
                inFreeTextSection = section == "maplocal" || section == "bodyrewrite"
            } else if (inFreeTextSection && line.isNotEmpty()) {
                val redacted = KLLogManager.redactedText(line)
                if (redacted != line) {
                    // The lines are copied only on the first change. Unchanged text is returned as
                    // the same string.
                    if (redactedLines == null) {
                        redactedLines = lines.toMutableList()
                    }
                    redactedLines[index] = redacted
                }
            }
        }
        return redactedLines?.joinToString("\n") ?: text
    }

    // Follows host aliases from the server names and registers every address they lead to
    private fun registerHostAddressesOfServers(servers: Collection<String>, hosts: List<KLHost>) {
        if (hosts.isEmpty()) {
            return
        }
        val index = KLHostRowIndex(hosts)
        val pending = ArrayDeque<String>()
        for (server in servers) {
            // Server names that are already IP addresses need no lookup.
            val name = server.trim().lowercase(Locale.ROOT).takeIf { it.isNotEmpty() && !KLUtils.isIP(it) }
            if (name != null) {
                pending.addLast(name)
            }
        }
        val visited = HashSet<String>()
        // Keeps first-seen order and drops duplicates before the single registration call.
        val addresses = LinkedHashSet<String>()
        while (pending.isNotEmpty()) {
            // removeLast makes this a stack, so aliases are followed depth first. The visited set
            // stops alias cycles from looping.
            val name = pending.removeLast()
            if (visited.add(name)) {
                for (host in index.rowsAnswering(name)) {
                    when (host.type) {
                        KLHostType.Alias -> {
                            val target = host.function.trim().lowercase(Locale.ROOT)
                            if (target.isEmpty()) {
                                continue
                            }
                            // Alias targets that look like domains or IPs are registered
                            // themselves, besides the addresses they resolve to.
                            if (target.contains('.') || KLUtils.isIP(target)) {
                                KLServerInfoRedactor.registerHost(target)
                            }
                            if (!visited.contains(target)) {
                                pending.addLast(target)
                            }
                        }
                        KLHostType.Normal -> {
                            // A row without an address list uses its function value. Only values
                            // that are IPs are collected.
                            val hostAddresses = if (host.addresses.isEmpty()) listOf(host.function) else host.addresses
                            for (address in hostAddresses) {
                                if (KLUtils.isIP(address)) {
                                    addresses.add(address)
                                }
                            }
                        }
                        else -> {}
                    }
                }
            }
        }
        KLServerInfoRedactor.registerHosts(addresses)
    }

    companion object {
        /**
         * Group 1 is the leading comma, the key and "=", group 2 the key and group 3 the value. A
         * quoted value may hold commas and escaped quotes, so in `a=1,argument="x,y"` the second
         * match is `,argument=` plus `"x,y"`. The possessive `*+` stops the quoted branch from
         * backtracking into a shorter match.
         */
        private val SCRIPT_PARAMETER_PATTERN = Regex("((?:^|,)[ \\t]*([A-Za-z0-9_.-]+)[ \\t]*=[ \\t]*)(\"(?:\\\\.|[^\"\\\\])*+\"|[^,]*)")
        private val MODULE_VARIABLE_PATTERN: Regex
    }
}
