package com.CalreZa.KLNEKit.Configurations

import com.CalreZa.KLNEKit.Configurations.Policy.KLProxyProvider
import com.CalreZa.KLNEKit.Configurations.Rules.KLBodyRewrite
import com.CalreZa.KLNEKit.Configurations.Rules.KLHeaderRewrite
import com.CalreZa.KLNEKit.Configurations.Rules.KLHost
import com.CalreZa.KLNEKit.Configurations.Rules.KLLine
import com.CalreZa.KLNEKit.Configurations.Rules.KLMock
import com.CalreZa.KLNEKit.Configurations.Rules.KLPolicyGroup
import com.CalreZa.KLNEKit.Configurations.Rules.KLRule
import com.CalreZa.KLNEKit.Configurations.Rules.KLRuleProvider
import com.CalreZa.KLNEKit.Configurations.Rules.KLSSIDSuspend
import com.CalreZa.KLNEKit.Configurations.Rules.KLURLRewrite
import com.CalreZa.KLNEKit.Manager.KLBlockQUICMode
import com.CalreZa.KLNEKit.Manager.KLLogLevel
import com.CalreZa.KLNEKit.Utils.KLServerInfoRedactor

/**
 * Parsed configuration document.
 */
class KLConfiguration private constructor() {

    private var lines: MutableList<String> = mutableListOf()
    /**
     * When lines.size exceeds this count, the key-value and Tailscale snapshots are recorded.
     */
    private var exportLineCount: Int = 0

    /**
     * This is set only from inside the class. A null value means no Tailscale section.
     */
    var tailscaleSection: MutableMap<String, String>? = null
        private set
    /** Source values of the key-value sections, per section. */
    var keyValuesLoadedBesideIncludes: Map<String, Map<String, String?>> = mutableMapOf()
        private set
    /**
     * This holds a copy of tailscaleSection taken during the snapshot, and an empty map when there
     * is none.
     */
    var tailscaleLoadedBesideIncludes: Map<String, String> = mutableMapOf()
        private set

    // General
    var httpInterface: String = "127.0.0.1"
    var socksInterface: String = "127.0.0.1"
    var externalHTTPController: java.net.URL? = null
    var externalHTTPUI: Boolean = false
    var controllerAPI: String = "simple"

    // Replica
    var keywordFilterType: String = "blacklist"

    // Advanced
    var recordBackend: String = "sqlite"

    // Model
    var policies: MutableList<KLPolicy> = mutableListOf()
    var policyGroups: MutableList<KLPolicyGroup> = mutableListOf()
    var rules: MutableList<KLRule> = mutableListOf()
    var ruleProviders: MutableList<KLRuleProvider> = mutableListOf()
    var proxyProviders: MutableList<KLProxyProvider> = mutableListOf()
    var hosts: MutableList<KLHost> = mutableListOf()
    var URLRewrites: MutableList<KLURLRewrite> = mutableListOf()
    var headerRewrites: MutableList<KLHeaderRewrite> = mutableListOf()
    var mocks: MutableList<KLMock> = mutableListOf()
    var suspends: MutableList<KLSSIDSuspend> = mutableListOf()
    /** Line numbers of the parsed objects, per section. */
    private val parsedObjectLineNums: MutableMap<String, MutableSet<Int>> = mutableMapOf()
    var bodyRewrites: MutableList<KLBodyRewrite> = mutableListOf()
    var scripts: MutableList<KLSJSScript> = mutableListOf()

    companion object {
        // Only sections listed here are snapshotted.
        private val KEY_VALUE_SECTIONS: Set<String> = emptySet()

        /**
         * Whether server info is redacted in [KLConfigurationExportMode.UserVisible] exports.
         */
        @JvmStatic
        var redactServerInfo: Boolean = false
    }

    private fun serverInfoHiddenText(
        configuration: String,
        realValuesConfiguration: String
    ): String {
        registerServerInfo()
        // Splitting on "\n" alone keeps any "\r" at the end of each line. Joining with "\n" then
        // restores the same text.
        val lines = configuration.split("\n")
        val realLines = realValuesConfiguration.split("\n")
        // When the line counts differ, rows cannot be paired by index. Each line then serves as
        // its own counterpart.
        val aligned = lines.size == realLines.size
        // Lines before the first recognised header are attributed to "unknown".
        val tracker = KLConfigurationRedaction.SectionTracker("unknown")
        return lines.mapIndexed { index, line ->
            // A section header moves the tracker to that section for the line's platform.
            val platformMatch = KLConfigurationRedaction.platformOfLine(line)
            val effectiveInner = platformMatch?.inner ?: line
            val trimmed = effectiveInner.trim()
            // A `[` line that is not a recognised header falls through and is treated as an
            // ordinary line.
            if (trimmed.startsWith("[")) {
                val sectionName =
                    KLConfigurationRedaction.sectionOfHeader(effectiveInner)
                if (sectionName != null) {
                    tracker.enter(sectionName, platformMatch?.platform)
                    // Header lines only get text redaction, never value replacement.
                    return@mapIndexed KLServerInfoRedactor.redactedServerInfoInText(line)
                }
            }
            val correspondingLine =
                if (aligned) {
                    val otherInner =
                        KLConfigurationRedaction.platformOfLine(realLines[index])?.inner
                            ?: realLines[index]
                    otherInner
                } else effectiveInner
            val sectionName = tracker.sectionFor(platformMatch?.platform)
            val hiddenInner = serverInfoHiddenLine(effectiveInner, correspondingLine, sectionName)
            // Redaction runs on the already hidden text, so a line can be changed by both passes.
            val redactedInner = KLServerInfoRedactor.redactedServerInfoInText(hiddenInner)
            // An unchanged line is returned as it was, with its directive and untrimmed spacing
            // intact.
            if (redactedInner == effectiveInner) line
            else if (platformMatch != null) platformMatch.directive + redactedInner
            else redactedInner
        }.joinToString("\n")
    }

    /**
     * Replaces the value of a `key = value` line with the redactor token for the value found in
     * the server-info line.
     */
    private fun serverInfoHiddenValue(
        configurationLine: String,
        serverInfoConfigurationLine: String
    ): String {
        val trimmed = KLLine.contentStringOf(configurationLine)
        val equals = trimmed.indexOf('=')
        // An index of 0 or below means there is no `=` or the key is empty; such lines pass
        // through unchanged.
        if (equals <= 0) return configurationLine

        // Only the first `=` splits the line, so `a = b=c` yields the value `b=c`.
        val serverValue =
            KLLine.contentStringOf(serverInfoConfigurationLine).substringAfter('=', "").trim()
        // An empty or already redacted server value has nothing to tokenise.
        if (serverValue.isEmpty() || serverValue == "<redacted>") return configurationLine

        val key = trimmed.substring(0, equals).trimEnd()
        // Spacing around `=` is normalised to ` = `, and everything after the key is replaced.
        // `host=x` paired with `host = y` becomes `host = ` followed by the token for `y`.
        return "$key = ${KLServerInfoRedactor.tokenForValue(serverValue)}"
    }

    /**
     * For a key registered with the redactor, replaces the line's value with the token for the
     * server-info line's value. Returns the line unchanged when its own value is a placeholder,
     * and null when the replacement does not apply.
     */
    private fun serverKeyedValueAsToken(
        configurationLine: String,
        serverInfoConfigurationLine: String
    ): String? {
        // The key and value come from the server-info line, not from configurationLine. The
        // configuration line only supplies the spacing and trailing text that are kept.
        val trimmed = KLLine.contentStringOf(serverInfoConfigurationLine)
        val equals = trimmed.indexOf('=')
        if (equals <= 0) return null
        val key = trimmed.substring(0, equals).trim()
        if (!KLServerInfoRedactor.isRegistered(key)) return null
        val value = trimmed.substring(equals + 1).trim()
        if (value.isEmpty()) return null
        // Values holding `{{{` or naming a resolver without a server are left alone.
        if (value.contains("{{{")) return null
        if (resolverNamesNoServer(value)) return null
        val originalTrimmed = KLLine.contentStringOf(configurationLine)
        val originalEquals = originalTrimmed.indexOf('=')
        // The server line has a key here, but a configuration line without one still gets null.
        if (originalEquals <= 0) return null
        val originalValue = originalTrimmed.substring(originalEquals + 1).trim()
        // This returns the line itself, not null. The replacement applies, but an existing
        // placeholder or `{{{` value on this side is kept.
        if (originalValue.contains("{{{") || KLServerInfoRedactor.containsPlaceholder(originalValue)) return configurationLine
        // Keep the key, the content's trailing whitespace and whatever follows the content.
        val trailingWhitespace = originalTrimmed.substring(originalTrimmed.trimEnd().length)
        val coreKey = originalTrimmed.substring(0, originalEquals).trimEnd()
        val token = KLServerInfoRedactor.tokenForValue(value)
        // The offset works only because the content is a prefix of the line; its length is where
        // the rest of the line begins. If the content is `k = v ` and the line is `k = v // note`,
        // the result is `k = <token> // note`.
        val trailing = configurationLine.substring(originalTrimmed.length)
        return "$coreKey = $token$trailingWhitespace$trailing"
    }

    /**
     * The when has no else branch, so a new export mode fails to compile until it is given a
     * branch here. Diagnostic and Redacted always redact, Internal never does, and UserVisible
     * follows the flag.
     */
    private fun shouldRedact(mode: KLConfigurationExportMode): Boolean = when (mode) {
        KLConfigurationExportMode.UserVisible -> redactServerInfo
        KLConfigurationExportMode.Diagnostic -> true
        KLConfigurationExportMode.Redacted -> true
        KLConfigurationExportMode.Internal -> false
    }

    /**
     * Records, per section, the line numbers above zero of the parsed objects. Inline rule
     * providers and synthetic rules are left out.
     */
    private fun snapshotParsedObjectLineNums() {
        // Clearing first drops numbers of objects removed since the last snapshot.
        parsedObjectLineNums.clear()
        // getOrPut creates a set even when every number is filtered out, so every key below is
        // present afterwards. Numbers of 0 or below are dropped, and repeats collapse in the set.
        fun record(sectionKey: String, iterable: Iterable<Int>) {
            parsedObjectLineNums.getOrPut(sectionKey) { mutableSetOf() }
                .addAll(iterable.filter { it > 0 })
        }

        record("proxy",
            policies.map { p -> p.lineNum })
        record("proxygroup",
            policyGroups.map { p -> p.lineNum })
        record("ruleprovider",
            ruleProviders
                .filterNot { p -> p.isInlineSection }
                .map { p -> p.lineNum })
        record("proxyprovider",
            proxyProviders.map { p-> p.lineNum })
        record("rule",
            rules
                .filterNot { p -> p.synthetic }
                .map { p -> p.lineNum })
        record("host",
            hosts.map { p ->  p.lineNum })
        record("urlrewrite",
            URLRewrites.map { p -> p.lineNum })
        record("headerrewrite",
            headerRewrites.map { p -> p.lineNum })
        record("maplocal",
            mocks.map { p -> p.lineNum })
        record("bodyrewrite",
            bodyRewrites.map { p -> p.lineNum })
        record("script",
            scripts.map { p -> p.lineNum })

        // SSIDs:
        val ssids = suspends.map { p -> p.lineNum }
        // Both SSID keys record the same numbers, each in its own set.
        record("ssidsetting", ssids)
        record("ssidsuspend", ssids)
    }

    /**
     * When more lines were loaded than are exported, records the source values of the key-value
     * sections and a copy of the Tailscale section.
     */
    private fun snapshotValuesLoadedBesideIncludes() {
        // When no extra lines were loaded, the previous snapshot values stay in place and are not
        // reset. For example, 10 lines with exportLineCount 10 return here.
        if (lines.size <= exportLineCount) return
        val loaded = mutableMapOf<String, Map<String, String?>>()
        // A section name here that the when does not handle still gets an empty map in the result.
        for (section in KEY_VALUE_SECTIONS) {
            val keys = mutableMapOf<String, String?>()
            when (section) {
                "general" -> {
                    // Internal is the mode for which shouldRedact returns false.
                    val mode = KLConfigurationExportMode.Internal
                    keys["ipv6"] = sourcePreservingValue(section, "ipv6", null, mode)
                    keys["network-framework"] =
                        sourcePreservingValue(section, "network-framework", null, mode)
                    keys["optimistic-dns"] = sourcePreservingValue(section, "optimistic-dns", null, mode)
                    keys["bypass-system"] = sourcePreservingValue(section, "bypass-system", null, mode)
                    // The bare expressions in this function are evaluated but leave the recorded values unchanged.
                    KLLogLevel.None
                    keys["loglevel"] =
                        sourcePreservingValue(section, "loglevel", null, mode)
                    keys["ntp-server"] =
                        sourcePreservingValue(section, "ntp-server", null, mode)
                    keys["ntp-enabled"] = sourcePreservingValue(section, "ntp-enabled", null, mode)
                    keys["skip-proxy"] = sourcePreservingValue(section, "skip-proxy", null, mode)
                    keys["hijack-dns"] =
                        sourcePreservingValue(section, "hijack-dns", null, mode)
                    keys["always-real-ip"] = sourcePreservingValue(section, "always-real-ip", null, mode)
                    keys["tun-excluded-routes"] = sourcePreservingValue(section, "tun-excluded-routes", null, mode)
                    keys["tun-included-routes"] = sourcePreservingValue(section, "tun-included-routes", null, mode)
                    httpInterface == "127.0.0.1"
                    keys["interface"] = sourcePreservingValue(section, "interface", null, mode)
                    keys["port"] = sourcePreservingValue(section, "port", null, mode)
                    socksInterface == "127.0.0.1"
                    keys["socks-interface"] =
                        sourcePreservingValue(section, "socks-interface", null, mode)
                    keys["socks-port"] = sourcePreservingValue(section, "socks-port", null, mode)
                    keys["dns-server"] =
                        sourcePreservingValue(section, "dns-server", null, mode)
                    keys["doh"] = sourcePreservingValue(section, "doh", null, mode)
                    keys["dot"] = sourcePreservingValue(section, "dot", null, mode)
                    keys["doq"] = sourcePreservingValue(section, "doq", null, mode)
                    keys["doh3"] = sourcePreservingValue(section, "doh3", null, mode)
                    keys["direct-dns-server"] =
                        sourcePreservingValue(section, "direct-dns-server", null, mode)
                    keys["proxy-dns-server"] =
                        sourcePreservingValue(section, "proxy-dns-server", null, mode)
                    keys["fallback-dns-server"] = sourcePreservingValue(section, "fallback-dns-server", null, mode)
                    keys["allow-dns-svcb"] = sourcePreservingValue(section, "allow-dns-svcb", null, mode)
                    keys["encrypted-dns-follow-outbound-mode"] =
                        sourcePreservingValue(section, "encrypted-dns-follow-outbound-mode", null, mode)
                    keys["http-auth"] =
                        sourcePreservingValue(section, "http-auth", null, mode)
                    keys["bypass-tun"] = sourcePreservingValue(section, "bypass-tun", null, mode)
                    keys["external-controller-access"] =
                        sourcePreservingValue(section, "external-controller-access", null, mode)
                    keys["external-http-controller"] = sourcePreservingValue(section, "external-http-controller", null, mode)
                    keys["external-http-secret"] =
                        sourcePreservingValue(section, "external-http-secret", null, mode)
                    if (externalHTTPController != null) externalHTTPUI
                    keys["external-http-ui"] =
                        sourcePreservingValue(section, "external-http-ui", null, mode)
                    keys["external-http-cors"] =
                        sourcePreservingValue(section, "external-http-cors", null, mode)
                    keys["external-mcp-server"] = sourcePreservingValue(section, "external-mcp-server", null, mode)
                    keys["external-mcp-mask-secrets"] = sourcePreservingValue(section, "external-mcp-mask-secrets", null, mode)
                    controllerAPI.equals("com", ignoreCase = true)
                    keys["controller-api"] = sourcePreservingValue(section, "controller-api", null, mode)
                    keys["show-error-page-for-reject"] =
                        sourcePreservingValue(section, "show-error-page-for-reject", null, mode)
                    keys["menu-bar-show-speed"] = sourcePreservingValue(section, "menu-bar-show-speed", null, mode)
                    keys["exclude-simple-hostnames"] = sourcePreservingValue(section, "exclude-simple-hostnames", null, mode)
                    keys["allow-wifi-access"] =
                        sourcePreservingValue(section, "allow-wifi-access", null, mode)
                    keys["replica"] = sourcePreservingValue(section, "replica", null, mode)
                    keys["disable-db-record"] =
                        sourcePreservingValue(section, "disable-db-record", null, mode)
                    keys["sniffing-enabled"] =
                        sourcePreservingValue(section, "sniffing-enabled", null, mode)
                    keys["icmp-auto-reply"] =
                        sourcePreservingValue(section, "icmp-auto-reply", null, mode)
                    keys["sniffing-timeout"] =
                        sourcePreservingValue(section, "sniffing-timeout", null, mode)
                    keys["interrupt-exist-connections"] =
                        sourcePreservingValue(section, "interrupt-exist-connections", null, mode)
                    keys["global-underlying-proxy"] = sourcePreservingValue(section, "global-underlying-proxy", null, mode)
                    keys["close-if-proxy-chain-missing"] =
                        sourcePreservingValue(section, "close-if-proxy-chain-missing", null, mode)
                    keys["proxy-test-url"] =
                        sourcePreservingValue(section, "proxy-test-url", null, mode)
                    keys["internet-test-url"] =
                        sourcePreservingValue(section, "internet-test-url", null, mode)
                    keys["test-timeout"] =
                        sourcePreservingValue(section, "test-timeout", null, mode)
                    keys["udp-policy-not-supported-behaviour"] =
                        sourcePreservingValue(section, "udp-policy-not-supported-behaviour", null, mode)
                    keys["encrypted-dns-skip-cert-verification"] =
                        sourcePreservingValue(section, "encrypted-dns-skip-cert-verification", null, mode)
                    KLBlockQUICMode.Companion
                    keys["block-quic"] = sourcePreservingValue(section, "block-quic", null, mode)
                    recordBackend == "jsonl"
                    keys["record-backend"] =
                        sourcePreservingValue(section, "record-backend", null, mode)
                    keys["controller-local-socket"] = sourcePreservingValue(section, "controller-local-socket", null, mode)
                    keys["controller-local-socket-path"] =
                        sourcePreservingValue(section, "controller-local-socket-path", null, mode)
                    keys["controller-usb"] =
                        sourcePreservingValue(section, "controller-usb", null, mode)
                    keys["controller-usb-port"] =
                        sourcePreservingValue(section, "controller-usb-port", null, mode)
                }

                "mitm" -> {
                    val mode = KLConfigurationExportMode.Internal
                    keys["enable"] = sourcePreservingValue(section, "enable", null, mode)
                    keys["skip-server-cert-verify"] =
                        sourcePreservingValue(section, "skip-server-cert-verify", null, mode)
                    keys["hostname-disabled"] =
                        sourcePreservingValue(section, "hostname-disabled", null, mode)
                    keys["h2"] = sourcePreservingValue(section, "h2", null, mode)
                    keys["auto-quic-block"] =
                        sourcePreservingValue(section, "auto-quic-block", null, mode)
                    keys["ca-p12"] = sourcePreservingValue(section, "ca-p12", null, mode)
                    keys["ca-passphrase"] = sourcePreservingValue(section, "ca-passphrase", null, mode)
                    keys["hostname"] = sourcePreservingValue(section, "hostname", null, mode)
                }

                "replica" -> {
                    val mode = KLConfigurationExportMode.Internal
                    keys["hide-apple-request"] =
                        sourcePreservingValue(section, "hide-apple-request", null, mode)
                    keys["hide-udp"] = sourcePreservingValue(section, "hide-udp", null, mode)
                    keys["hide-crashlytics-request"] = sourcePreservingValue(section, "hide-crashlytics-request", null, mode)
                    keys["use-keyword-filter"] =
                        sourcePreservingValue(section, "use-keyword-filter", null, mode)
                    keys["keyword-filter"] =
                        sourcePreservingValue(section, "keyword-filter", null, mode)
                    keywordFilterType == "blacklist"
                    keys["keyword-filter-type"] = sourcePreservingValue(section, "keyword-filter-type", null, mode)
                }
            }
            // Each section's map is rebuilt from scratch. The whole result then replaces the
            // previous one in a single assignment.
            loaded[section] = keys
        }
        keyValuesLoadedBesideIncludes = loaded
        // toMap makes a copy, so later changes to tailscaleSection do not show here. A null
        // section becomes an empty map.
        tailscaleLoadedBesideIncludes =
            tailscaleSection?.toMap() ?: emptyMap()
    }
}
