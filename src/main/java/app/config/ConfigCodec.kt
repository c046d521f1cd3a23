/*
 * Converts between a configuration text and a flat, string-based StructuredConfigDraft that can be
 * edited, and back again. parseConfigDraft reads general settings through KLConfiguration and
 * section bodies through ConfigParser. renderConfig writes a draft onto a template's
 * KLConfiguration, regenerates the text, and then splices in the draft's section bodies, WireGuard
 * lines and managed header. validateConfig formats the library's line errors, and
 * filterRenderedErrors uses it to report only errors that rendering added. The comma-list and URL
 * helpers are paired so that each string parseConfigDraft produces can be read back by
 * renderConfig.
 */
package app.config

import com.CalreZa.KLNEKit.Configurations.KLConfiguration
import com.CalreZa.KLNEKit.Configurations.kLPolicyQuotedName
import com.CalreZa.KLNEKit.Configurations.kLPolicyUnquotedName
import com.CalreZa.KLNEKit.Configurations.Rules.KLLine
import com.CalreZa.KLNEKit.Manager.KLBlockQUICMode
import com.CalreZa.KLNEKit.Manager.KLLogLevel
import app.ui3.ConfigParser
import java.net.URL

internal object ConfigCodec {
    /**
     * Pairs each internal section name with its bracketed header. renderConfig appends sections
     * the template lacks in this order. Every name must also be a key of templateSections in
     * renderConfig, because getValue throws for a missing key.
     */
    internal val sectionHeaders = listOf(
        "proxy" to "[Proxy]",
        "proxygroup" to "[Proxy Group]",
        "proxyprovider" to "[Proxy Provider]",
        "ruleprovider" to "[Rule Provider]",
        "rule" to "[Rule]",
        "host" to "[Host]",
        "urlrewrite" to "[URLRewrite]",
        "headerrewrite" to "[HeaderRewrite]",
        "maplocal" to "[MapLocal]",
        "bodyrewrite" to "[BodyRewrite]",
        "script" to "[Script]",
        "module" to "[Module]",
        "ssidsetting" to "[SSIDSetting]"
    )

    /**
     * Reads the same content twice: KLConfiguration supplies the general settings and ConfigParser
     * supplies raw section bodies. Lists become one comma-separated string via joinNonEmpty, and
     * numbers become strings, so the draft holds only text and booleans.
     */
    internal fun parseConfigDraft(content: String): StructuredConfigDraft {
        val config = KLConfiguration(content = content)
        val sections = ConfigParser.parseConfigText(content)
        // Only the first line is checked; a managed marker on any later line is ignored and the
        // field stays null.
        val managedHeader = content.lineSequence().firstOrNull()?.takeIf { it.startsWith("#!MANAGED-CONFIG") }
        // First capture group of every section header that matches the header pattern
        val moduleUrls = sections.sections
            .mapNotNull { section ->
                ConfigSections.headerPattern.matchEntire(section.header.trim())?.groupValues?.getOrNull(1)?.trim()
            }

        // externalAccess and externalHTTPController go through URL.format, so the scheme and the
        // user name before ':' are dropped. An empty Tailscale map becomes null. wireGuardConfig
        // joins the header and non-blank lines of every section named wireguard with newlines.
        // sniffingTimeout is stored in seconds and shown as whole milliseconds: 0.25 gives "250",
        // and toLong truncates, so 0.0005 gives "0".
        return StructuredConfigDraft(
            managedHeader = managedHeader,
            logLevel = when (config.logLevel) {
                // These names are the strings renderConfig maps back. There, "warning" and any
                // unrecognised text both reach Warning through the else branch.
                KLLogLevel.None -> "none"
                KLLogLevel.Fatal -> "fatal"
                KLLogLevel.Warning -> "warning"
                KLLogLevel.Notify -> "notify"
                KLLogLevel.Info -> "info"
                KLLogLevel.Verbose -> "verbose"
                KLLogLevel.Developer -> "developer"
                KLLogLevel.Developing -> "developing"
            },
            ipv6Enabled = config.iPv6Enabled,
            networkFrameworkEnabled = config.networkFrameworkEnabled,
            optimisticDNS = config.optimisticDNS,
            bypassSystem = config.bypassSystem,
            interruptExistConnections = config.interruptExistConnections,
            globalUnderlyingProxy = kLPolicyUnquotedName(config.globalUnderlyingProxy),
            blockQUIC = config.blockQUIC.configValue,
            httpInterface = config.httpInterface,
            httpPort = config.httpPort.toString(),
            socksInterface = config.socksInterface,
            socksPort = config.socksPort.toString(),
            dnsServers = config.dnsServers.joinNonEmpty(),
            dohServices = config.dohServices.joinNonEmpty(),
            dotServices = config.dotServices.joinNonEmpty(),
            doqServers = config.doqServers.joinNonEmpty(),
            doh3Services = config.doh3Services.joinNonEmpty(),
            directDnsServers = config.directDNSServers.joinNonEmpty(),
            proxyDnsServers = config.proxyDNSServers.joinNonEmpty(),
            allowDnsSvcb = config.allowDNSSVCB,
            encryptedDnsFollowOutboundMode = config.encryptedDNSFollowOutboundMode,
            sniffingEnabled = config.sniffingEnabled,
            sniffingTimeout = (config.sniffingTimeout * 1000).toLong().toString(),
            authArray = config.authArray.joinNonEmpty(),
            skipProxy = config.skipProxy.joinNonEmpty(),
            hijackDns = config.hijackDNS.joinNonEmpty(),
            alwaysRealIps = config.alwaysRealIPs.joinNonEmpty(),
            tunExcludedRoutes = config.tunExcludedRoutes.joinNonEmpty(),
            tunIncludedRoutes = config.tunIncludedRoutes.joinNonEmpty(),
            bypassTun = config.bypassTUN.joinNonEmpty(),
            showErrorPageForReject = config.showErrorPageForReject,
            excludeSimpleHostnames = config.excludeSimpleHostnames,
            allowWifiAccess = config.allowWifiAccess,
            recordTraffic = config.recordTraffic,
            hideAppleRequest = config.hideAppleRequest,
            hideUdp = config.hideUDP,
            hideCrashlyticsRequest = config.hideCrashlyticsRequest,
            keywordFilter = config.keywordFilter,
            keywords = config.keywords.joinNonEmpty(),
            showSpeedOnMenubar = config.showSpeedOnMenubar,
            disableDB = config.disableDB,
            recordBackend = config.recordBackend,
            controllerAPI = config.controllerAPI,
            externalAccess = config.externalAccess?.format().orEmpty(),
            controllerLocalSocket = config.controllerLocalSocket,
            controllerLocalSocketPath = config.controllerLocalSocketPath.orEmpty(),
            controllerUSB = config.controllerUSB,
            controllerUSBPort = config.controllerUSBPort.toString(),
            externalHTTPController = config.externalHTTPController?.format().orEmpty(),
            externalHTTPSecret = config.externalHTTPSecret.orEmpty(),
            externalHTTPUI = config.externalHTTPUI,
            externalHTTPCORS = config.externalHTTPCORS,
            hostRules = sections.bodyOf("host"),
            rules = sections.bodyOf("rule"),
            urlRewriteRules = sections.bodyOf("urlrewrite"),
            mitmEnabled = config.mitm_Enabled,
            mitmSkipCertVerify = config.mitm_SkipCertVerify,
            mitmP12 = config.mitm_P12,
            mitmPassphrase = config.mitm_Pass,
            mitmHostnames = config.mitm_Hosts.joinNonEmpty(),
            policies = sections.bodyOf("proxy"),
            policyGroups = sections.bodyOf("proxygroup"),
            proxyProviderRules = sections.bodyOf("proxyprovider"),
            ruleProviderRules = sections.bodyOf("ruleprovider"),
            headerRewriteRules = sections.bodyOf("headerrewrite"),
            mockRules = sections.bodyOf("maplocal"),
            bodyRewriteRules = sections.bodyOf("bodyrewrite"),
            scriptRules = sections.bodyOf("script"),
            moduleRules = sections.bodyOf("module"),
            ssidSuspendRules = sections.bodyOf("ssidsetting"),
            tailscaleSection = config.tailscaleSection?.takeIf { it.isNotEmpty() }?.toMap(),
            wireGuardConfig = sections.sections
                .filter { it.name == "wireguard" }
                .flatMap { listOf(it.header) + it.lines.filter(String::isNotBlank) }
                .joinToString("\n"),
            moduleUrls = moduleUrls
        )
    }

    /**
     * Builds a KLConfiguration and formats each reported error as "Line N: message — source text".
     * Errors judged ignorable for this content are dropped. If building or reading the
     * configuration throws, the result is a single-item list holding the exception message, or the
     * exception's text when the message is null.
     */
    internal fun validateConfig(content: String): List<String> {
        val sourceLines = content.lines()
        return runCatching {
            KLConfiguration(content = content).errorLines.mapNotNull { error ->
                val lineIndex = (error.lineNum - 1).coerceAtLeast(0)
                val lineText = sourceLines.getOrElse(lineIndex) { "" }.trim()
                // The "Line N" part before the first ": " is the key that filterRenderedErrors
                // matches on. The fallback "Configuration error" is also tested by
                // isIgnorableError.
                val message = "Line ${error.lineNum}: ${error.error ?: "Configuration error"} — $lineText"
                if (isIgnorableError(message, content, lineText)) null else message
            }
        }.getOrElse { listOf(it.message ?: it.toString()) }
    }

    internal fun filterRenderedErrors(content: String, rendered: String): List<String> {
        val baseline = validateConfig(content)
            .map { it.substringBefore(": ") }
            .groupingBy { it }
            .eachCount()
            .toMutableMap()
        return validateConfig(rendered).filter err@{ error ->
            val key = error.substringBefore(": ")
            val remaining = baseline[key] ?: 0
            if (remaining > 0) {
                baseline[key] = remaining - 1
                return@err false
            }
            true
        }
    }

    /**
     * Unknown-section errors are dropped when the content contains a provider header. RULE-SET
     * failures are dropped when it contains "[Rule Provider]", including the generic message on a
     * line starting with RULE-SET. The header checks are case-sensitive substring tests on the
     * whole content.
     */
    internal fun isIgnorableError(error: String, content: String, sourceLine: String): Boolean =
        ((error.contains("Read unknown section") || error.contains("Unknown section")) && content.contains("[Proxy Provider]")) ||
            ((error.contains("Read unknown section") || error.contains("Unknown section")) && content.contains("[Rule Provider]")) ||
            (error.contains("Rule RULE-SET parser fail, unknown rule set") && content.contains("[Rule Provider]")) ||
            (error.contains("Configuration error") && sourceLine.startsWith("RULE-SET", ignoreCase = true) && content.contains("[Rule Provider]"))

    /**
     * Applies every draft field onto the template's parsed configuration, generates its text, and
     * re-parses that text. Template sections are then walked in order and replaced by draft
     * bodies; draft sections with no template counterpart are appended. The port fields use toInt,
     * so blank or non-numeric text throws NumberFormatException.
     */
    internal fun renderConfig(templateContent: String, draft: StructuredConfigDraft): String {
        val tailscale = draft.tailscaleSection
        val config = KLConfiguration(content = templateContent)
        // Blank text, unknown text and "warning" all give Warning.
        config.logLevel = when (draft.logLevel.trim().lowercase()) {
            "none" -> KLLogLevel.None
            "fatal" -> KLLogLevel.Fatal
            "notify" -> KLLogLevel.Notify
            "info" -> KLLogLevel.Info
            "verbose" -> KLLogLevel.Verbose
            "developer" -> KLLogLevel.Developer
            "developing" -> KLLogLevel.Developing
            else -> KLLogLevel.Warning
        }
        config.iPv6Enabled = draft.ipv6Enabled
        config.networkFrameworkEnabled = draft.networkFrameworkEnabled
        config.optimisticDNS = draft.optimisticDNS
        config.bypassSystem = draft.bypassSystem
        config.interruptExistConnections = draft.interruptExistConnections
        // Quoted here and unquoted in parseConfigDraft, so the draft holds the bare policy name.
        config.globalUnderlyingProxy = kLPolicyQuotedName(draft.globalUnderlyingProxy.trim())
        config.blockQUIC = KLBlockQUICMode.from(draft.blockQUIC)
        config.httpInterface = draft.httpInterface.trim()
        config.httpPort = draft.httpPort.trim().toInt()
        config.socksInterface = draft.socksInterface.trim()
        config.socksPort = draft.socksPort.trim().toInt()
        config.dnsServers = draft.dnsServers.splitList()
        config.dohServices = draft.dohServices.splitList()
        config.dotServices = draft.dotServices.splitList()
        config.doqServers = draft.doqServers.splitList()
        config.doh3Services = draft.doh3Services.splitList()
        config.sniffingEnabled = draft.sniffingEnabled
        // Milliseconds back to seconds: "250" gives 0.25. Non-numeric text falls back to 100 ms,
        // which is 0.1.
        config.sniffingTimeout = (draft.sniffingTimeout.toDoubleOrNull() ?: 100.0) / 1000.0
        config.authArray = draft.authArray.splitList()
        config.skipProxy = draft.skipProxy.splitList()
        config.hijackDNS = draft.hijackDns.splitList()
        config.alwaysRealIPs = draft.alwaysRealIps.splitList()
        config.tunExcludedRoutes = draft.tunExcludedRoutes.splitList()
        config.tunIncludedRoutes = draft.tunIncludedRoutes.splitList()
        config.bypassTUN = draft.bypassTun.splitList()
        config.showErrorPageForReject = draft.showErrorPageForReject
        config.excludeSimpleHostnames = draft.excludeSimpleHostnames
        config.allowWifiAccess = draft.allowWifiAccess
        config.recordTraffic = draft.recordTraffic
        config.hideAppleRequest = draft.hideAppleRequest
        config.hideUDP = draft.hideUdp
        config.hideCrashlyticsRequest = draft.hideCrashlyticsRequest
        config.keywordFilter = draft.keywordFilter
        config.keywords = draft.keywords.splitList()
        config.showSpeedOnMenubar = draft.showSpeedOnMenubar
        config.disableDB = draft.disableDB
        // Blank entries fall back to fixed defaults instead of writing an empty value.
        config.recordBackend = draft.recordBackend.trim().ifBlank { "jsonl" }
        config.controllerAPI = draft.controllerAPI.trim().ifBlank { "communication" }
        // Blank clears the address to null; otherwise parseExternalUrl builds it, and malformed
        // text throws MalformedURLException.
        config.externalAccess = draft.externalAccess.trim().ifBlank { null }?.let { parseExternalUrl(it) }
        config.controllerLocalSocket = draft.controllerLocalSocket
        config.controllerLocalSocketPath = draft.controllerLocalSocketPath.trim().ifBlank { null }
        config.controllerUSB = draft.controllerUSB
        config.controllerUSBPort = draft.controllerUSBPort.trim().toInt()
        config.externalHTTPController = draft.externalHTTPController.trim().ifBlank { null }?.let { parseExternalUrl(it) }
        config.externalHTTPSecret = draft.externalHTTPSecret.trim().ifBlank { null }
        config.externalHTTPUI = draft.externalHTTPUI
        config.externalHTTPCORS = draft.externalHTTPCORS
        config.directDNSServers = draft.directDnsServers.splitList()
        config.proxyDNSServers = draft.proxyDnsServers.splitList()
        config.allowDNSSVCB = draft.allowDnsSvcb
        config.encryptedDNSFollowOutboundMode = draft.encryptedDnsFollowOutboundMode
        config.mitm_Enabled = draft.mitmEnabled
        config.mitm_SkipCertVerify = draft.mitmSkipCertVerify
        config.mitm_P12 = draft.mitmP12.trim()
        config.mitm_Pass = draft.mitmPassphrase.trim()
        config.mitm_Hosts = draft.mitmHostnames.splitList()
        // Values are trimmed and empty ones removed; a map left empty becomes null. LinkedHashMap
        // keeps the draft's key order.
        config.tailscaleSection = tailscale
            ?.mapValues { it.value.trim() }
            ?.filterValues { it.isNotEmpty() }
            ?.takeIf { it.isNotEmpty() }
            ?.let { LinkedHashMap(it) }

        // The generated text carries the template's sections, which are re-parsed below and
        // selectively replaced.
        val baseConfig = config.generateConfigurationString()
        val templateSections = mapOf(
            "proxy" to draft.policies,
            "proxygroup" to draft.policyGroups,
            "proxyprovider" to draft.proxyProviderRules,
            "ruleprovider" to draft.ruleProviderRules,
            "rule" to draft.rules,
            "host" to draft.hostRules,
            "urlrewrite" to draft.urlRewriteRules,
            "headerrewrite" to draft.headerRewriteRules,
            "maplocal" to draft.mockRules,
            "bodyrewrite" to draft.bodyRewriteRules,
            "script" to draft.scriptRules,
            "module" to draft.moduleRules,
            "ssidsetting" to draft.ssidSuspendRules
        )
        val baseSections = ConfigParser.parseConfigText(baseConfig)
        // Built in sectionHeaders order, which fixes the order of appended sections.
        val sectionDrafts = sectionHeaders.map { (name, header) ->
            SectionEntry(name = name, header = header, body = templateSections.getValue(name))
        }
        // With a non-empty Tailscale map, the tailscale section leaves keptSections and is written
        // by the generic branch, from the lines generated out of config.tailscaleSection.
        val tailscaleOverride = draft.tailscaleSection
        // Sections copied unchanged from the generated configuration
        val keptSections = if (tailscaleOverride != null && tailscaleOverride.isNotEmpty()) {
            emptySet()
        } else {
            setOf("tailscale")
        }
        // Keys dropped from the [General] section
        val removedGeneralKeys = if (draft.globalUnderlyingProxy.isBlank()) {
            // Only a blank draft value removes the key; otherwise the generated line stays.
            setOf("global-underlying-proxy")
        } else {
            emptySet()
        }
        // Right-trimmed, with blank lines dropped. These may include several [WireGuard …] headers
        // gathered by parseConfigDraft.
        val wireGuard = draft.wireGuardConfig.lines().map { it.trimEnd() }.filter { it.isNotBlank() }
        val sectionMap = sectionDrafts.associateBy { it.name }
        val lines = mutableListOf<String>()
        // Lines before the first section, which may include a generated managed line removed
        // further down.
        lines += baseSections.headerLines
        // Names already written. Only the first template section of a name is replaced, and names
        // left unseen are appended after the loop.
        val seen = mutableSetOf<String>()

        baseSections.sections.forEach { section ->
            val entry = sectionMap[section.name]
            when {
                section.name in keptSections -> {
                    lines.appendSection(section)
                }
                entry != null -> {
                    val body = entry.entryLines()
                    // An empty draft body keeps the template's own content rather than deleting
                    // the section. A repeated section name is also copied as is.
                    if (section.name in seen || body.isEmpty()) {
                        lines.appendSection(section)
                    } else {
                        lines += section.header
                        lines += body
                        // Restores the blank lines that followed the template section, keeping the
                        // spacing of the file.
                        repeat(section.blankLines) { lines += "" }
                    }
                    seen += section.name
                }
                section.name == "wireguard" -> {
                    // The first wireguard section is replaced by all draft WireGuard lines, with
                    // at least one blank line after them.
                    if (section.name in seen || wireGuard.isEmpty()) {
                        lines.appendSection(section)
                    } else {
                        lines += wireGuardSectionLines(wireGuard)
                        repeat(section.blankLines.coerceAtLeast(1)) { lines += "" }
                    }
                    seen += section.name
                }
                else -> {
                    lines += section.header
                    // The key is the text before the first '=', lowercased. Lines without '=' give
                    // an empty key and are always kept.
                    val sectionLines = if (section.name == "general" && removedGeneralKeys.isNotEmpty()) {
                        section.lines.filter { rawLine ->
                            KLLine(rawLine).string.substringBefore('=', "").trim().lowercase() !in removedGeneralKeys
                        }
                    } else {
                        section.lines
                    }
                    lines += sectionLines
                }
            }
        }

        // Draft sections the template lacks are added only when their body is non-empty.
        sectionDrafts.forEach { section ->
            if (section.name !in seen) {
                val body = section.entryLines()
                if (body.isNotEmpty()) {
                    lines.appendSection(listOf(section.header) + body)
                }
            }
        }

        // With no wireguard section in the template, the draft's WireGuard lines are added at the
        // end.
        if ("wireguard" !in seen) {
            lines.appendSection(wireGuardSectionLines(wireGuard))
        }

        // Trailing blank lines are removed, so the text ends with exactly one newline.
        while (lines.lastOrNull()?.isBlank() == true) {
            lines.removeAt(lines.lastIndex)
        }
        var body = lines.joinToString("\n") + "\n"
        val bodyLines = body.lines()
        // Any generated managed line is dropped. Only the draft's own header, if it has the
        // prefix, is put back as the first line.
        if (bodyLines.firstOrNull()?.startsWith("#!MANAGED-CONFIG") == true) {
            body = bodyLines.drop(1).joinToString("\n")
        }
        val header = draft.managedHeader?.takeIf { it.startsWith("#!MANAGED-CONFIG") }
            ?: return body
        return "$header\n$body"
    }

    /**
     * Example: "a, ,b" gives ["a", "b"], and an empty string gives an empty list.
     */
    internal fun String.splitList(): List<String> =
        split(",").map { it.trim() }.filter(String::isNotEmpty)

    /**
     * Inverse of splitList: ["a ", "", "b"] gives "a, b".
     */
    internal fun List<String>.joinNonEmpty(): String =
        map { it.trim() }.filter(String::isNotEmpty).joinToString(", ")

    internal fun URL.format(): String {
        val userInfo = userInfo?.takeIf { it.isNotBlank() }
        val auth = userInfo?.substringAfter(":")
        val hostname = if (host.contains(":") && !host.startsWith("[")) "[$host]" else host
        val portSuffix = if (port > 0) ":$port" else ""
        return if (auth.isNullOrBlank()) "$hostname$portSuffix" else "$auth@$hostname$portSuffix"
    }

    internal fun parseExternalUrl(value: String): URL {
        val trimmed = value.trim()
        val normalized = when {
            trimmed.startsWith("http://", ignoreCase = true) || trimmed.startsWith("https://", ignoreCase = true) -> trimmed
            trimmed.contains("@") -> "http://username:$trimmed"
            else -> "http://$trimmed"
        }
        return URL(normalized)
    }

}
