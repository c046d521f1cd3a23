package com.CalreZa.KLNEKit.Configurations

import com.CalreZa.KLNEKit.Configurations.Rules.KLHost
import com.CalreZa.KLNEKit.Configurations.Rules.KLLine
import com.CalreZa.KLNEKit.Configurations.Rules.KLRuleProvider
import com.CalreZa.KLNEKit.Manager.KLBlockQUICMode
import com.CalreZa.KLNEKit.Manager.KLLogLevel
import com.CalreZa.KLNEKit.Manager.KLLogManager
import com.CalreZa.KLNEKit.Utils.KLUtils
import java.io.File
import java.net.URL
import java.util.Locale

class KLConfiguration {

    companion object {
        private val GENERAL_INTEGER_PREFIX: Regex =
            Regex("^[+-]?[0-9]+")

        private val GENERAL_DECIMAL_PREFIX: Regex =
            Regex("^[+-]?(?:[0-9]+(?:\\.[0-9]*)?|\\.[0-9]+)(?:[eE][+-]?[0-9]+)?")

        private lateinit var DNS_KEYWORD_ENTRIES: Set<String>

        private lateinit var ORDERED_OBJECT_SECTIONS: Set<String>
    }

    private var currentInlineRuleset: KLRuleProvider? = null

    private var currentInlineRulesetLines: MutableList<String>? = null

    private var currentInlineRulesetLineNum: Int = 0

    private val inlineRulesetSourceSnapshots: MutableMap<Int, Pair<String, MutableList<String>>> =
        mutableMapOf()

    private var allowWifiAccess: Boolean = false

    private var recordTraffic: Boolean = false

    var recordBackend: String = "jsonl"
        private set

    private var disableDB: Boolean = false

    private var encryptedDNSFollowOutboundMode: Boolean = false

    private var encryptedDNSSkipCertVerification: Boolean = false

    private var networkFrameworkEnabled: Boolean = false

    private var bypassSystem: Boolean = false

    private var mitm_Enabled: Boolean = false

    private var mitm_SkipCertVerify: Boolean = false

    private var mitm_AutoQUICBlock: Boolean = false

    private var mitm_H2Enabled: Boolean = true

    private var ntpEnabled: Boolean = false

    private var hideAppleRequest: Boolean = false

    private var hideUDP: Boolean = false

    private var hideCrashlyticsRequest: Boolean = false

    private var keywordFilter: Boolean = false

    private var keywordFilterType: String = "whitelist"

    private var interruptExistConnections: Boolean = false

    private var blockQUIC: KLBlockQUICMode = KLBlockQUICMode.Off

    private var logLevel: KLLogLevel = KLLogLevel.Warning

    private var IPv6Enabled: Boolean = true

    private var optimisticDNS: Boolean = true

    private var icmpAutoReply: Boolean = true

    private var sniffingEnabled: Boolean = false

    private var sniffingTimeout: Double = 0.1

    private var excludeSimpleHostnames: Boolean = false

    private var controllerLocalSocket: Boolean = false

    private var controllerUSB: Boolean = false

    private var controllerUSBPort: Int = 3004

    private var controllerAPI: String = "com"

    var httpInterface: String = "127.0.0.1"
        private set

    var httpPort: Int = 8118
        private set

    var socksInterface: String = "127.0.0.1"
        private set

    var socksPort: Int = 8119
        private set

    private var allowDNSSVCB: Boolean = false

    private var showErrorPageForReject: Boolean = false

    var showSpeedOnMenubar: Boolean = false

    private var externalHTTPCORS: Boolean = false

    private var externalHTTPController: URL? = null

    private var externalHTTPUI: Boolean = false

    private var externalMCPServer: URL? = null

    private var externalMCPMaskSecrets: Boolean = false

    var hosts: List<KLHost> = emptyList()
        private set

    @Volatile
    private var hostRowIndexCache: KLHostRowIndex? = null

    private fun filesForIncludePath(
        rawPath: String,
        baseDir: String?
    ): List<File> {
        if (rawPath.isEmpty()) return emptyList()

        val basePath = baseDir
        // Without a base directory nothing resolves, not even an absolute path.
        if (basePath == null || basePath.isEmpty()) return emptyList()

        var path = rawPath
        // Only a path quoted at both ends is unquoted; a lone quote character stays in the path.
        if (path.length >= 2 && path.startsWith("\"") && path.endsWith("\"")) {
            path = path.substring(1, path.length - 1)
        }
        val file = if (path.startsWith("/")) File(path)
        else File(basePath, path)

        if (!file.path.contains("*")) {
            if (file.exists()) {
                return listOf(file)
            }
            return emptyList()
        }

        // A wildcard in the file name matches the sorted entries of its directory.
        val parent = file.parentFile ?: return emptyList()
        val namePattern = file.name
        val children = parent.list()?.sorted() ?: return emptyList()

        return children
            .filter { KLUtils.regexForWildcard(namePattern, true).matches(it) }
            .map { File(parent, it) }
    }

    private fun finishInlineRulesetSection() {
        val ruleset = currentInlineRuleset
        if (ruleset != null) {
            val rulesetLines = currentInlineRulesetLines
            // The lines are copied, so later edits to the working list do not change the ruleset.
            // A null list gives empty rules.
            ruleset.rules = rulesetLines?.toMutableList() ?: emptyList()
            // The snapshot is keyed by the section's starting line number; a later section with
            // the same number replaces it.
            inlineRulesetSourceSnapshots[currentInlineRulesetLineNum] =
                ruleset.name to ruleset.rules.toMutableList()
        }

        // Clearing happens even when no section was open, so an extra call only resets the state.
        currentInlineRuleset = null
        currentInlineRulesetLines = null
    }

    // Emits each key of the section together with whether its source line is to be kept.
    private fun forEachSourcePreservingKey(
        key: String,
        emit: (String, Boolean) -> Unit
    ) {
        // Each key is emitted with true when its source line must be kept: the value differs from
        // the default tracked here (ipv6 only when disabled, port only when not 8118), or no
        // default is tracked, as with dns-server or skip-proxy, which are always kept.
        when (key) {
            "general" -> {
                emit("ipv6", !IPv6Enabled)
                emit("network-framework", networkFrameworkEnabled)
                emit("optimistic-dns", !optimisticDNS)
                emit("bypass-system", !bypassSystem)
                emit("loglevel", logLevel != KLLogLevel.Warning)
                emit("ntp-server", true)
                emit("ntp-enabled", ntpEnabled)
                emit("skip-proxy", true)
                emit("hijack-dns", true)
                emit("always-real-ip", true)
                emit("tun-excluded-routes", true)
                emit("tun-included-routes", true)
                emit("interface", httpInterface != "127.0.0.1")
                emit("port", httpPort != 8118)
                emit("socks-interface", socksInterface != "127.0.0.1")
                emit("socks-port", socksPort != 8119)
                emit("dns-server", true)
                emit("doh", true)
                emit("dot", true)
                emit("doq", true)
                emit("doh3", true)
                emit("direct-dns-server", true)
                emit("proxy-dns-server", true)
                emit("fallback-dns-server", true)
                emit("allow-dns-svcb", allowDNSSVCB)
                emit("encrypted-dns-follow-outbound-mode", encryptedDNSFollowOutboundMode)
                emit("http-auth", true)
                emit("bypass-tun", true)
                emit("external-controller-access", true)
                emit("external-http-controller", true)
                emit("external-http-secret", true)
                emit("external-http-ui", externalHTTPController != null && !externalHTTPUI)
                emit("external-http-cors", externalHTTPCORS)
                emit("external-mcp-server", externalMCPServer != null)
                emit("external-mcp-mask-secrets", !externalMCPMaskSecrets)
                emit("controller-api", !controllerAPI.equals("com", ignoreCase = true))
                emit("show-error-page-for-reject", showErrorPageForReject)
                emit("menu-bar-show-speed", showSpeedOnMenubar)
                emit("exclude-simple-hostnames", excludeSimpleHostnames)
                emit("allow-wifi-access", allowWifiAccess)
                emit("replica", recordTraffic)
                emit("disable-db-record", disableDB)
                emit("sniffing-enabled", sniffingEnabled)
                emit("icmp-auto-reply", !icmpAutoReply)
                // Exact comparison: any timeout other than exactly 0.1 keeps the line.
                emit("sniffing-timeout", !(sniffingTimeout == 0.1))
                emit("interrupt-exist-connections", interruptExistConnections)
                emit("global-underlying-proxy", true)
                emit("close-if-proxy-chain-missing", true)
                emit("proxy-test-url", true)
                emit("internet-test-url", true)
                emit("test-timeout", true)
                emit("udp-policy-not-supported-behaviour", true)
                emit("encrypted-dns-skip-cert-verification", encryptedDNSSkipCertVerification)
                emit("block-quic", blockQUIC != KLBlockQUICMode.Off)
                emit("record-backend", recordBackend != "jsonl")
                emit("controller-local-socket", controllerLocalSocket)
                emit("controller-local-socket-path", true)
                emit("controller-usb", controllerUSB)
                emit("controller-usb-port", controllerUSBPort != 3004)
            }
            "replica" -> {
                emit("hide-apple-request", hideAppleRequest)
                emit("hide-udp", hideUDP)
                emit("hide-crashlytics-request", hideCrashlyticsRequest)
                emit("use-keyword-filter", keywordFilter)
                emit("keyword-filter", true)
                emit("keyword-filter-type", keywordFilterType == "blacklist")
            }
            "mitm" -> {
                emit("enable", mitm_Enabled)
                emit("skip-server-cert-verify", mitm_SkipCertVerify)
                emit("hostname-disabled", true)
                emit("h2", !mitm_H2Enabled)
                emit("auto-quic-block", mitm_AutoQUICBlock)
                emit("ca-p12", true)
                emit("ca-passphrase", true)
                emit("hostname", true)
            }
        }
    }

    private fun keyValueKey(line: KLLine): String? {
        val eq = line.string.indexOf("=")
        if (eq < 0) return null
        // Text before the first '=' only: "Port = 80=1" gives "port". Locale.ROOT keeps
        // lowercasing independent of the device locale.
        return line.string.substring(0, eq).trim().lowercase(Locale.ROOT)
    }

    private fun generalIntegerValue(key: String, value: String): Int {
        val trimmed = value.trim()
        val exact = trimmed.toIntOrNull()
        if (exact != null) return exact

        // Falls back to the leading integer, clamped to the Int range.
        val match = GENERAL_INTEGER_PREFIX.find(trimmed)
        // Examples: "8080abc" reads as 8080, "99999999999" is clamped to 2147483647, and "abc" has
        // no prefix and reads as 0. Any value that is not an exact Int is logged.
        val parsed = match?.value?.toBigIntegerOrNull()?.let { prefix ->
            prefix.coerceIn(Int.MIN_VALUE.toBigInteger(), Int.MAX_VALUE.toBigInteger())
        }?.toInt()

        val display = KLLogManager.redactedString(trimmed, 64)
        logConfigurationError("[General] $key is not a number ($display); read as ${parsed ?: 0}")
        return parsed ?: 0
    }

    private fun generalDoubleValue(key: String, value: String): Double {
        val trimmed = value.trim()
        val match = GENERAL_DECIMAL_PREFIX.find(trimmed)
        val parsed = match?.value?.toDoubleOrNull()?.takeIf { it.isFinite() }

        // A partial match is logged but still returned: "0.5s" reads as 0.5. "1e999" matches but
        // is infinite, so it reads as 0.0; ".5" parses cleanly.
        if (match == null || parsed == null || match.value.length != trimmed.length) {
            val display = KLLogManager.redactedString(trimmed, 64)
            logConfigurationError("[General] $key is not a number ($display); read as ${parsed ?: 0.0}")
        }

        return parsed ?: 0.0
    }

    private fun hijackDNSEntryWithDefaultPort(entry: String): String? {
        if (entry.isEmpty()) return null
        if (entry == "*") return "*:53"
        if (entry.startsWith("[") && entry.endsWith("]")) return "$entry:53"
        if (KLUtils.isIPv4(entry)) return "$entry:53"
        if (KLUtils.isIPv6(entry)) return "[$entry]:53"
        return null
    }

    // The cached index is reused while it was built from the same hosts list of the same size.
    private fun hostRowIndex(): KLHostRowIndex {
        val cached = hostRowIndexCache
        // The identity check means a newly assigned hosts list never reuses an index built for the
        // previous one; the size check also rejects an index whose list has since changed length.
        if (cached != null && cached.rows === hosts && cached.size == hosts.size) return cached
        // Two threads may both miss and build an index; @Volatile makes whichever write lands last
        // visible to later readers.
        return KLHostRowIndex(hosts).also { hostRowIndexCache = it }
    }

    private fun hostsOfAllPlatforms(metaLines: List<String>): List<KLHost> {
        // The result starts from the current hosts; only platform-prefixed lines inside that
        // platform's host or dns section are appended.
        val results = hosts.toMutableList()
        val tracker = KLConfigurationRedaction.SectionTracker("unknown")

        for (rawLine in metaLines) {
            val platform = KLConfigurationRedaction.platformOfLine(rawLine)
            val line = platform?.inner ?: rawLine
            val headerSection = if (line.trimStart().startsWith("[")) {
                KLConfigurationRedaction.sectionOfHeader(line)
            } else {
                null
            }
            // A header updates the section for the platform it was written under, or for all lines
            // when unprefixed.
            if (headerSection != null) {
                tracker.enter(headerSection, platform?.platform)
                continue
            }

            if (platform == null) continue
            if (tracker.sectionFor(platform.platform) !in setOf("host", "dns")) continue

            val commented = KLConfigurationRedaction.commentContent(line)
            // Commented-out lines still contribute their content as a host.
            val content = commented?.second ?: line
            val domain = resolveModuleVariables(KLLine.contentStringOf(content)).trim()
            if (domain.isEmpty()) continue

            val parsed = runCatching { KLHost(domain) }.getOrNull()
            // Entries that fail to parse, have an empty domain, or carry a set rule are skipped.
            if (parsed != null && parsed.domain.length > 0 && parsed.setRule == null) {
                results.add(parsed)
            }
        }

        return results
    }

    private fun hidesServerInfo(mode: KLConfigurationExportMode): Boolean =
        mode != KLConfigurationExportMode.Internal && redactServerInfo

    private fun includePathOfLine(line: String, requiresEquals: Boolean): String? {
        val trimmed = line.trim()
        val lower = trimmed.lowercase(Locale.ROOT)
        // The #!include form is matched case-insensitively and never needs '='; "#!include =
        // a.conf" and "#!include a.conf" both give "a.conf".
        if (lower.startsWith("#!include")) {
            var path = trimmed.substring("#!include".length).trim()
            if (path.startsWith("=")) path = path.substring(1).trim()
            return path.takeIf(String::isNotEmpty)
        }

        if (!requiresEquals || !lower.startsWith("include")) return null

        val remainder = trimmed.substring("include".length)
        if (remainder.isEmpty()) return null

        // The bare form needs '=', a space or a tab right after "include", so "includes=x" is not
        // an include.
        val separator = remainder[0]
        if (separator != '=' && separator != ' ' && separator != '\t') return null

        var path = remainder.trim()
        if (path.startsWith("=")) path = path.substring(1).trim()
        return path.takeIf(String::isNotEmpty)
    }

    private fun isManagedConfigHeaderLine(line: String): Boolean {
        val trimmed = line.trim()
        // Leading whitespace is ignored but the marker is case-sensitive.
        return trimmed.startsWith("#!MANAGED-CONFIG")
    }

    private fun isOrderedObjectSection(section: String): Boolean = section in ORDERED_OBJECT_SECTIONS

    private fun isResolverKeyword(line: String): Boolean {
        // A trailing '#' comment is dropped before lookup. The keyword sets are lateinit, so
        // reading them before assignment throws.
        val keyword = line.substringBefore('#').trim().lowercase(Locale.ROOT)
        return keyword in DNS_KEYWORD_ENTRIES
    }

    private fun kLPolicyTypeTokenIsBareWord(value: String): Boolean {
        // ASCII letters, digits and '-' only; an empty string counts as a bare word.
        return value.all { it == '-' || it in 'a'..'z' || it in 'A'..'Z' || it in '0'..'9' }
    }

    private fun lineWithKey(key: String, value: String, comment: String?): String {
        // A blank comment is dropped: ("port", "8118", "x") gives "port = 8118 // x", with "  " it
        // gives "port = 8118".
        val suffix = comment?.takeIf { !it.isBlank() }?.let { " // $it" } ?: ""
        return "$key = $value$suffix"
    }

}
