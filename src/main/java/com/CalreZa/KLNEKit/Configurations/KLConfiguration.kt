package com.CalreZa.KLNEKit.Configurations

import com.CalreZa.KLNEKit.AdapterSocket.Factory.StringHelper
import com.CalreZa.KLNEKit.Configurations.Import.KLShareLinkImporter
import com.CalreZa.KLNEKit.Configurations.Policy.KLProxyProvider
import com.CalreZa.KLNEKit.Configurations.Rules.KLBodyRewrite
import com.CalreZa.KLNEKit.Configurations.Rules.KLHeaderRewrite
import com.CalreZa.KLNEKit.Configurations.Rules.KLHost
import com.CalreZa.KLNEKit.Configurations.Rules.KLHostType
import com.CalreZa.KLNEKit.Configurations.Rules.KLLine
import com.CalreZa.KLNEKit.Configurations.Rules.KLMock
import com.CalreZa.KLNEKit.Configurations.Rules.KLPolicyGroup
import com.CalreZa.KLNEKit.Configurations.Rules.KLPolicyGroupType
import com.CalreZa.KLNEKit.Configurations.Rules.KLRule
import com.CalreZa.KLNEKit.Configurations.Rules.KLRuleProvider
import com.CalreZa.KLNEKit.Configurations.Rules.KLRuleType
import com.CalreZa.KLNEKit.Configurations.Rules.KLSSIDSuspend
import com.CalreZa.KLNEKit.Configurations.Rules.KLURLRewrite
import com.CalreZa.KLNEKit.DNS.KLDoHEndpoint
import com.CalreZa.KLNEKit.Manager.KLBlockQUICMode
import com.CalreZa.KLNEKit.Manager.KLLogLevel
import com.CalreZa.KLNEKit.Manager.KLLogManager
import com.CalreZa.KLNEKit.Manager.KLLogNotify
import com.CalreZa.KLNEKit.Manager.KLLogSection
import com.CalreZa.KLNEKit.Manager.KLLogWarning
import com.CalreZa.KLNEKit.Network.KLuTLSSocket
import com.CalreZa.KLNEKit.Utils.KLServerInfoRedactor
import com.CalreZa.KLNEKit.Utils.KLUtils
import java.io.File
import java.io.IOException
import java.io.OutputStream
import java.io.OutputStreamWriter
import java.net.URI
import java.net.URL
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.ArrayList
import java.util.LinkedHashMap
import java.util.LinkedHashSet
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import java.util.regex.Pattern

class KLConfiguration {
    companion object {
        const val REDACTED_PLACEHOLDER:String = "<redacted>"

        /**
         * A single switch is shared by every instance, and it starts off.
         */
        private val redactServerInfoSwitch = AtomicBoolean(false)

        /**
         * Patterns compiled once and shared by all instances.
         */
        private val GENERAL_INTEGER_PREFIX: Regex = Regex("^[+-]?[0-9]+")

        /** A section header as the parser takes it (lowercased): only letters between the brackets. */
        private val SECTION_HEADER_PATTERN: Pattern = Pattern.compile("\\[[a-z]*?\\]")

        /**
         * This matches the leading number only. "1.5e3s" gives "1.5e3", and ".5" and "5." are both
         * accepted.
         */
        private val GENERAL_DECIMAL_PREFIX: Regex =
            Regex("^[+-]?(?:[0-9]+(?:\\.[0-9]*)?|\\.[0-9]+)(?:[eE][+-]?[0-9]+)?")

        private val URL_AUTHORITY_PATTERN: Regex = Regex("(?i)(?:[a-z][a-z0-9+.-]{0,31}://|\\b(?:doh3|doh|doq|dot):(?!//))([^/?#\\s,;\"'|<>]+)")

        // Scanner for comma-separated `key=value` pairs. A quoted value may be empty and may contain
        // escaped quotes (`\"`) or commas. `\\.` lets the quoted group swallow `\"` without terminating,
        // and an unquoted value stays free of `,` so the scan stops exactly at a separating comma.
        private val SCRIPT_PARAMETER_PATTERN: Regex =
            Regex("((?:^|,)[ \\t]*([A-Za-z0-9_.-]+)[ \\t]*=[ \\t]*)(\"(?:\\\\.|[^\"\\\\])*+\"|[^,]*)")

        /**
         * It matches "#!MANAGED-CONFIG" or "#! include" at the start of a line, in any case.
         */
        private val SERVER_URL_DIRECTIVE: Regex = Regex("^#!\\s*(?:MANAGED-CONFIG|include)\\b", RegexOption.IGNORE_CASE)

        /**
         * Group 2 is the value, either quoted or running up to the next comma.
         */
        private val GROUP_SERVER_PARAMETER: Regex =
            Regex("(?i)((?:^|,)\\s*(?:policy-path|url|external-policy-modifier)\\s*=\\s*)(\"(?:\\\\.|[^\"\\\\])*+\"|[^,]+)")

        /**
         * The key may follow the line start, a comma or an "=", so nested "key=url=..." forms also
         * match.
         */
        private val PROVIDER_SERVER_PARAMETER: Regex =
            Regex("(?i)((?:^|[,=])\\s*(?:url|path)\\s*=\\s*)(\"(?:\\\\.|[^\"\\\\])*+\"|[^,]+)")

        /**
         * Group 2 is the rule-set target. It stops at a comma, a parenthesis or whitespace.
         */
        private val RULE_SET_URL: Regex =
            Regex("(?i)(\\b(?:RULE-SET|DOMAIN-SET)\\s*,\\s*)([^,()\\s]+)")

        private val SCRIPT_PATH_PARAMETER: Regex =
            Regex("(?i)((?:^|[,=])\\s*script-path\\s*=\\s*)(\"(?:\\\\.|[^\"\\\\])*+\"|[^,]+)")

        /**
         * Group 2 is the whole server list after "= server:". Spaces around its commas are
         * allowed.
         */
        private val HOST_SERVER_VALUE: Regex =
            Regex("(?i)(=\\s*(?:server|doh3|doh|dot|doq)\\s*:\\s*)([^\\s,]+(?:\\s*,\\s*[^\\s,]+)*)")

        /**
         * DNS-related lookups:
         *   - ENCRYPTED_DNS_SERVER_KEY: keys such as doh-server, dot-server, doq-server and doh3-server.
         *   - DNS_KEYWORD_ENTRIES: DNS entries that are keywords rather than server addresses.
         *   - RESOLVER_LIST_KEYS: keys whose values are lists of resolvers.
         */
        private val ENCRYPTED_DNS_SERVER_KEY: Regex =
            Regex("do[hqt]3?-server")

        private val DNS_KEYWORD_ENTRIES: Set<String> =
            setOf("system", "syslib", "dhcp")

        private val RESOLVER_LIST_KEYS: Set<String> =
            setOf("dot", "doh", "doq", "doh3", "doh-server", "doh-service")

        /**
         * The placeholder is an allowed run inside the URL, so a redacted URL still matches as one
         * token even though < and > are otherwise excluded. The lookbehind stops a match of "doh:"
         * inside a longer word such as "xdoh:".
         */
        private val URL_IN_LINE: Regex =
            Regex("(?:[A-Za-z][A-Za-z0-9+.-]{0,31}://|(?<![A-Za-z0-9+.-])(?i:doh3|doh|doq|dot):(?!//))(?:[^\\s,\"'<>()]|$REDACTED_PLACEHOLDER)++")

        /**
         * The name inside {{{name}}} may be empty.
         */
        private val MODULE_VARIABLE_PATTERN: Regex = Regex("\\{\\{\\{([^}]*)\\}\\}\\}")

        private val WIREGUARD_ENDPOINT_PATTERN: Regex = Regex("endpoint\\s*=\\s*\"?([^,)\"\\s]+)", RegexOption.IGNORE_CASE)

        /**
         * A key with a letter or hyphen directly before it, such as "x-public-key", is not
         * matched.
         */
        private val WIREGUARD_PEER_KEY_PATTERN: Regex = Regex("(?<![A-Za-z-])public-key\\s*=\\s*\"?([^,)\"\\s]+)", RegexOption.IGNORE_CASE)

        /**
         * WireGuard option names that only AmneziaWG uses; AMNEZIA_CHAIN_KEYS are its i1–i5 keys.
         */
        private val AMNEZIA_CHAIN_KEYS: Set<String> =
            setOf("i1", "i2", "i3", "i4", "i5")

        /**
         * This set also contains the i1–i5 chain keys.
         */
        private val AWG_ONLY_KEYS: Set<String> =
            setOf("jc", "jmin", "jmax", "s1", "s2", "s3", "s4", "h1", "h2", "h3", "h4", "i1", "i2", "i3", "i4", "i5")

        private val KEY_VALUE_SECTIONS: Set<String> = setOf("general", "replica", "mitm")

        private val DNS_SECTION_GENERAL_KEYS: Set<String> = setOf(
            "dns-server",
            "direct-dns-server",
            "proxy-dns-server",
            "encrypted-dns-server",
            "allow-dns-svcb",
            "encrypted-dns-follow-outbound-mode",
            "fallback-dns-server",
            "encrypted-dns-skip-cert-verification",
            "doh",
            "doh-server",
            "doh-service",
            "dot",
            "doq",
            "doh3",
            "hijack-dns",
            "always-real-ip"
        )

        /**
         * Each key is paired with the alternative names listed for it. For example, "port" is
         * paired with "http-listen".
         */
        private val SOURCE_KEY_ALIASES: Map<String, List<String>> = mapOf(
            Pair(
                "doh",
                listOf(
                    "doh-service",
                    "doh-server",
                    "encrypted-dns-server"
                )
            ),
            Pair("dot", listOf("encrypted-dns-server")),
            Pair("doq", listOf("encrypted-dns-server")),
            Pair("doh3", listOf("encrypted-dns-server")),
            Pair("port", listOf("http-listen")),
            Pair("socks-port", listOf("socks5-listen")),
            Pair("external-http-controller", listOf("http-api")),
            Pair("external-http-secret", listOf("http-api-secret")),
            Pair("external-http-ui", listOf("http-api-ui", "http-api-web-dashboard")),
            Pair("external-http-cors", listOf("http-api-cors")),
            Pair("hide-crashlytics-request", listOf("hide-crash-reporter-request"))
        )

        private val APPENDABLE_OBJECT_SECTIONS: Set<String> = setOf(
            "proxy",
            "proxygroup",
            "ruleprovider",
            "proxyprovider",
            "rule",
            "host",
            "urlrewrite",
            "headerrewrite",
            "maplocal",
            "bodyrewrite",
            "script",
            "module",
            "ssidsetting",
            "ssidsuspend"
        )

        /**
         * "module" is appendable but missing from this set, and this is the only difference from
         * APPENDABLE_OBJECT_SECTIONS.
         */
        private val ORDERED_OBJECT_SECTIONS: Set<String> = setOf(
            "proxy",
            "proxygroup",
            "ruleprovider",
            "proxyprovider",
            "rule",
            "host",
            "urlrewrite",
            "headerrewrite",
            "maplocal",
            "bodyrewrite",
            "script",
            "ssidsetting",
            "ssidsuspend"
        )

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

        @JvmStatic
        var redactServerInfo: Boolean
            get() = redactServerInfoSwitch.get()
            set(value) {
                // AtomicBoolean makes a change visible to every thread reading the switch.
                redactServerInfoSwitch.set(value)
            }

        /**
         * Each error is both attached to a "[Tailscale]" line and logged.
         */
        private fun validateTailscaleSectionFlag(configuration: KLConfiguration, s: String) {
            val line = KLLine("[Tailscale]")
            line.error = s
            configuration.errorLines.add(line)
            configuration.logConfigurationError(s)
        }

        private fun isDNSServerKey(key: String): Boolean {
            // matches() must cover the whole key, so this is an exact compare.
            if (!ENCRYPTED_DNS_SERVER_KEY.matches(key)) {
                if (key.endsWith("dns-server")) {
                    // What precedes "dns-server" must be empty or dash-separated lowercase alphanumeric words.
                    val prefix = key.substring(0, key.length - 10)
                    if (prefix.length == 0) {
                        return true
                    }
                    if (prefix.endsWith("-")) {
                        // "fallback-dns-server" passes. "-dns-server" and "a--dns-server" fail on
                        // an empty word, "Fallback-dns-server" fails on the uppercase letter, and
                        // "xdns-server" fails for lacking the dash.
                        val words = prefix.dropLast(1).split('-')
                        if (words.isEmpty()) {
                            return true
                        }
                        for (word in words) {
                            if (word.length > 0) {
                                for (ch in word) {
                                    if ((ch < 'a' || ch > 'z') && (ch < '0' || ch > '9')) {
                                        return false
                                    }
                                }
                                continue
                            }
                            return false
                        }
                        return true
                    }
                }
                return false
            }
            return true
        }

        fun applyClientFingerprint(global: String, policies: List<KLPolicy>) {
            // An empty global fingerprint leaves every policy untouched.
            if (global.length == 0) {
                return
            }
            if (!policies.isEmpty()) {
                if (!KLuTLSSocket.isSupportedFingerprintName(global)) {
                    val manager = KLLogManager
                    val level = KLLogLevel.Warning
                    // The warning is written only when warnings pass the file log level and some
                    // section is enabled. Either way, no policy is changed.
                    if (level.priority <= manager.fileLogLevel.priority && manager.logSection != KLLogSection.None.mask) {
                        manager.logFromCaller({ "Unsupported global client fingerprint: $global" }, level)
                        return
                    }
                } else {
                    for (policy in policies) {
                        val tranOptions: KLPolicyTransferOptions = policy.tranOptions
                        // A policy's own fingerprint always wins, and only policies without one
                        // inherit the global.
                        if (tranOptions.fingerprint.length > 0) {
                            continue
                        }
                        // Policies that always run over TLS even without the tls option.
                        val impliesTLS = policy.type == KLPolicyType.ShadowTLS || policy.type == KLPolicyType.AnyTLS
                                || (tranOptions.reality && (policy.type == KLPolicyType.VLESS
                                || policy.type == KLPolicyType.Trojan || policy.type == KLPolicyType.VMess))
                                || (policy.type == KLPolicyType.SS && tranOptions.shadowTLSPassword.length > 0)
                        if (!tranOptions.tls && !impliesTLS) {
                            continue
                        }
                        // SS inherits only with TLS plus WebSocket or with a ShadowTLS password.
                        // TLS policies of types not listed here get nothing.
                        when (policy.type) {
                            KLPolicyType.Trojan, KLPolicyType.VMess, KLPolicyType.VLESS, KLPolicyType.ShadowTLS -> {
                                tranOptions.inheritedFingerprint = global
                            }
                            KLPolicyType.SS -> {
                                if (tranOptions.tls && tranOptions.wsEnable || tranOptions.shadowTLSPassword.length > 0) {
                                    tranOptions.inheritedFingerprint = global
                                }
                            }
                            KLPolicyType.Mono -> {
                                tranOptions.inheritedFingerprint = global
                            }
                            KLPolicyType.AnyTLS -> {
                                tranOptions.inheritedFingerprint = global
                            }
                            else -> {
                            }
                        }
                    }
                }
            }
        }

        internal fun moduleLine(url: URL): String {
            if (!url.protocol.equals("file", true)) {
                // Non-file URLs keep their full text.
                return url.toString()
            } else {
                // toURI().path yields the percent-decoded path. If toURI throws or the path is
                // empty, the raw URL path is used instead.
                val uri: String? = runCatching { url.toURI().path }.getOrNull()
                if (uri != null && uri.length > 0) {
                    return uri
                } else {
                    return url.path
                }
            }
        }

        internal fun moduleURL(value: String): URL? {
            var path: String
            var home: String?
            if (value.length == 0) {
                return null
            } else {
                path = value.trim()
                // Values starting with "/" or "~" are file paths. Anything else must parse as a
                // URL, or the result is null.
                if (path.startsWith("/") || path.startsWith("~")) {
                    home = System.getProperty("user.home")
                    if (home === null) {
                        home = ""
                    }
                    if (path == "~") {
                        path = home
                    } else if (path.startsWith("~/")) {
                        // With home "/home/u/", "~/mods/a.conf" gives "/home/u/mods/a.conf";
                        // trimming the slash avoids "//". With no user.home, "~/x" becomes "/x". A
                        // form like "~name/x" is not expanded and resolves against the working
                        // directory.
                        path = home.trimEnd('/') + path.substring(1)
                    }
                    return runCatching { File(path).toURI().toURL() }.getOrNull()
                } else {
                    return runCatching { URL(value) }.getOrNull()
                }
            }
        }

        fun refusesOwnClientFingerprint(policy: KLPolicy): Boolean {
            var useModernVLESS: Boolean
            var underTLSStream: Boolean
            var xtlsWithoutVision: Boolean
            val t: KLPolicyTransferOptions = policy.tranOptions
            val fingerprint: String = t.fingerprint
            val companion = KLuTLSSocket.Companion
            // Only fingerprints that KLuTLSSocket reports as refused go on to the transport checks
            // below.
            if (!companion.refusesFingerprint(fingerprint, true)) {
                return false
            } else {
                // XHTTP restricted to h3 runs over QUIC instead of a TLS stream.
                val quicOnly: Boolean = t.xhttpEnable && t.tls && t.alpn.size == 1 && t.alpn.last() == "h3"
                val type: KLPolicyType = policy.type
                if (type !== KLPolicyType.Trojan && type !== KLPolicyType.VMess) {
                    if (type === KLPolicyType.VLESS) {
                        if (t.reality) {
                            return true
                        } else {
                            // gRPC always qualifies. Otherwise the stream must be TLS (tls, or
                            // xtls with the vision flow), and xtls with any other flow also needs
                            // xhttp.
                            useModernVLESS = t.flow == "xtls-rprx-vision"
                            xtlsWithoutVision = t.xtls && !useModernVLESS
                            underTLSStream = t.tls || t.xtls && useModernVLESS
                            if (quicOnly) {
                                return false
                            } else if (t.grpcEnable || underTLSStream && (!xtlsWithoutVision || t.xhttpEnable)) {
                                return !companion.isNoneFingerprint(fingerprint)
                            } else {
                                return false
                            }
                        }
                    } else if (type === KLPolicyType.ShadowTLS) {
                        return true
                    } else if (type !== KLPolicyType.SS) {
                        if (type !== KLPolicyType.SSR) {
                            if (type === KLPolicyType.Mono) {
                                return t.tls && !companion.isNoneFingerprint(fingerprint)
                            } else if (type === KLPolicyType.AnyTLS) {
                                return !companion.isNoneFingerprint(fingerprint)
                            } else {
                                return false
                            }
                        }
                    }
                    // SS and SSR reach here. A ShadowTLS password refuses outright, while TLS over
                    // WebSocket refuses unless the fingerprint is none.
                    if (t.shadowTLSPassword.length > 0) {
                        return true
                    } else if (t.wsEnable && t.tls) {
                        return !companion.isNoneFingerprint(fingerprint)
                    } else {
                        return false
                    }
                } else if (t.reality) {
                    return true
                } else if (quicOnly) {
                    return false
                } else if (!t.tls && !(t.grpcEnable)) {
                    return false
                } else {
                    return !companion.isNoneFingerprint(fingerprint)
                }
            }
        }

        fun warnRefusedClientFingerprints(policies: List<KLPolicy>) {
            for (policy in policies) {
                // This warns once per refusing policy, under the same log gating as the global
                // fingerprint warning.
                if (refusesOwnClientFingerprint(policy)) {
                    val manager = KLLogManager
                    val level = KLLogLevel.Warning
                    if (level.priority <= manager.fileLogLevel.priority && manager.logSection != KLLogSection.None.mask) {
                        manager.logFromCaller({ "Policy refuses its own client fingerprint: $policy" }, level)
                    }
                }
            }
        }

        internal fun mitmHostsFromHostnameValue(value: String): List<String> {
            var pattern: String
            var lowered: String
            val hosts: MutableList<String> = ArrayList()
            for (item in value.split(",")) {
                pattern = item.trim()
                if (pattern.length == 0) {
                    continue
                }
                lowered = pattern.lowercase(Locale.ROOT)
                if (lowered.startsWith("%append%")) {
                    // Only one prefix is stripped. It is matched case-insensitively, and the host
                    // text keeps its case. For example, " %APPEND% *.a.com, ,b.com" gives
                    // ["*.a.com", "b.com"].
                    pattern = pattern.substring("%append%".length  /*8*/)
                } else if (lowered.startsWith("%insert%")) {
                    pattern = pattern.substring("%insert%".length  /*8*/)
                }
                pattern = pattern.trim()
                if (pattern.length > 0) {
                    hosts.add(pattern)
                }
            }
            return hosts
        }
    }

    /**
     * sourceLineNum is null for lines that came from includes.
     */
    class ExpandedLine {
        val text: String
        val sourceLineNum: Int?

        constructor(text: String, sourceLineNum: Int?) {
            this.text = text
            this.sourceLineNum = sourceLineNum
        }
    }

    var allowDNSSVCB: Boolean = false
    var allowWifiAccess: Boolean = false
    private var blockQUICWrittenAs: String? = null
    var closeIfProxyChainMissing: Boolean? = null
    var configStrict: Boolean = false
    var configUrl: String? = null
    var controllerLocalSocket: Boolean = false
    var controllerLocalSocketPath: String? = null
    var controllerUSB: Boolean = false
    private var currentInlineRuleset: KLRuleProvider? = null
    private var currentInlineRulesetLineNum: Int = 0
    private var currentInlineRulesetLines: MutableList<String>? = null
    var disableDB: Boolean = false
    var dnsPort: Int = 0
    var encryptedDNSFollowOutboundMode: Boolean = false
    var encryptedDNSSkipCertVerification: Boolean = false
    var excludeSimpleHostnames: Boolean = false
    var externalAccess: URL? = null
    var externalHTTPCORS: Boolean = false
    var externalHTTPController: URL? = null
    internal var externalHTTPControllerDeclaredInSource: Boolean = false
    var externalHTTPSecret: String? = null
    var externalMCPServer: URL? = null
    private var fallbackDNSSeedLineNum: Int? = null
    private var fallbackDNSSeededBySystemFlag: Boolean = false
    var hideAppleRequest: Boolean = false
    var hideCrashlyticsRequest: Boolean = false
    var hideUDP: Boolean = false

    /**
     * This is volatile so that an index built on one thread is seen by the others.
     */
    @Volatile
    private var hostRowIndexCache: KLHostRowIndex? = null

    var interruptExistConnections: Boolean = false
    private var keyValuesLoadedBesideIncludes: Map<String, Map<String, String?>>? = null
    var keywordFilter: Boolean = false
    var mitm_AutoQUICBlock: Boolean = false
    var mitm_Enabled: Boolean = false
    var mitm_SkipCertVerify: Boolean = false
    var networkFrameworkEnabled: Boolean = false
    var ntpEnabled: Boolean = false
    var recordTraffic: Boolean = false
    var showErrorPageForReject: Boolean = false
    var showSpeedOnMenubar: Boolean = false
    var sniffingEnabled: Boolean = false
    private var tailscaleLoadedBesideIncludes: Map<String, String>? = null
    var tailscaleSection: MutableMap<String, String>? = null
    var testTimeout: Long = 0L

    @Volatile
    internal var inheritedProfileFolder: String? = null

    private val moduleArguments: Map<String, String>?
    private var lines: List<String>
    private val moduleArgumentDefaults: MutableMap<String, String>
    private val moduleVariableLineNums: MutableSet<Int>
    private var unresolvedIncludeDirectives: List<String>
    var errorLines: MutableList<KLLine>
    var readSystemHosts: Boolean
    var configInterval: Int
    private var parsedConfigInterval: Int
    var logLevel: KLLogLevel
    var logSection: KLLogSection
    var ntpServers: List<String>
    var IPv6Enabled: Boolean
    var optimisticDNS: Boolean
    var skipProxy: List<String>
    var hijackDNS: List<String>
    var tunExcludedRoutes: List<String>
    var tunIncludedRoutes: List<String>
    var tunIpv4Address: String
    var tunIpv4Netmask: String
    var icmpAutoReply: Boolean
    var sniffingTimeout: Double
    var blockQUIC: KLBlockQUICMode
    var httpInterface: String
    var httpPort: Int
    var socksInterface: String
    var socksPort: Int
    var dnsServers: List<String>
    var dohServices: List<String>
    var dotServices: List<String>
    private val aliasSeededDNSKeys: MutableSet<String>
    private val canonicalizedSourceLines: MutableMap<Int, String>
    private val hostSSIDLineNums: MutableSet<Int>
    var alwaysRealIPs: List<String>
    var directDNSServers: List<String>
    var proxyDNSServers: List<String>
    var fallbackDNSServers: List<String>
    private val inlineRulesetSourceSnapshots: MutableMap<Int, Pair<String, MutableList<String>>>
    var bypassTUN: List<String>
    var bypassSystem: Boolean
    var recordBackend: String
    var globalClientFingerprint: String
    var globalUnderlyingProxy: String
    var controllerUSBPort: Int
    var controllerAPI: String
    var keywordFilterType: String
    var proxyTestURL: String
    var internetTestURL: String
    var udpPolicyNotSupportedBehaviour: String
    var keywords: List<String>
    var policies: List<KLPolicy>
    var policyGroups: List<KLPolicyGroup>
    var rules: List<KLRule>
    var ruleProviders: List<KLRuleProvider>
    var proxyProviders: List<KLProxyProvider>
    private var preservedRuleLines: List<String>
    var hosts: List<KLHost>
    var URLRewrites: List<KLURLRewrite>
    var headerRewrites: List<KLHeaderRewrite>
    var mocks: List<KLMock>
    var suspends: List<KLSSIDSuspend>
    var wireGuardSections: MutableMap<String, MutableMap<String, String>>
    private val wireGuardSectionsWithPeer: MutableSet<String>
    internal var wireGuardSectionKinds: MutableMap<String, String>
    private var currentWireGuardSectionName: String
    private val parsedObjectLineNums: MutableMap<String, MutableSet<Int>>
    var doqServers: List<String>
    var doh3Services: List<String>
    var authArray: List<String>
    var bodyRewrites: List<KLBodyRewrite>
    var scripts: List<KLSJSScript>
    var modules: List<String>
    private var exportLineCount: Int
    private var sourceLines: List<String>
    private var lineNumbers: IntArray
    private var wireGuardSectionsAtLoad: Map<String, Map<String, String>>
    var externalHTTPUI: Boolean
    var externalMCPMaskSecrets: Boolean
    var mitm_HostnameDisabled: List<String>
    var mitm_H2Enabled: Boolean
    var mitm_P12: String
    var mitm_Pass: String
    var mitm_Hosts: List<String>
    internal val includeBasePath: String?
    var exist: Boolean
    private var parsedConfigUrl: String? = null
    private var parsedConfigStrict: Boolean = false
    private var credentialIncludeDirectives: List<Pair<Int, String>>
    constructor() : this(null, null, null, null)

    constructor(path: String? = null, content: String? = null, moduleArguments: Map<String, String>? = null, filePath: String? = null) {
        this.moduleArguments = moduleArguments
        lines = emptyList()
        moduleArgumentDefaults = LinkedHashMap()
        moduleVariableLineNums = LinkedHashSet()
        unresolvedIncludeDirectives = emptyList()
        errorLines = ArrayList()
        readSystemHosts = true
        // -1 is the default when no interval has been parsed. parsedConfigInterval mirrors it
        // until processing runs.
        configInterval = -1
        parsedConfigInterval = -1
        logLevel = KLLogLevel.Warning
        logSection = KLLogSection.All
        ntpServers = emptyList()
        IPv6Enabled = true
        optimisticDNS = true
        skipProxy = emptyList()
        hijackDNS = emptyList()
        tunExcludedRoutes = emptyList()
        tunIncludedRoutes = emptyList()
        tunIpv4Address = "198.18.0.4"
        tunIpv4Netmask = "255.254.0.0"
        icmpAutoReply = true
        sniffingTimeout = 0.1
        blockQUIC = KLBlockQUICMode.Off
        httpInterface = "127.0.0.1"
        httpPort = 8118
        socksInterface = "127.0.0.1"
        socksPort = 8119
        dnsServers = emptyList()
        dohServices = emptyList()
        dotServices = emptyList()
        aliasSeededDNSKeys = LinkedHashSet()
        canonicalizedSourceLines = LinkedHashMap()
        hostSSIDLineNums = LinkedHashSet()
        alwaysRealIPs = emptyList()
        directDNSServers = emptyList()
        proxyDNSServers = emptyList()
        fallbackDNSServers = emptyList()
        inlineRulesetSourceSnapshots = LinkedHashMap()
        bypassTUN = emptyList()
        bypassSystem = true
        recordBackend = "jsonl"
        globalClientFingerprint = ""
        globalUnderlyingProxy = ""
        controllerUSBPort = 3004
        controllerAPI = "com"
        keywordFilterType = "whitelist"
        proxyTestURL = ""
        internetTestURL = ""
        udpPolicyNotSupportedBehaviour = "REJECT"
        keywords = emptyList()
        policies = emptyList()
        policyGroups = emptyList()
        rules = emptyList()
        ruleProviders = emptyList()
        proxyProviders = emptyList()
        preservedRuleLines = emptyList()
        hosts = emptyList()
        URLRewrites = emptyList()
        headerRewrites = emptyList()
        mocks = emptyList()
        suspends = emptyList()
        this.wireGuardSections = LinkedHashMap()
        wireGuardSectionsWithPeer = LinkedHashSet()
        wireGuardSectionKinds = LinkedHashMap()
        currentWireGuardSectionName = ""
        parsedObjectLineNums = LinkedHashMap()
        doqServers = emptyList()
        doh3Services = emptyList()
        authArray = emptyList()
        bodyRewrites = emptyList()
        scripts = emptyList()
        modules = emptyList()
        this.exportLineCount = 2147483647
        sourceLines = emptyList()
        lineNumbers = IntArray(0)
        wireGuardSectionsAtLoad = emptyMap()
        externalHTTPUI = true
        externalMCPMaskSecrets = true
        mitm_HostnameDisabled = emptyList()
        mitm_H2Enabled = true
        mitm_P12 = ""
        mitm_Pass = ""
        mitm_Hosts = emptyList()
        // Includes resolve against the directory of path, or against filePath when path is null or
        // empty. For a bare file name, getParent returns null.
        includeBasePath =
            (if (path == null || path.length == 0) filePath else File(path).getParent())
        try {
            if (path != null && path.length != 0) {
                val file = File(path)
                if (file.exists() && file.canRead()) {
                    lines = file.readLines()
                }
            }
            // The content fallback is used only when the file gave no lines, for example when it
            // is missing, unreadable or empty. A failing read skips it, because both steps share
            // one try block. Only CRLF is normalized. Content ending in a newline leaves a
            // trailing empty line.
            if (lines.isEmpty()
                && content != null && content.length != 0
            ) lines = content.replace(
                "\r\n",
                "\n"
            ).split("\n")
        } catch (e: Exception) {
            print(e)
        }
        if (!lines.isEmpty()) {
            val list = ArrayList<String>()
            sourceLines = lines
            // exportLineCount is set to the source size before includes are expanded. Without
            // loaded lines it stays at Int.MAX_VALUE.
            this.exportLineCount = sourceLines.size
            // The top file's canonical path is put in visited before expansion starts.
            // canonicalPath may throw, and runCatching then leaves visited empty.
            val visited = LinkedHashSet<String>()
            val canonicalPath =
                if (path == null) null
                else runCatching { File(path).canonicalPath }.getOrNull()
            if (canonicalPath != null) visited.add(canonicalPath)
            val expanded = linesByExpandingIncludes(
                lines,
                includeBasePath,
                0,
                visited,
                list
            )
            // Lines pulled in from includes get numbers after the last source line.
            var nextLineNum = this.exportLineCount
            lines = expanded.map { it.text }

            val numbers = IntArray(expanded.size)
            for (index in numbers.indices) {
                // Lines from includes have no source number, so they are numbered after the last
                // source line. With 10 source lines, the first included line gets 11 and the next
                // gets 12.
                numbers[index] = expanded[index].sourceLineNum ?: ++nextLineNum
            }

            lineNumbers = numbers
            // The expansion fills list as it goes, and that list is kept as
            // unresolvedIncludeDirectives.
            unresolvedIncludeDirectives = list
        }
        this.exist = !lines.isEmpty()
        if (!exist) {
            // Only the no-argument constructor may produce an empty configuration. A given path or
            // content that yields no lines throws, and this includes an empty string.
            if (path != null || content != null) throw Exception(
                "Error"
            )
        } else {
            processLines()
            // These snapshots are taken after processLines, so they hold the parsed values. Later
            // changes to the public fields leave them untouched.
            snapshotValuesLoadedBesideIncludes()
            // Each inner map is copied, so later edits to wireGuardSections do not reach the
            // load-time copy.
            wireGuardSectionsAtLoad = this.wireGuardSections.mapValues { it.value.toMap() }
            parsedConfigUrl = configUrl
            parsedConfigInterval = configInterval
            parsedConfigStrict = configStrict
        }
        credentialIncludeDirectives = emptyList()
    }

    /**
     * Builds from content while reusing another configuration's module arguments and revision
     * folder. Because path is null, that folder becomes includeBasePath.
     */
    constructor(content: String, configuration: KLConfiguration?) : this(
        content = content,
        moduleArguments = configuration?.moduleArguments,
        filePath = revisionFolderOf(configuration)
    ) {
        val folder = revisionFolderOf(configuration)
        // A null folder leaves inheritedProfileFolder unchanged.
        if (folder != null) inheritedProfileFolder = folder
    }

    /**
     * Entries are trimmed and blanks dropped before merging. For example, [" a ", "", "b"] merges
     * as ["a", "b"]. The local sourceLines shadows the field.
     */
    private fun addAlwaysRealIPs(value: List<String>) {
        val alwaysRealIPs =
            this.alwaysRealIPs
        val list = ArrayList<String>(value.size)

        for (element in value) {
            list.add(element.trim())
        }

        val sourceLines = ArrayList<String>()

        for (element in list) {
            if (element.length > 0) sourceLines.add(element)
        }

        this.alwaysRealIPs = mergeUnique(
            alwaysRealIPs,
            sourceLines
        )
    }

    // Writes the canonical text of the configuration, section by section.
    private fun appendCanonicalConfiguration(mode: KLConfigurationExportMode, appendable: Appendable) {
        // Computed once, so every redacted field in this export follows the same decision.
        val redact = shouldRedact(mode)
        val activeConfigUrl = configUrl
        // The managed-config header is emitted only when configUrl is non-null and non-blank, and
        // it comes before [General].
        if (!activeConfigUrl.isNullOrBlank()) {
            appendable.append(managedConfigHeaderString()).append('\n')
        }
        appendable.append("[General]\n")
        if (globalClientFingerprint.isNotEmpty()) {
            appendable.append("global-client-fingerprint = ").append(globalClientFingerprint).append('\n')
        }
        if (globalUnderlyingProxy.isNotEmpty()) {
            appendable.append("global-underlying-proxy = ").append(globalUnderlyingProxy).append('\n')
        }
        // Null means the key was never set, and then no line is written. An explicit false is
        // still written.
        closeIfProxyChainMissing?.let { closeIfProxyChainMissing ->
            appendable.append("close-if-proxy-chain-missing = ").append(closeIfProxyChainMissing.toString()).append('\n')
        }
        appendable.append("ipv6 = ").append(IPv6Enabled.toString()).append('\n')
        appendable.append("network-framework = ").append(networkFrameworkEnabled.toString()).append('\n')
        appendable.append("optimistic-dns = ").append(optimisticDNS.toString()).append('\n')
        appendable.append("bypass-system = ").append(bypassSystem.toString()).append('\n')
        appendable.append("loglevel = ")
        // Any level not listed here is written as "notify".
        appendable.append(
            when (logLevel) {
                KLLogLevel.None -> "none\n"
                KLLogLevel.Fatal -> "fatal\n"
                KLLogLevel.Warning -> "warning\n"
                KLLogLevel.Info -> "info\n"
                KLLogLevel.Verbose -> "verbose\n"
                KLLogLevel.Developer -> "developer\n"
                KLLogLevel.Developing -> "developing\n"
                else -> "notify\n"
            }
        )
        // List values are joined with ", ". For example, two servers a and b give "ntp-server = a,
        // b".
        if (ntpServers.isNotEmpty()) {
            appendable.append("ntp-server = ").append(ntpServers.joinToString(", ")).append('\n')
        }
        if (ntpEnabled) {
            appendable.append("ntp-enabled = true\n")
        }
        if (skipProxy.isNotEmpty()) {
            appendable.append("skip-proxy = ").append(skipProxy.joinToString(", ")).append('\n')
        }
        if (hijackDNS.isNotEmpty()) {
            appendable.append("hijack-dns = ").append(hijackDNS.joinToString(", ")).append('\n')
        }
        if (alwaysRealIPs.isNotEmpty()) {
            appendable.append("always-real-ip = ").append(alwaysRealIPs.joinToString(", ")).append('\n')
        }
        if (tunExcludedRoutes.isNotEmpty()) {
            appendable.append("tun-excluded-routes = ").append(tunExcludedRoutes.joinToString(", ")).append('\n')
        }
        if (tunIncludedRoutes.isNotEmpty()) {
            appendable.append("tun-included-routes = ").append(tunIncludedRoutes.joinToString(", ")).append('\n')
        }
        // The TUN address and netmask are always written, even when empty.
        appendable.append("tun-ipv4-address = ").append(tunIpv4Address).append('\n')
        appendable.append("tun-ipv4-netmask = ").append(tunIpv4Netmask).append('\n')
        appendable.append("sniffing-enabled = ").append(sniffingEnabled.toString()).append('\n')
        // Only the non-default value is written. When true, the key is left out, so reading the
        // output back must treat a missing key as true. The same applies to
        // external-mcp-mask-secrets and read-etc-hosts below.
        if (!icmpAutoReply) {
            appendable.append("icmp-auto-reply = false\n")
        }
        // Seconds are written as whole milliseconds.
        appendable.append("sniffing-timeout = ").append((sniffingTimeout * 1000).toLong().toString()).append('\n')
        appendable.append("interrupt-exist-connections = ").append(interruptExistConnections.toString()).append('\n')
        // Off writes no line at all. Otherwise the spelling read from the file is kept when
        // spellingMatches accepts it for the current mode, so a re-export does not rewrite it. Any
        // other case falls back to the mode's canonical configValue. The !! is only reached on
        // that accepted branch.
        if (blockQUIC != KLBlockQUICMode.Off) {
            val written = if (KLBlockQUICMode.spellingMatches(blockQUICWrittenAs, blockQUIC)) {
                blockQUICWrittenAs!!
            } else {
                blockQUIC.configValue
            }
            appendable.append("block-quic = ").append(written).append('\n')
        }
        // The port goes out only together with its interface. A blank interface drops the port
        // line too, whatever httpPort holds. SOCKS below follows the same rule.
        if (!httpInterface.isBlank()) {
            appendable.append("interface = ").append(httpInterface).append('\n').append("port = ").append(httpPort.toString()).append('\n')
        }
        if (!socksInterface.isBlank()) {
            appendable.append("socks-interface = ").append(socksInterface).append('\n').append("socks-port = ").append(socksPort.toString()).append('\n')
        }
        if (dnsServers.isNotEmpty()) {
            appendable.append("dns-server = ").append(dnsServers.joinToString(", ")).append('\n')
        }
        if (dohServices.isNotEmpty()) {
            appendable.append("doh-service = ").append(dohServices.joinToString(", ")).append('\n')
        }
        if (dotServices.isNotEmpty()) {
            appendable.append("dot = ").append(dotServices.joinToString(", ")).append('\n')
        }
        if (doqServers.isNotEmpty()) {
            appendable.append("doq = ").append(doqServers.joinToString(", ")).append('\n')
        }
        if (doh3Services.isNotEmpty()) {
            appendable.append("doh3 = ").append(doh3Services.joinToString(", ")).append('\n')
        }
        if (directDNSServers.isNotEmpty()) {
            appendable.append("direct-dns-server = ").append(directDNSServers.joinToString(", ")).append('\n')
        }
        if (proxyDNSServers.isNotEmpty()) {
            appendable.append("proxy-dns-server = ").append(proxyDNSServers.joinToString(", ")).append('\n')
        }
        if (fallbackDNSServers.isNotEmpty()) {
            appendable.append("fallback-dns-server = ").append(fallbackDNSServers.joinToString(", ")).append('\n')
        }
        if (allowDNSSVCB) {
            appendable.append("allow-dns-svcb = true\n")
        }
        if (encryptedDNSFollowOutboundMode) {
            appendable.append("encrypted-dns-follow-outbound-mode = true\n")
        }
        // When redacting, the whole credential list is replaced by one placeholder, so the number
        // of entries is not shown.
        if (authArray.isNotEmpty()) {
            appendable.append("http-auth = ").append(if (redact) "<redacted>" else authArray.joinToString(", ")).append('\n')
        }
        if (bypassTUN.isNotEmpty()) {
            appendable.append("bypass-tun = ").append(bypassTUN.joinToString(", ")).append('\n')
        }
        // The field is copied to a local so it can be null-checked and used as a non-null URL. The
        // controller and MCP fields below are handled the same way.
        val activeExternalAccess = externalAccess
        if (activeExternalAccess != null) {
            appendable.append("external-controller-access = ")
                .append(if (redact) "<redacted>" else externalAccessString(activeExternalAccess))
                .append('\n')
        }
        val activeExternalHTTPController = externalHTTPController
        if (activeExternalHTTPController != null) {
            // Unlike external-controller-access, this URL is written without redaction.
            appendable.append("external-http-controller = ").append(externalHTTPControllerString(activeExternalHTTPController)).append('\n')
        }
        val activeExternalMCPServer = externalMCPServer
        // The secret is written only when at least one of the HTTP controller, the MCP server or
        // external access is set, and only if it is not blank. A secret with no endpoint is
        // dropped from the output.
        if (activeExternalHTTPController != null || activeExternalMCPServer != null || activeExternalAccess != null) {
            val activeExternalHTTPSecret = externalHTTPSecret?.takeIf { it.isNotBlank() }
            if (activeExternalHTTPSecret != null) {
                appendable.append("external-http-secret = ").append(if (redact) "<redacted>" else activeExternalHTTPSecret).append('\n')
            }
        }
        // UI and CORS flags only mean something with an HTTP controller, so they are omitted
        // without one.
        if (activeExternalHTTPController != null) {
            appendable.append("external-http-ui = ").append(externalHTTPUI.toString()).append('\n')
            appendable.append("external-http-cors = ").append(externalHTTPCORS.toString()).append('\n')
        }
        if (activeExternalMCPServer != null) {
            // The MCP server URL uses the same formatter as the HTTP controller.
            appendable.append("external-mcp-server = ").append(externalHTTPControllerString(activeExternalMCPServer)).append('\n')
        }
        if (!externalMCPMaskSecrets) {
            appendable.append("external-mcp-mask-secrets = false\n")
        }
        appendable.append("show-error-page-for-reject = ").append(showErrorPageForReject.toString()).append('\n')
        appendable.append("menu-bar-show-speed = ").append(showSpeedOnMenubar.toString()).append('\n')
        appendable.append("exclude-simple-hostnames = ").append(excludeSimpleHostnames.toString()).append('\n')
        if (!readSystemHosts) {
            appendable.append("read-etc-hosts = false\n")
        }
        appendable.append("allow-wifi-access = ").append(allowWifiAccess.toString()).append('\n')
        appendable.append("replica = ").append(recordTraffic.toString()).append('\n')
        appendable.append("disable-db-record = ").append(disableDB.toString()).append('\n')
        appendable.append("record-backend = ").append(recordBackend).append('\n')
        appendable.append("controller-api = ").append(controllerAPI).append('\n')
        appendable.append("controller-local-socket = ").append(controllerLocalSocket.toString()).append('\n')
        // Written whenever non-null, even if the path is an empty string.
        controllerLocalSocketPath?.let { socketPath ->
            appendable.append("controller-local-socket-path = ").append(socketPath).append('\n')
        }
        appendable.append("controller-usb = ").append(controllerUSB.toString()).append('\n')
        appendable.append("controller-usb-port = ").append(controllerUSBPort.toString()).append('\n')
        // Each section ends with one blank line.
        appendable.append('\n')

        // [General] and [Replica] are always written. The later sections appear only when they
        // have content.
        appendable.append("[Replica]\n")
        appendable.append("hide-apple-request = ").append(hideAppleRequest.toString()).append('\n')
        appendable.append("hide-udp = ").append(hideUDP.toString()).append('\n')
        appendable.append("hide-crashlytics-request = ").append(hideCrashlyticsRequest.toString()).append('\n')
        appendable.append("use-keyword-filter = ").append(keywordFilter.toString()).append('\n')
        // The keyword list is written whenever it has entries, independent of use-keyword-filter.
        if (keywords.isNotEmpty()) {
            appendable.append("keyword-filter = ").append(keywords.joinToString(", ")).append('\n')
        }
        appendable.append('\n')

        // Proxy lines are built with the redact flag. Group, host and rewrite lines other than
        // header rewrites use toString and get no redaction here.
        if (policies.isNotEmpty()) {
            appendable.append("[Proxy]\n")
            policies.forEach { policy ->
                appendable.append(policy.toConfigurationString(redact)).append('\n')
            }
            appendable.append('\n')
        }
        if (policyGroups.isNotEmpty()) {
            appendable.append("[ProxyGroup]\n")
            policyGroups.forEach { appendable.append(it.toString()).append('\n') }
            appendable.append('\n')
        }
        // Synthetic rules are dropped from the output. Preserved lines are written before the
        // regular rules, and the section appears if either list has entries.
        val outputRules = rules.asSequence().filterNot { it.synthetic }.toList()
        if (outputRules.isNotEmpty() || preservedRuleLines.isNotEmpty()) {
            appendable.append("[Rule]\n")
            preservedRuleLines.forEach { appendable.append(it).append('\n') }
            outputRules.forEach { rule ->
                appendable.append(rule.toString()).append('\n')
            }
            appendable.append('\n')
        }
        // Inline-section providers are left out of [Rule Provider]. They are written after it as
        // separate sections, each built by inlineSectionString followed by one newline.
        val ruleProvidersOutput = ruleProviders.filter { !it.isInlineSection }
        if (ruleProvidersOutput.isNotEmpty()) {
            appendable.append("[Rule Provider]\n")
            ruleProvidersOutput.forEach { provider ->
                appendable.append(provider.toStringLine()).append('\n')
            }
            appendable.append('\n')
        }
        ruleProviders.filter { it.isInlineSection }.forEach { provider ->
            appendable.append(provider.inlineSectionString()).append('\n')
        }
        // Providers synthesized from a group are skipped, since they are not written as entries of
        // their own.
        val proxyProvidersOutput = proxyProviders.filter { !it.synthesizedFromGroup }
        if (proxyProvidersOutput.isNotEmpty()) {
            appendable.append("[Proxy Provider]\n")
            proxyProvidersOutput.forEach { appendable.append(it.toString()).append('\n') }
            appendable.append('\n')
        }
        if (hosts.isNotEmpty()) {
            appendable.append("[Host]\n")
            hosts.forEach { appendable.append(it.toString()).append('\n') }
            appendable.append('\n')
        }
        if (URLRewrites.isNotEmpty()) {
            appendable.append("[URLRewrite]\n")
            URLRewrites.forEach { appendable.append(it.toString()).append('\n') }
            appendable.append('\n')
        }
        if (headerRewrites.isNotEmpty()) {
            appendable.append("[HeaderRewrite]\n")
            headerRewrites.forEach { appendable.append(it.toConfigurationString(redact)).append('\n') }
            appendable.append('\n')
        }
        if (bodyRewrites.isNotEmpty()) {
            appendable.append("[BodyRewrite]\n")
            bodyRewrites.forEach { appendable.append(it.toString()).append('\n') }
            appendable.append('\n')
        }
        // The full section, with the CA lines and the real enable flag, is written only when both
        // the P12 and the passphrase are non-blank. If either is blank but hosts exist, the other
        // branch writes enable = false and skip-server-cert-verify = false whatever the stored
        // flags are.
        if (!mitm_P12.isBlank() && !mitm_Pass.isBlank()) {
            appendable.append("[MITM]\n")
            val p12 = if (redact) "<redacted>" else mitm_P12
            val pass = if (redact) "<redacted>" else mitm_Pass
            appendable.append("enable = ").append(mitm_Enabled.toString()).append('\n')
                .append("skip-server-cert-verify = ").append(mitm_SkipCertVerify.toString()).append('\n')
                .append("ca-p12 = ").append(p12).append('\n')
                .append("ca-passphrase = ").append(pass).append('\n')
            if (mitm_Hosts.isNotEmpty()) {
                appendable.append("hostname = ").append(mitm_Hosts.joinToString(", ")).append('\n')
            }
            appendable.append('\n')
        } else if (mitm_Hosts.isNotEmpty()) {
            appendable.append("[MITM]\n")
            appendable.append("enable = false\n")
            appendable.append("skip-server-cert-verify = false\n")
            appendable.append("hostname = ").append(mitm_Hosts.joinToString(", ")).append('\n')
            appendable.append('\n')
        }
        if (mocks.isNotEmpty()) {
            appendable.append("[MapLocal]\n")
            mocks.forEach { appendable.append(it.toString()).append('\n') }
            appendable.append('\n')
        }
        if (scripts.isNotEmpty()) {
            appendable.append("[Script]\n")
            scripts.forEach { appendable.append(it.toConfigurationString(redact)).append('\n') }
            appendable.append('\n')
        }
        if (modules.isNotEmpty()) {
            appendable.append("[Module]\n")
            modules.forEach { appendable.append(it).append('\n') }
            appendable.append('\n')
        }
        if (suspends.isNotEmpty()) {
            appendable.append("[SSIDSetting]\n")
            suspends.forEach { appendable.append(it.toString()).append('\n') }
            appendable.append('\n')
        }
        // A tag with no properties produces no section. The header is AmneziaWG only when the
        // stored kind is exactly "amneziawg"; any other or missing kind gives WireGuard.
        wireGuardSections.forEach { (tag, properties) ->
            if (properties.isEmpty()) {
                return@forEach
            }
            val headerName = if (wireGuardSectionKinds[tag] == "amneziawg") "AmneziaWG" else "WireGuard"
            appendable.append("[").append(headerName).append(" ").append(tag).append("]\n")
            // Values are written raw unless redacting. When redacting, private-key and
            // preshared-key become the placeholder, peer goes through the redaction helper, and
            // every other key is formatted by writtenWireGuardValue.
            properties.forEach { (key, value) ->
                val outputValue = if (!redact) {
                    value
                } else {
                    when (key) {
                        "private-key", "preshared-key" -> "<redacted>"
                        "peer" -> KLConfigurationRedaction.redactedPeerGroupValue(value)
                        else -> writtenWireGuardValue(key, value)
                    }
                }
                appendable.append(key).append(" = ").append(outputValue).append('\n')
            }
            appendable.append('\n')
        }
        // A null or empty Tailscale map writes no section.
        tailscaleSection?.takeIf { it.isNotEmpty() }?.let { properties ->
            appendable.append("[Tailscale]\n")
            // Keys are sorted so the section text is the same on every export.
            // redactedTailscaleValue is given the export mode rather than the redact flag, so it
            // decides the redaction itself.
            properties.keys.sorted().forEach { key ->
                val value = properties.getValue(key)
                appendable.append(key).append(" = ").append(redactedTailscaleValue(value, key, mode)).append('\n')
            }
            appendable.append('\n')
        }
    }

    //endregion

    //region Private Functions
    /** Appends the entries that the source-preserving export has not written yet, either into the
     * range of an already exported section or as new sections at the end. */
    private fun appendMissingSourcePreservingSections(
        lines: MutableList<String>,
        redactedKeys: Set<String>,
        originalGeneralKeys: Map<String, Set<String>>,
        sourceLinesBySourceAnchor: Map<String, Set<Int>>,
        sourceAnchorLineCount: Int,
        exportMode: KLConfigurationExportMode,
        exportedRegularSourceRanges: Map<String, Int>,
        exportedSourceLineRanges: MutableList<Pair<Int, List<String>>>,
    ) {
        // Writes nothing for an empty list, so no bare header appears. Otherwise, if any anchor
        // already has an exported source range, the lines are queued against that range's start
        // rather than opened as a new section.
        fun appendSection(sectionName: String, sectionLines: List<String>, vararg sourceAnchors: String = arrayOf(sectionName.lowercase())) {
            if (sectionLines.isEmpty()) return
            // Anchors are tried in the given order, and the first one with a recorded range wins.
            val keySourceRangeStart = sourceAnchors.firstNotNullOfOrNull { exportedRegularSourceRanges[it] }
            if (keySourceRangeStart != null) {
                exportedSourceLineRanges.add(Pair(keySourceRangeStart, sectionLines))
            } else {
                // A blank line separates the new section from whatever precedes it.
                lines.add("")
                lines.add("[$sectionName]")
                lines.addAll(sectionLines)
            }
        }

        // Policies.
        appendSection("Proxy", policies.filter { it.lineNum <= exportLineCount }.filter {
            // A line number already listed under this anchor has been written by the
            // source-preserving pass, so it is left out here to avoid a duplicate.
            val sourceLineIndices = sourceLinesBySourceAnchor["proxy"] ?: emptySet()
            !sourceLineIndices.contains(it.lineNum)
        }.map {
            // Proxies, header rewrites and scripts may carry redacted values depending on
            // exportMode; the other kinds export as plain strings.
            return@map it.toConfigurationString(shouldRedact(exportMode))
        })
        // Policy groups.
        appendSection("ProxyGroup", this.policyGroups.filter { it.lineNum <= exportLineCount }.filter {
            val sourceLineIndices = sourceLinesBySourceAnchor["proxygroup"] ?: emptySet()
            !sourceLineIndices.contains(it.lineNum)
        }.map {
            return@map it.toString()
        })
        // Rule providers; inline provider bodies are written separately below.
        appendSection("Rule Provider", ruleProviders.filter { !it.isInlineSection && it.lineNum <= exportLineCount }.filter {
            val sourceLineIndices = sourceLinesBySourceAnchor["ruleprovider"] ?: emptySet()
            !sourceLineIndices.contains(it.lineNum)
        }.map {
            return@map it.toString()
        }, "ruleprovider")
        // Inline rule providers that have no source line.
        ruleProviders.filter { it.isInlineSection && it.lineNum <= 0 }
            .forEach {
                lines.add("")
                // Trailing newlines are trimmed before splitting so the block ends without an
                // empty line.
                lines.addAll(it.inlineSectionString().trimEnd('\n').split("\n"))
            }
        // Proxy providers, except those synthesized from a group.
        appendSection("Proxy Provider", proxyProviders.filter { !it.synthesizedFromGroup && it.lineNum <= exportLineCount }.filter {
            val sourceLineIndices = sourceLinesBySourceAnchor["proxyprovider"] ?: emptySet()
            !sourceLineIndices.contains(it.lineNum)
        }.map {
            it.toString()
        }, "proxyprovider")
        // Rules, except synthetic ones.
        appendSection("Rule", rules.filter { !it.synthetic && it.lineNum <= exportLineCount }.filter {
            val sourceLineIndices = sourceLinesBySourceAnchor["rule"] ?: emptySet()
            !sourceLineIndices.contains(it.lineNum)
        }.map {
            it.toString()
        })
        // Hosts.
        appendSection("Host", this.hosts.filter { it.lineNum <= exportLineCount }.filter {
            val sourceLineIndices = sourceLinesBySourceAnchor["host"] ?: emptySet()
            !sourceLineIndices.contains(it.lineNum)
        }.map {
            return@map it.toString()
        })
        // URL rewrites.
        appendSection("URLRewrite", this.URLRewrites.filter { it.lineNum <= exportLineCount }.filter {
            val sourceLineIndices = sourceLinesBySourceAnchor["urlrewrite"] ?: emptySet()
            !sourceLineIndices.contains(it.lineNum)
        }.map {
            return@map it.toString()
        })
        // Header rewrites.
        appendSection("HeaderRewrite", this.headerRewrites.filter { it.lineNum <= exportLineCount }.filter {
            val sourceLineIndices = sourceLinesBySourceAnchor["headerrewrite"] ?: emptySet()
            !sourceLineIndices.contains(it.lineNum)
        }.map {
            return@map it.toConfigurationString(shouldRedact(exportMode))
        })
        // MapLocals.
        appendSection("MapLocal", this.mocks.filter { it.lineNum <= exportLineCount }.filter {
            val sourceLineIndices = sourceLinesBySourceAnchor["maplocal"] ?: emptySet()
            !sourceLineIndices.contains(it.lineNum)
        }.map {
            return@map it.toString()
        })
        // Body rewrites.
        appendSection("BodyRewrite", this.bodyRewrites.filter { it.lineNum <= exportLineCount }.filter {
            val sourceLineIndices = sourceLinesBySourceAnchor["bodyrewrite"] ?: emptySet()
            !sourceLineIndices.contains(it.lineNum)
        }.map {
            return@map it.toString()
        })
        // Scripts.
        appendSection("Script", this.scripts.filter { it.lineNum <= exportLineCount }.filter {
            val sourceLineIndices = sourceLinesBySourceAnchor["script"] ?: emptySet()
            !sourceLineIndices.contains(it.lineNum)
        }.map {
            return@map it.toConfigurationString(shouldRedact(exportMode))
        })
        // Modules.
        appendSection("Module", this.modules.drop(sourceAnchorLineCount))
        // SSID settings; a line anchored under either the setting or the suspend key counts as written.
        appendSection("SSIDSetting", this.suspends.filter { it.lineNum <= exportLineCount }.filter {
            val settingLineIndices = sourceLinesBySourceAnchor["ssidsetting"] ?: emptySet()
            val suspendLineIndices = sourceLinesBySourceAnchor["ssidsuspend"] ?: emptySet()
            // The entry counts as already written if its line is anchored under either key.
            !settingLineIndices.contains(it.lineNum) && !suspendLineIndices.contains(it.lineNum)
        }.map {
            return@map it.toString()
        }, "ssidsetting", "ssidsuspend")
        // A redacted section is not re-emitted here.
        if (!redactedKeys.contains("tailscale")) {
            // Keep the key order and skip values that only restate the includes.
            val tailscaleSection = this.tailscaleSection ?: emptyMap()
            // Lines follow the map's key iteration order.
            appendSection("Tailscale", tailscaleSection.keys.toList().filter { key ->
                !tailscaleValueIsTheIncludes(key, tailscaleSection.getValue(key))
            }.map { key ->
                lineWithKey(key, redactedTailscaleValue(tailscaleSection.getValue(key), key, exportMode), null)
            })
        }
        if (!redactedKeys.contains("general")) {
            // A missing general entry is treated as an empty key set.
            val generalKeys = originalGeneralKeys["general"]
            appendSection("General", missingSourcePreservingLines("general", null, generalKeys ?: emptySet(), exportMode))
        }
        if (!redactedKeys.contains("replica")) {
            appendSection("Replica", missingSourcePreservingLines("replica", null, emptySet(), exportMode))
        }
        if (!redactedKeys.contains("mitm")) {
            appendSection("MITM", missingSourcePreservingLines("mitm", null, emptySet(), exportMode))
        }
    }

    /** When the flag is true, adds the `system` fallback DNS server unless one is already listed.
     *  If the list was empty, records that the flag seeded it and at which source line. */
    private fun applyDNSFallbackSystem(value: String, sourceLineIndex: Int) {
        // Surrounding whitespace is ignored, and only "true" in any case enables this; any other
        // text leaves the list unchanged.
        if (value.trim().toBoolean()) {
            val backends = fallbackDNSServers
            // The comparison drops everything after '#' and ignores case, so "System#x" already
            // counts. Returning here also leaves the seed markers untouched.
            if (backends.any { it.substringBefore('#').trim().equals("system", ignoreCase = true) }) return
            // The seed is recorded only when "system" becomes the sole entry; if other servers
            // exist, it is appended without marking the flag as the source.
            if (fallbackDNSServers.isEmpty()) {
                fallbackDNSSeededBySystemFlag = true
                fallbackDNSSeedLineNum = sourceLineIndex
                // Records that this source line now stands for the fallback-dns-server key.
                canonicalizedSourceLines[sourceLineIndex] = "fallback-dns-server"
            }
            // A new list is assigned with "system" last, e.g. ["a"] becomes ["a", "system"].
            fallbackDNSServers = fallbackDNSServers + "system"
        }
    }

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

    private fun isOrderedObjectSection(section: String?): Boolean = section in ORDERED_OBJECT_SECTIONS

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

    /**
     * 逐行展开 include：depth 达到 8 后不再解析；无法解析或内容为空的 include 行记入 unresolved，
     * 已访问过的文件（按 canonicalPath）跳过。
     */
    private fun linesByExpandingIncludes(
        lines: List<String>,
        baseDir: String?,
        depth: Int,
        visited: MutableSet<String>,
        unresolved: MutableList<String>
    ): List<ExpandedLine> {
        val result = ArrayList<ExpandedLine>(lines.size)
        // 首个 [section] 之前的行
        var beforeFirstSection = true
        var lineNum = 0
        for (line in lines) {
            lineNum++
            val trimmed = line.trim()
            // The include check sees the section state from before this line, because the flag is
            // only updated on the next line.
            val includePath = includePathOfLine(line, beforeFirstSection)
            if (trimmed.startsWith("[")) beforeFirstSection = false
            // The include line itself stays in the output. Only top-level lines keep a line
            // number; included lines get null.
            result.add(ExpandedLine(line, if (depth == 0) lineNum else null))
            if (includePath != null) {
                // At depth 8 no file is looked up, so a deeper include always lands in unresolved.
                val files: List<File> = if (depth < 8) filesForIncludePath(includePath, baseDir) else emptyList()
                if (files.isEmpty()) {
                    unresolved.add(trimmed)
                } else {
                    for (file in files) {
                        val canonicalPath = file.canonicalPath
                        // A file already expanded anywhere in this walk is skipped silently, not
                        // reported. This also stops include cycles.
                        if (visited.add(canonicalPath)) {
                            // A read failure counts the same as an empty file. The include line is
                            // recorded once per such file, so the same text can appear in
                            // unresolved more than once.
                            val content = runCatching { file.readText() }.getOrNull()
                            if (!content.isNullOrEmpty()) {
                                val nested = linesByExpandingIncludes(
                                    content.replace("\r\n", "\n").split("\n"),
                                    file.parent,
                                    depth + 1,
                                    visited,
                                    unresolved
                                )
                                for (expanded in nested) {
                                    result.add(ExpandedLine(expanded.text, null))
                                }
                            } else {
                                unresolved.add(trimmed)
                            }
                        }
                    }
                }
            }
        }
        return result
    }

    private fun logConfigurationError(message: String) {
        val manager = KLLogManager
        val level = KLLogLevel.Warning
        // Logs only when Warning is within the file log level and logging sections are not None.
        if (level.priority <= manager.fileLogLevel.priority && manager.logSection != KLLogSection.None.mask) {
            manager.logFromCaller({ message }, level)
        }
    }

    /** 托管配置的 URL（空白视为无）、更新间隔（<=0 视为 86400）或 strict 自上次解析后是否变化。 */
    private fun managedConfigChangedSinceParse(): Boolean {
        // A blank URL counts as no URL, so null and "  " compare equal.
        val url = configUrl?.takeUnless { it.isBlank() } ?: ""
        val parsedUrl = parsedConfigUrl?.takeUnless { it.isBlank() } ?: ""
        if (url != parsedUrl) return true
        // With no URL on either side, interval and strict changes are ignored.
        if (url.isEmpty()) return false
        // A non-positive interval means 86400 on both sides, so 0 and 86400 compare equal.
        val interval = if (configInterval <= 0) 86400 else configInterval
        val parsedInterval = if (parsedConfigInterval > 0) parsedConfigInterval else 86400
        return interval != parsedInterval || configStrict != parsedConfigStrict
    }

    /** 为 URLTest/Fallback/LoadBalance 组套用全局测试 URL 与超时。 */
    private fun materializePolicyGroupExtensions() {
        if (proxyTestURL.isNotEmpty() || testTimeout > 0L) {
            for (group in policyGroups) {
                if (group.type != KLPolicyGroupType.URLTest && group.type != KLPolicyGroupType.Fallback &&
                    group.type != KLPolicyGroupType.LoadBalance
                ) {
                    continue
                }
                // Only a defaulted URL is replaced. A group's own URL or positive timeout is kept.
                if (group.urlWasDefaulted && proxyTestURL.isNotEmpty()) {
                    group.applyDefaultURL(proxyTestURL)
                }
                if (group.timeout <= 0L && testTimeout > 0L) {
                    group.applyDefaultTimeout(testTimeout)
                }
            }
        }
    }

    /** 为带 policyPath 的组合成 http provider，名称冲突时追加 "-policy-path" / "-policy-path-N"。 */
    private fun materializePolicyPathProviders() {
        val usedKeys = proxyProviders.map { kLPolicyNameMatchKey(it.name) }.toMutableSet()
        for (group in policyGroups) {
            if (group.policyPath.isEmpty() || group.name.isEmpty()) continue
            var providerName = group.name
            var suffix = 0
            // For example, if "Proxy" and "Proxy-policy-path" are taken, the result is
            // "Proxy-policy-path-2". There is never a "-1".
            while (usedKeys.contains(kLPolicyNameMatchKey(providerName))) {
                suffix++
                val name = group.name
                providerName = if (suffix == 1) name + "-policy-path" else "$name-policy-path-$suffix"
            }
            val provider = KLProxyProvider(
                providerName,
                "http",
                group.policyPath,
                "",
                if (group.policyPathUpdateInterval > 0L) group.policyPathUpdateInterval.toInt() else 86400,
                "auto"
            )
            provider.synthesizedFromGroup = true
            if (group.externalPolicyModifier.isNotEmpty()) {
                // The entries are not trimmed, so spaces around the commas stay.
                provider.policyModifiers = group.externalPolicyModifier.split(",")
            }
            proxyProviders = proxyProviders + provider
            // The new key is reserved so later groups in this loop cannot take the same name.
            usedKeys.add(kLPolicyNameMatchKey(providerName))
            group.policyPathProviderName = providerName
            group.policyProviderNames = group.policyProviderNames + providerName
            val manager = KLLogManager
            val level = KLLogLevel.Notify
            if (level.priority <= manager.fileLogLevel.priority && manager.logSection != KLLogSection.None.mask) {
                manager.logFromCaller({ "${group.name} -> $providerName" }, level)
            }
        }
    }

    /** 按协议前缀把加密 DNS 条目并入 doh/dot/doq/doh3；原列表为空时记录该键为别名种子。 */
    private fun mergeEncryptedDNSEntries(entries: List<String>, source: String) {
        val doh = ArrayList<String>()
        val dot = ArrayList<String>()
        val doq = ArrayList<String>()
        val doh3 = ArrayList<String>()
        for (entry in entries) {
            val lowered = entry.substringBefore('#').lowercase(Locale.ROOT)
            if (lowered.startsWith("https://")) {
                doh.add(entry)
                continue
            }
            if (lowered.startsWith("h3://")) {
                doh3.add("https://" + entry.substring(5))
                continue
            }
            if (lowered.startsWith("tls://")) {
                dot.add(entry.substring(6))
                continue
            }
            if (lowered.startsWith("quic://")) {
                doq.add(entry.substring(7))
                continue
            }
            val manager = KLLogManager
            val level = KLLogLevel.Notify
            if (level.priority <= manager.fileLogLevel.priority && manager.logSection != KLLogSection.None.mask) {
                manager.logFromCaller({ "$source: $entry" }, level)
            }
        }
        if (doh.isNotEmpty()) {
            // A key is marked as alias-seeded only if its list was empty before this merge.
            if (dohServices.isEmpty()) {
                aliasSeededDNSKeys.add("doh")
            }
            dohServices = mergeUnique(dohServices, doh)
        }
        if (dot.isNotEmpty()) {
            if (dotServices.isEmpty()) {
                aliasSeededDNSKeys.add("dot")
            }
            dotServices = mergeUnique(dotServices, dot)
        }
        if (doq.isNotEmpty()) {
            if (doqServers.isEmpty()) {
                aliasSeededDNSKeys.add("doq")
            }
            doqServers = mergeUnique(doqServers, doq)
        }
        if (doh3.isNotEmpty()) {
            if (doh3Services.isEmpty()) {
                aliasSeededDNSKeys.add("doh3")
            }
            doh3Services = mergeUnique(doh3Services, doh3)
        }
    }

    /** 追加未出现过的条目（trim + 小写比较），空条目忽略。 */
    private fun mergeUnique(existing: List<String>, additions: List<String>): List<String> {
        val seen = existing.map { it.trim().lowercase() }.toMutableSet()
        val merged = existing.toMutableList()
        for (entry in additions) {
            val key = entry.trim().lowercase()
            // Whitespace-only entries and repeats, including repeats within additions, are
            // dropped. The first spelling seen is kept.
            if (key.isEmpty() || !seen.add(key)) continue
            merged.add(entry)
        }
        return merged
    }

    // Collects lines for keys of the section that the source (and the source's aliases) lacks and whose
    // value differs from the loaded one, or from the default when nothing was loaded for the section.
    private fun missingSourcePreservingLines(
        section: String,
        source: String?,
        presentKeys: Set<String>,
        mode: KLConfigurationExportMode
    ): List<String> {
        // Lines are added in the fixed order of the checks below. The output order therefore never
        // depends on the order of presentKeys or of the loaded map.
        val result = mutableListOf<String>()
        val originalValues = keyValuesLoadedBesideIncludes?.get(section)

        // There is no else branch, so any section other than "general", "mitm" and "replica"
        // yields an empty list. Section names are matched exactly, with case.
        when (section) {
            "general" -> {
                // Every block below has this same shape. A key is considered only when neither it
                // nor any alias of it is already in presentKeys, so one setting never gets a
                // second line. With no alias entry, the lookup falls back to an empty list, and
                // none() on an empty list is true, so presentKeys alone decides.
                if ("ipv6" !in presentKeys && (SOURCE_KEY_ALIASES["ipv6"] ?: emptyList()).none { it in presentKeys }) {
                    // The elvis fallback runs only when originalValues is null, because the let
                    // block always yields a Boolean. When a section was loaded, a key counts as
                    // changed if its Internal rendering differs from the loaded text. If the
                    // loaded section lacks the key, original["ipv6"] is null, so any non-null
                    // rendering counts as changed.
                    val legacyModifiedCurrent = originalValues?.let { original ->
                        sourcePreservingValue(section, "ipv6", source, KLConfigurationExportMode.Internal) != original["ipv6"]
                    } ?: !IPv6Enabled
                    if (legacyModifiedCurrent) {
                        // The change test above always renders in Internal mode, so whether a key
                        // counts as changed does not depend on the export mode. Only the text
                        // written here uses the caller's mode. A null rendering writes nothing,
                        // even when the key counts as changed.
                        sourcePreservingValue(section, "ipv6", source, mode)?.let { sourceValue ->
                            result.add(lineWithKey("ipv6", sourceValue, null))
                        }
                    }
                }
                if ("network-framework" !in presentKeys && (SOURCE_KEY_ALIASES["network-framework"] ?: emptyList()).none { it in presentKeys }) {
                    val legacyModifiedCurrent = originalValues?.let { original ->
                        sourcePreservingValue(section, "network-framework", source, KLConfigurationExportMode.Internal) != original["network-framework"]
                    } ?: networkFrameworkEnabled
                    if (legacyModifiedCurrent) {
                        sourcePreservingValue(section, "network-framework", source, mode)?.let { sourceValue ->
                            result.add(lineWithKey("network-framework", sourceValue, null))
                        }
                    }
                }
                if ("optimistic-dns" !in presentKeys && (SOURCE_KEY_ALIASES["optimistic-dns"] ?: emptyList()).none { it in presentKeys }) {
                    val legacyModifiedCurrent = originalValues?.let { original ->
                        sourcePreservingValue(section, "optimistic-dns", source, KLConfigurationExportMode.Internal) != original["optimistic-dns"]
                    } ?: !optimisticDNS
                    if (legacyModifiedCurrent) {
                        sourcePreservingValue(section, "optimistic-dns", source, mode)?.let { sourceValue ->
                            result.add(lineWithKey("optimistic-dns", sourceValue, null))
                        }
                    }
                }
                if ("bypass-system" !in presentKeys && (SOURCE_KEY_ALIASES["bypass-system"] ?: emptyList()).none { it in presentKeys }) {
                    val legacyModifiedCurrent = originalValues?.let { original ->
                        sourcePreservingValue(section, "bypass-system", source, KLConfigurationExportMode.Internal) != original["bypass-system"]
                    } ?: !bypassSystem
                    if (legacyModifiedCurrent) {
                        sourcePreservingValue(section, "bypass-system", source, mode)?.let { sourceValue ->
                            result.add(lineWithKey("bypass-system", sourceValue, null))
                        }
                    }
                }
                // Warning matches the default of logLevel, so a default log level is not written
                // when nothing was loaded.
                if ("loglevel" !in presentKeys && (SOURCE_KEY_ALIASES["loglevel"] ?: emptyList()).none { it in presentKeys }) {
                    val legacyModifiedCurrent = originalValues?.let { original ->
                        sourcePreservingValue(section, "loglevel", source, KLConfigurationExportMode.Internal) != original["loglevel"]
                    } ?: (logLevel != KLLogLevel.Warning)
                    if (legacyModifiedCurrent) {
                        sourcePreservingValue(section, "loglevel", source, mode)?.let { sourceValue ->
                            result.add(lineWithKey("loglevel", sourceValue, null))
                        }
                    }
                }
                // No property backs this key. With nothing loaded it always counts as changed and
                // is written whenever the source yields a value. The same holds for every key
                // below whose fallback is true.
                if ("ntp-server" !in presentKeys && (SOURCE_KEY_ALIASES["ntp-server"] ?: emptyList()).none { it in presentKeys }) {
                    val legacyModifiedCurrent = originalValues?.let { original ->
                        sourcePreservingValue(section, "ntp-server", source, KLConfigurationExportMode.Internal) != original["ntp-server"]
                    } ?: true
                    if (legacyModifiedCurrent) {
                        sourcePreservingValue(section, "ntp-server", source, mode)?.let { sourceValue ->
                            result.add(lineWithKey("ntp-server", sourceValue, null))
                        }
                    }
                }
                if ("ntp-enabled" !in presentKeys && (SOURCE_KEY_ALIASES["ntp-enabled"] ?: emptyList()).none { it in presentKeys }) {
                    val legacyModifiedCurrent = originalValues?.let { original ->
                        sourcePreservingValue(section, "ntp-enabled", source, KLConfigurationExportMode.Internal) != original["ntp-enabled"]
                    } ?: ntpEnabled
                    if (legacyModifiedCurrent) {
                        sourcePreservingValue(section, "ntp-enabled", source, mode)?.let { sourceValue ->
                            result.add(lineWithKey("ntp-enabled", sourceValue, null))
                        }
                    }
                }
                if ("skip-proxy" !in presentKeys && (SOURCE_KEY_ALIASES["skip-proxy"] ?: emptyList()).none { it in presentKeys }) {
                    val legacyModifiedCurrent = originalValues?.let { original ->
                        sourcePreservingValue(section, "skip-proxy", source, KLConfigurationExportMode.Internal) != original["skip-proxy"]
                    } ?: true
                    if (legacyModifiedCurrent) {
                        sourcePreservingValue(section, "skip-proxy", source, mode)?.let { sourceValue ->
                            result.add(lineWithKey("skip-proxy", sourceValue, null))
                        }
                    }
                }
                if ("hijack-dns" !in presentKeys && (SOURCE_KEY_ALIASES["hijack-dns"] ?: emptyList()).none { it in presentKeys }) {
                    val legacyModifiedCurrent = originalValues?.let { original ->
                        sourcePreservingValue(section, "hijack-dns", source, KLConfigurationExportMode.Internal) != original["hijack-dns"]
                    } ?: true
                    if (legacyModifiedCurrent) {
                        sourcePreservingValue(section, "hijack-dns", source, mode)?.let { sourceValue ->
                            result.add(lineWithKey("hijack-dns", sourceValue, null))
                        }
                    }
                }
                if ("always-real-ip" !in presentKeys && (SOURCE_KEY_ALIASES["always-real-ip"] ?: emptyList()).none { it in presentKeys }) {
                    val legacyModifiedCurrent = originalValues?.let { original ->
                        sourcePreservingValue(section, "always-real-ip", source, KLConfigurationExportMode.Internal) != original["always-real-ip"]
                    } ?: true
                    if (legacyModifiedCurrent) {
                        sourcePreservingValue(section, "always-real-ip", source, mode)?.let { sourceValue ->
                            result.add(lineWithKey("always-real-ip", sourceValue, null))
                        }
                    }
                }
                if ("tun-excluded-routes" !in presentKeys && (SOURCE_KEY_ALIASES["tun-excluded-routes"] ?: emptyList()).none { it in presentKeys }) {
                    val legacyModifiedCurrent = originalValues?.let { original ->
                        sourcePreservingValue(section, "tun-excluded-routes", source, KLConfigurationExportMode.Internal) != original["tun-excluded-routes"]
                    } ?: true
                    if (legacyModifiedCurrent) {
                        sourcePreservingValue(section, "tun-excluded-routes", source, mode)?.let { sourceValue ->
                            result.add(lineWithKey("tun-excluded-routes", sourceValue, null))
                        }
                    }
                }
                if ("tun-included-routes" !in presentKeys && (SOURCE_KEY_ALIASES["tun-included-routes"] ?: emptyList()).none { it in presentKeys }) {
                    val legacyModifiedCurrent = originalValues?.let { original ->
                        sourcePreservingValue(section, "tun-included-routes", source, KLConfigurationExportMode.Internal) != original["tun-included-routes"]
                    } ?: true
                    if (legacyModifiedCurrent) {
                        sourcePreservingValue(section, "tun-included-routes", source, mode)?.let { sourceValue ->
                            result.add(lineWithKey("tun-included-routes", sourceValue, null))
                        }
                    }
                }
                if ("interface" !in presentKeys && (SOURCE_KEY_ALIASES["interface"] ?: emptyList()).none { it in presentKeys }) {
                    val legacyModifiedCurrent = originalValues?.let { original ->
                        sourcePreservingValue(section, "interface", source, KLConfigurationExportMode.Internal) != original["interface"]
                    } ?: (httpInterface != "127.0.0.1")
                    if (legacyModifiedCurrent) {
                        sourcePreservingValue(section, "interface", source, mode)?.let { sourceValue ->
                            result.add(lineWithKey("interface", sourceValue, null))
                        }
                    }
                }
                // "port" is backed by httpPort. For example, 8118 counts as unchanged and 8080
                // counts as changed.
                if ("port" !in presentKeys && (SOURCE_KEY_ALIASES["port"] ?: emptyList()).none { it in presentKeys }) {
                    val legacyModifiedCurrent = originalValues?.let { original ->
                        sourcePreservingValue(section, "port", source, KLConfigurationExportMode.Internal) != original["port"]
                    } ?: (httpPort != 8118)
                    if (legacyModifiedCurrent) {
                        sourcePreservingValue(section, "port", source, mode)?.let { sourceValue ->
                            result.add(lineWithKey("port", sourceValue, null))
                        }
                    }
                }
                if ("socks-interface" !in presentKeys && (SOURCE_KEY_ALIASES["socks-interface"] ?: emptyList()).none { it in presentKeys }) {
                    val legacyModifiedCurrent = originalValues?.let { original ->
                        sourcePreservingValue(section, "socks-interface", source, KLConfigurationExportMode.Internal) != original["socks-interface"]
                    } ?: (socksInterface != "127.0.0.1")
                    if (legacyModifiedCurrent) {
                        sourcePreservingValue(section, "socks-interface", source, mode)?.let { sourceValue ->
                            result.add(lineWithKey("socks-interface", sourceValue, null))
                        }
                    }
                }
                // For example, socksPort 8119 counts as unchanged and 1080 counts as changed.
                if ("socks-port" !in presentKeys && (SOURCE_KEY_ALIASES["socks-port"] ?: emptyList()).none { it in presentKeys }) {
                    val legacyModifiedCurrent = originalValues?.let { original ->
                        sourcePreservingValue(section, "socks-port", source, KLConfigurationExportMode.Internal) != original["socks-port"]
                    } ?: (socksPort != 8119)
                    if (legacyModifiedCurrent) {
                        sourcePreservingValue(section, "socks-port", source, mode)?.let { sourceValue ->
                            result.add(lineWithKey("socks-port", sourceValue, null))
                        }
                    }
                }

                // The DNS server keys from here through "fallback-dns-server" have no backing
                // property, so they follow the true-fallback rule.
                if ("dns-server" !in presentKeys && (SOURCE_KEY_ALIASES["dns-server"] ?: emptyList()).none { it in presentKeys }) {
                    val legacyModifiedCurrent = originalValues?.let { original ->
                        sourcePreservingValue(section, "dns-server", source, KLConfigurationExportMode.Internal) != original["dns-server"]
                    } ?: true
                    if (legacyModifiedCurrent) {
                        sourcePreservingValue(section, "dns-server", source, mode)?.let { sourceValue ->
                            result.add(lineWithKey("dns-server", sourceValue, null))
                        }
                    }
                }
                if ("doh" !in presentKeys && (SOURCE_KEY_ALIASES["doh"] ?: emptyList()).none { it in presentKeys }) {
                    val legacyModifiedCurrent = originalValues?.let { original ->
                        sourcePreservingValue(section, "doh", source, KLConfigurationExportMode.Internal) != original["doh"]
                    } ?: true
                    if (legacyModifiedCurrent) {
                        sourcePreservingValue(section, "doh", source, mode)?.let { sourceValue ->
                            result.add(lineWithKey("doh", sourceValue, null))
                        }
                    }
                }
                if ("dot" !in presentKeys && (SOURCE_KEY_ALIASES["dot"] ?: emptyList()).none { it in presentKeys }) {
                    val legacyModifiedCurrent = originalValues?.let { original ->
                        sourcePreservingValue(section, "dot", source, KLConfigurationExportMode.Internal) != original["dot"]
                    } ?: true
                    if (legacyModifiedCurrent) {
                        sourcePreservingValue(section, "dot", source, mode)?.let { sourceValue ->
                            result.add(lineWithKey("dot", sourceValue, null))
                        }
                    }
                }
                if ("doq" !in presentKeys && (SOURCE_KEY_ALIASES["doq"] ?: emptyList()).none { it in presentKeys }) {
                    val legacyModifiedCurrent = originalValues?.let { original ->
                        sourcePreservingValue(section, "doq", source, KLConfigurationExportMode.Internal) != original["doq"]
                    } ?: true
                    if (legacyModifiedCurrent) {
                        sourcePreservingValue(section, "doq", source, mode)?.let { sourceValue ->
                            result.add(lineWithKey("doq", sourceValue, null))
                        }
                    }
                }
                if ("doh3" !in presentKeys && (SOURCE_KEY_ALIASES["doh3"] ?: emptyList()).none { it in presentKeys }) {
                    val legacyModifiedCurrent = originalValues?.let { original ->
                        sourcePreservingValue(section, "doh3", source, KLConfigurationExportMode.Internal) != original["doh3"]
                    } ?: true
                    if (legacyModifiedCurrent) {
                        sourcePreservingValue(section, "doh3", source, mode)?.let { sourceValue ->
                            result.add(lineWithKey("doh3", sourceValue, null))
                        }
                    }
                }
                if ("direct-dns-server" !in presentKeys && (SOURCE_KEY_ALIASES["direct-dns-server"] ?: emptyList()).none { it in presentKeys }) {
                    val legacyModifiedCurrent = originalValues?.let { original ->
                        sourcePreservingValue(section, "direct-dns-server", source, KLConfigurationExportMode.Internal) != original["direct-dns-server"]
                    } ?: true
                    if (legacyModifiedCurrent) {
                        sourcePreservingValue(section, "direct-dns-server", source, mode)?.let { sourceValue ->
                            result.add(lineWithKey("direct-dns-server", sourceValue, null))
                        }
                    }
                }
                if ("proxy-dns-server" !in presentKeys && (SOURCE_KEY_ALIASES["proxy-dns-server"] ?: emptyList()).none { it in presentKeys }) {
                    val legacyModifiedCurrent = originalValues?.let { original ->
                        sourcePreservingValue(section, "proxy-dns-server", source, KLConfigurationExportMode.Internal) != original["proxy-dns-server"]
                    } ?: true
                    if (legacyModifiedCurrent) {
                        sourcePreservingValue(section, "proxy-dns-server", source, mode)?.let { sourceValue ->
                            result.add(lineWithKey("proxy-dns-server", sourceValue, null))
                        }
                    }
                }
                if ("fallback-dns-server" !in presentKeys && (SOURCE_KEY_ALIASES["fallback-dns-server"] ?: emptyList()).none { it in presentKeys }) {
                    val legacyModifiedCurrent = originalValues?.let { original ->
                        sourcePreservingValue(section, "fallback-dns-server", source, KLConfigurationExportMode.Internal) != original["fallback-dns-server"]
                    } ?: true
                    if (legacyModifiedCurrent) {
                        sourcePreservingValue(section, "fallback-dns-server", source, mode)?.let { sourceValue ->
                            result.add(lineWithKey("fallback-dns-server", sourceValue, null))
                        }
                    }
                }
                if ("allow-dns-svcb" !in presentKeys && (SOURCE_KEY_ALIASES["allow-dns-svcb"] ?: emptyList()).none { it in presentKeys }) {
                    val legacyModifiedCurrent = originalValues?.let { original ->
                        sourcePreservingValue(section, "allow-dns-svcb", source, KLConfigurationExportMode.Internal) != original["allow-dns-svcb"]
                    } ?: allowDNSSVCB
                    if (legacyModifiedCurrent) {
                        sourcePreservingValue(section, "allow-dns-svcb", source, mode)?.let { sourceValue ->
                            result.add(lineWithKey("allow-dns-svcb", sourceValue, null))
                        }
                    }
                }
                if ("encrypted-dns-follow-outbound-mode" !in presentKeys && (SOURCE_KEY_ALIASES["encrypted-dns-follow-outbound-mode"] ?: emptyList()).none { it in presentKeys }) {
                    val legacyModifiedCurrent = originalValues?.let { original ->
                        sourcePreservingValue(section, "encrypted-dns-follow-outbound-mode", source, KLConfigurationExportMode.Internal) != original["encrypted-dns-follow-outbound-mode"]
                    } ?: encryptedDNSFollowOutboundMode
                    if (legacyModifiedCurrent) {
                        sourcePreservingValue(section, "encrypted-dns-follow-outbound-mode", source, mode)?.let { sourceValue ->
                            result.add(lineWithKey("encrypted-dns-follow-outbound-mode", sourceValue, null))
                        }
                    }
                }
                // "http-auth", "bypass-tun" and the external controller access, URL and secret
                // keys have no backing property, so they follow the true-fallback rule.
                if ("http-auth" !in presentKeys && (SOURCE_KEY_ALIASES["http-auth"] ?: emptyList()).none { it in presentKeys }) {
                    val legacyModifiedCurrent = originalValues?.let { original ->
                        sourcePreservingValue(section, "http-auth", source, KLConfigurationExportMode.Internal) != original["http-auth"]
                    } ?: true
                    if (legacyModifiedCurrent) {
                        sourcePreservingValue(section, "http-auth", source, mode)?.let { sourceValue ->
                            result.add(lineWithKey("http-auth", sourceValue, null))
                        }
                    }
                }
                if ("bypass-tun" !in presentKeys && (SOURCE_KEY_ALIASES["bypass-tun"] ?: emptyList()).none { it in presentKeys }) {
                    val legacyModifiedCurrent = originalValues?.let { original ->
                        sourcePreservingValue(section, "bypass-tun", source, KLConfigurationExportMode.Internal) != original["bypass-tun"]
                    } ?: true
                    if (legacyModifiedCurrent) {
                        sourcePreservingValue(section, "bypass-tun", source, mode)?.let { sourceValue ->
                            result.add(lineWithKey("bypass-tun", sourceValue, null))
                        }
                    }
                }
                if ("external-controller-access" !in presentKeys && (SOURCE_KEY_ALIASES["external-controller-access"] ?: emptyList()).none { it in presentKeys }) {
                    val legacyModifiedCurrent = originalValues?.let { original ->
                        sourcePreservingValue(section, "external-controller-access", source, KLConfigurationExportMode.Internal) != original["external-controller-access"]
                    } ?: true
                    if (legacyModifiedCurrent) {
                        sourcePreservingValue(section, "external-controller-access", source, mode)?.let { sourceValue ->
                            result.add(lineWithKey("external-controller-access", sourceValue, null))
                        }
                    }
                }
                if ("external-http-controller" !in presentKeys && (SOURCE_KEY_ALIASES["external-http-controller"] ?: emptyList()).none { it in presentKeys }) {
                    val legacyModifiedCurrent = originalValues?.let { original ->
                        sourcePreservingValue(section, "external-http-controller", source, KLConfigurationExportMode.Internal) != original["external-http-controller"]
                    } ?: true
                    if (legacyModifiedCurrent) {
                        sourcePreservingValue(section, "external-http-controller", source, mode)?.let { sourceValue ->
                            result.add(lineWithKey("external-http-controller", sourceValue, null))
                        }
                    }
                }
                if ("external-http-secret" !in presentKeys && (SOURCE_KEY_ALIASES["external-http-secret"] ?: emptyList()).none { it in presentKeys }) {
                    val legacyModifiedCurrent = originalValues?.let { original ->
                        sourcePreservingValue(section, "external-http-secret", source, KLConfigurationExportMode.Internal) != original["external-http-secret"]
                    } ?: true
                    if (legacyModifiedCurrent) {
                        sourcePreservingValue(section, "external-http-secret", source, mode)?.let { sourceValue ->
                            result.add(lineWithKey("external-http-secret", sourceValue, null))
                        }
                    }
                }
                // With no loaded section, this key is written from the fallback only when a
                // controller URL is set and externalHTTPUI is false. While externalHTTPController
                // is null, the fallback never writes it.
                if ("external-http-ui" !in presentKeys && (SOURCE_KEY_ALIASES["external-http-ui"] ?: emptyList()).none { it in presentKeys }) {
                    val legacyModifiedCurrent = originalValues?.let { original ->
                        sourcePreservingValue(section, "external-http-ui", source, KLConfigurationExportMode.Internal) != original["external-http-ui"]
                    } ?: (externalHTTPController != null && !externalHTTPUI)
                    if (legacyModifiedCurrent) {
                        sourcePreservingValue(section, "external-http-ui", source, mode)?.let { sourceValue ->
                            result.add(lineWithKey("external-http-ui", sourceValue, null))
                        }
                    }
                }
                if ("external-http-cors" !in presentKeys && (SOURCE_KEY_ALIASES["external-http-cors"] ?: emptyList()).none { it in presentKeys }) {
                    val legacyModifiedCurrent = originalValues?.let { original ->
                        sourcePreservingValue(section, "external-http-cors", source, KLConfigurationExportMode.Internal) != original["external-http-cors"]
                    } ?: externalHTTPCORS
                    if (legacyModifiedCurrent) {
                        sourcePreservingValue(section, "external-http-cors", source, mode)?.let { sourceValue ->
                            result.add(lineWithKey("external-http-cors", sourceValue, null))
                        }
                    }
                }
                // The default is null, so any non-null URL counts as changed when nothing was
                // loaded.
                if ("external-mcp-server" !in presentKeys && (SOURCE_KEY_ALIASES["external-mcp-server"] ?: emptyList()).none { it in presentKeys }) {
                    val legacyModifiedCurrent = originalValues?.let { original ->
                        sourcePreservingValue(section, "external-mcp-server", source, KLConfigurationExportMode.Internal) != original["external-mcp-server"]
                    } ?: (externalMCPServer != null)
                    if (legacyModifiedCurrent) {
                        sourcePreservingValue(section, "external-mcp-server", source, mode)?.let { sourceValue ->
                            result.add(lineWithKey("external-mcp-server", sourceValue, null))
                        }
                    }
                }
                if ("external-mcp-mask-secrets" !in presentKeys && (SOURCE_KEY_ALIASES["external-mcp-mask-secrets"] ?: emptyList()).none { it in presentKeys }) {
                    val legacyModifiedCurrent = originalValues?.let { original ->
                        sourcePreservingValue(section, "external-mcp-mask-secrets", source, KLConfigurationExportMode.Internal) != original["external-mcp-mask-secrets"]
                    } ?: !externalMCPMaskSecrets
                    if (legacyModifiedCurrent) {
                        sourcePreservingValue(section, "external-mcp-mask-secrets", source, mode)?.let { sourceValue ->
                            result.add(lineWithKey("external-mcp-mask-secrets", sourceValue, null))
                        }
                    }
                }

                // This is evaluated once, whether or not "controller-api" needs a line. The prefix
                // test ignores case, so "com.example" and "COM.example" both count as unchanged,
                // while a value not starting with "com" counts as changed.
                val controllerApiRaw = controllerAPI.startsWith("com", ignoreCase = true)
                if ("controller-api" !in presentKeys && (SOURCE_KEY_ALIASES["controller-api"] ?: emptyList()).none { it in presentKeys }) {
                    val legacyModifiedCurrent = originalValues?.let { original ->
                        sourcePreservingValue(section, "controller-api", source, KLConfigurationExportMode.Internal) != original["controller-api"]
                    } ?: !controllerApiRaw
                    if (legacyModifiedCurrent) {
                        sourcePreservingValue(section, "controller-api", source, mode)?.let { sourceValue ->
                            result.add(lineWithKey("controller-api", sourceValue, null))
                        }
                    }
                }
                if ("show-error-page-for-reject" !in presentKeys && (SOURCE_KEY_ALIASES["show-error-page-for-reject"] ?: emptyList()).none { it in presentKeys }) {
                    val legacyModifiedCurrent = originalValues?.let { original ->
                        sourcePreservingValue(section, "show-error-page-for-reject", source, KLConfigurationExportMode.Internal) != original["show-error-page-for-reject"]
                    } ?: showErrorPageForReject
                    if (legacyModifiedCurrent) {
                        sourcePreservingValue(section, "show-error-page-for-reject", source, mode)?.let { sourceValue ->
                            result.add(lineWithKey("show-error-page-for-reject", sourceValue, null))
                        }
                    }
                }
                if ("menu-bar-show-speed" !in presentKeys && (SOURCE_KEY_ALIASES["menu-bar-show-speed"] ?: emptyList()).none { it in presentKeys }) {
                    val legacyModifiedCurrent = originalValues?.let { original ->
                        sourcePreservingValue(section, "menu-bar-show-speed", source, KLConfigurationExportMode.Internal) != original["menu-bar-show-speed"]
                    } ?: showSpeedOnMenubar
                    if (legacyModifiedCurrent) {
                        sourcePreservingValue(section, "menu-bar-show-speed", source, mode)?.let { sourceValue ->
                            result.add(lineWithKey("menu-bar-show-speed", sourceValue, null))
                        }
                    }
                }
                if ("exclude-simple-hostnames" !in presentKeys && (SOURCE_KEY_ALIASES["exclude-simple-hostnames"] ?: emptyList()).none { it in presentKeys }) {
                    val legacyModifiedCurrent = originalValues?.let { original ->
                        sourcePreservingValue(section, "exclude-simple-hostnames", source, KLConfigurationExportMode.Internal) != original["exclude-simple-hostnames"]
                    } ?: excludeSimpleHostnames
                    if (legacyModifiedCurrent) {
                        sourcePreservingValue(section, "exclude-simple-hostnames", source, mode)?.let { sourceValue ->
                            result.add(lineWithKey("exclude-simple-hostnames", sourceValue, null))
                        }
                    }
                }
                if ("allow-wifi-access" !in presentKeys && (SOURCE_KEY_ALIASES["allow-wifi-access"] ?: emptyList()).none { it in presentKeys }) {
                    val legacyModifiedCurrent = originalValues?.let { original ->
                        sourcePreservingValue(section, "allow-wifi-access", source, KLConfigurationExportMode.Internal) != original["allow-wifi-access"]
                    } ?: allowWifiAccess
                    if (legacyModifiedCurrent) {
                        sourcePreservingValue(section, "allow-wifi-access", source, mode)?.let { sourceValue ->
                            result.add(lineWithKey("allow-wifi-access", sourceValue, null))
                        }
                    }
                }
                // This general-section key shares its name with the "replica" section but is
                // backed by recordTraffic, not by any of the replica-section properties.
                if ("replica" !in presentKeys && (SOURCE_KEY_ALIASES["replica"] ?: emptyList()).none { it in presentKeys }) {
                    val legacyModifiedCurrent = originalValues?.let { original ->
                        sourcePreservingValue(section, "replica", source, KLConfigurationExportMode.Internal) != original["replica"]
                    } ?: recordTraffic
                    if (legacyModifiedCurrent) {
                        sourcePreservingValue(section, "replica", source, mode)?.let { sourceValue ->
                            result.add(lineWithKey("replica", sourceValue, null))
                        }
                    }
                }
                if ("disable-db-record" !in presentKeys && (SOURCE_KEY_ALIASES["disable-db-record"] ?: emptyList()).none { it in presentKeys }) {
                    val legacyModifiedCurrent = originalValues?.let { original ->
                        sourcePreservingValue(section, "disable-db-record", source, KLConfigurationExportMode.Internal) != original["disable-db-record"]
                    } ?: disableDB
                    if (legacyModifiedCurrent) {
                        sourcePreservingValue(section, "disable-db-record", source, mode)?.let { sourceValue ->
                            result.add(lineWithKey("disable-db-record", sourceValue, null))
                        }
                    }
                }
                if ("sniffing-enabled" !in presentKeys && (SOURCE_KEY_ALIASES["sniffing-enabled"] ?: emptyList()).none { it in presentKeys }) {
                    val legacyModifiedCurrent = originalValues?.let { original ->
                        sourcePreservingValue(section, "sniffing-enabled", source, KLConfigurationExportMode.Internal) != original["sniffing-enabled"]
                    } ?: sniffingEnabled
                    if (legacyModifiedCurrent) {
                        sourcePreservingValue(section, "sniffing-enabled", source, mode)?.let { sourceValue ->
                            result.add(lineWithKey("sniffing-enabled", sourceValue, null))
                        }
                    }
                }
                if ("icmp-auto-reply" !in presentKeys && (SOURCE_KEY_ALIASES["icmp-auto-reply"] ?: emptyList()).none { it in presentKeys }) {
                    val legacyModifiedCurrent = originalValues?.let { original ->
                        sourcePreservingValue(section, "icmp-auto-reply", source, KLConfigurationExportMode.Internal) != original["icmp-auto-reply"]
                    } ?: !icmpAutoReply
                    if (legacyModifiedCurrent) {
                        sourcePreservingValue(section, "icmp-auto-reply", source, mode)?.let { sourceValue ->
                            result.add(lineWithKey("icmp-auto-reply", sourceValue, null))
                        }
                    }
                }
                // This is an exact Double comparison against the same 0.1 literal as the default.
                // The default therefore counts as unchanged, and any other value, such as 0.2,
                // counts as changed.
                if ("sniffing-timeout" !in presentKeys && (SOURCE_KEY_ALIASES["sniffing-timeout"] ?: emptyList()).none { it in presentKeys }) {
                    val legacyModifiedCurrent = originalValues?.let { original ->
                        sourcePreservingValue(section, "sniffing-timeout", source, KLConfigurationExportMode.Internal) != original["sniffing-timeout"]
                    } ?: (sniffingTimeout != 0.1)
                    if (legacyModifiedCurrent) {
                        sourcePreservingValue(section, "sniffing-timeout", source, mode)?.let { sourceValue ->
                            result.add(lineWithKey("sniffing-timeout", sourceValue, null))
                        }
                    }
                }
                if ("interrupt-exist-connections" !in presentKeys && (SOURCE_KEY_ALIASES["interrupt-exist-connections"] ?: emptyList()).none { it in presentKeys }) {
                    val legacyModifiedCurrent = originalValues?.let { original ->
                        sourcePreservingValue(section, "interrupt-exist-connections", source, KLConfigurationExportMode.Internal) != original["interrupt-exist-connections"]
                    } ?: interruptExistConnections
                    if (legacyModifiedCurrent) {
                        sourcePreservingValue(section, "interrupt-exist-connections", source, mode)?.let { sourceValue ->
                            result.add(lineWithKey("interrupt-exist-connections", sourceValue, null))
                        }
                    }
                }
                // The proxy-chain, test URL, timeout and UDP behaviour keys have no backing
                // property, so they follow the true-fallback rule.
                if ("global-underlying-proxy" !in presentKeys && (SOURCE_KEY_ALIASES["global-underlying-proxy"] ?: emptyList()).none { it in presentKeys }) {
                    val legacyModifiedCurrent = originalValues?.let { original ->
                        sourcePreservingValue(section, "global-underlying-proxy", source, KLConfigurationExportMode.Internal) != original["global-underlying-proxy"]
                    } ?: true
                    if (legacyModifiedCurrent) {
                        sourcePreservingValue(section, "global-underlying-proxy", source, mode)?.let { sourceValue ->
                            result.add(lineWithKey("global-underlying-proxy", sourceValue, null))
                        }
                    }
                }
                if ("close-if-proxy-chain-missing" !in presentKeys && (SOURCE_KEY_ALIASES["close-if-proxy-chain-missing"] ?: emptyList()).none { it in presentKeys }) {
                    val legacyModifiedCurrent = originalValues?.let { original ->
                        sourcePreservingValue(section, "close-if-proxy-chain-missing", source, KLConfigurationExportMode.Internal) != original["close-if-proxy-chain-missing"]
                    } ?: true
                    if (legacyModifiedCurrent) {
                        sourcePreservingValue(section, "close-if-proxy-chain-missing", source, mode)?.let { sourceValue ->
                            result.add(lineWithKey("close-if-proxy-chain-missing", sourceValue, null))
                        }
                    }
                }
                if ("proxy-test-url" !in presentKeys && (SOURCE_KEY_ALIASES["proxy-test-url"] ?: emptyList()).none { it in presentKeys }) {
                    val legacyModifiedCurrent = originalValues?.let { original ->
                        sourcePreservingValue(section, "proxy-test-url", source, KLConfigurationExportMode.Internal) != original["proxy-test-url"]
                    } ?: true
                    if (legacyModifiedCurrent) {
                        sourcePreservingValue(section, "proxy-test-url", source, mode)?.let { sourceValue ->
                            result.add(lineWithKey("proxy-test-url", sourceValue, null))
                        }
                    }
                }
                if ("internet-test-url" !in presentKeys && (SOURCE_KEY_ALIASES["internet-test-url"] ?: emptyList()).none { it in presentKeys }) {
                    val legacyModifiedCurrent = originalValues?.let { original ->
                        sourcePreservingValue(section, "internet-test-url", source, KLConfigurationExportMode.Internal) != original["internet-test-url"]
                    } ?: true
                    if (legacyModifiedCurrent) {
                        sourcePreservingValue(section, "internet-test-url", source, mode)?.let { sourceValue ->
                            result.add(lineWithKey("internet-test-url", sourceValue, null))
                        }
                    }
                }
                if ("test-timeout" !in presentKeys && (SOURCE_KEY_ALIASES["test-timeout"] ?: emptyList()).none { it in presentKeys }) {
                    val legacyModifiedCurrent = originalValues?.let { original ->
                        sourcePreservingValue(section, "test-timeout", source, KLConfigurationExportMode.Internal) != original["test-timeout"]
                    } ?: true
                    if (legacyModifiedCurrent) {
                        sourcePreservingValue(section, "test-timeout", source, mode)?.let { sourceValue ->
                            result.add(lineWithKey("test-timeout", sourceValue, null))
                        }
                    }
                }
                if ("udp-policy-not-supported-behaviour" !in presentKeys && (SOURCE_KEY_ALIASES["udp-policy-not-supported-behaviour"] ?: emptyList()).none { it in presentKeys }) {
                    val legacyModifiedCurrent = originalValues?.let { original ->
                        sourcePreservingValue(section, "udp-policy-not-supported-behaviour", source, KLConfigurationExportMode.Internal) != original["udp-policy-not-supported-behaviour"]
                    } ?: true
                    if (legacyModifiedCurrent) {
                        sourcePreservingValue(section, "udp-policy-not-supported-behaviour", source, mode)?.let { sourceValue ->
                            result.add(lineWithKey("udp-policy-not-supported-behaviour", sourceValue, null))
                        }
                    }
                }
                if ("encrypted-dns-skip-cert-verification" !in presentKeys && (SOURCE_KEY_ALIASES["encrypted-dns-skip-cert-verification"] ?: emptyList()).none { it in presentKeys }) {
                    val legacyModifiedCurrent = originalValues?.let { original ->
                        sourcePreservingValue(section, "encrypted-dns-skip-cert-verification", source, KLConfigurationExportMode.Internal) != original["encrypted-dns-skip-cert-verification"]
                    } ?: encryptedDNSSkipCertVerification
                    if (legacyModifiedCurrent) {
                        sourcePreservingValue(section, "encrypted-dns-skip-cert-verification", source, mode)?.let { sourceValue ->
                            result.add(lineWithKey("encrypted-dns-skip-cert-verification", sourceValue, null))
                        }
                    }
                }
                if ("block-quic" !in presentKeys && (SOURCE_KEY_ALIASES["block-quic"] ?: emptyList()).none { it in presentKeys }) {
                    val legacyModifiedCurrent = originalValues?.let { original ->
                        sourcePreservingValue(section, "block-quic", source, KLConfigurationExportMode.Internal) != original["block-quic"]
                    } ?: (blockQUIC != KLBlockQUICMode.Off)
                    if (legacyModifiedCurrent) {
                        sourcePreservingValue(section, "block-quic", source, mode)?.let { sourceValue ->
                            result.add(lineWithKey("block-quic", sourceValue, null))
                        }
                    }
                }
                if ("record-backend" !in presentKeys && (SOURCE_KEY_ALIASES["record-backend"] ?: emptyList()).none { it in presentKeys }) {
                    val legacyModifiedCurrent = originalValues?.let { original ->
                        sourcePreservingValue(section, "record-backend", source, KLConfigurationExportMode.Internal) != original["record-backend"]
                    } ?: (recordBackend != "jsonl")
                    if (legacyModifiedCurrent) {
                        sourcePreservingValue(section, "record-backend", source, mode)?.let { sourceValue ->
                            result.add(lineWithKey("record-backend", sourceValue, null))
                        }
                    }
                }
                if ("controller-local-socket" !in presentKeys && (SOURCE_KEY_ALIASES["controller-local-socket"] ?: emptyList()).none { it in presentKeys }) {
                    val legacyModifiedCurrent = originalValues?.let { original ->
                        sourcePreservingValue(section, "controller-local-socket", source, KLConfigurationExportMode.Internal) != original["controller-local-socket"]
                    } ?: controllerLocalSocket
                    if (legacyModifiedCurrent) {
                        sourcePreservingValue(section, "controller-local-socket", source, mode)?.let { sourceValue ->
                            result.add(lineWithKey("controller-local-socket", sourceValue, null))
                        }
                    }
                }
                if ("controller-local-socket-path" !in presentKeys && (SOURCE_KEY_ALIASES["controller-local-socket-path"] ?: emptyList()).none { it in presentKeys }) {
                    val legacyModifiedCurrent = originalValues?.let { original ->
                        sourcePreservingValue(section, "controller-local-socket-path", source, KLConfigurationExportMode.Internal) != original["controller-local-socket-path"]
                    } ?: true
                    if (legacyModifiedCurrent) {
                        sourcePreservingValue(section, "controller-local-socket-path", source, mode)?.let { sourceValue ->
                            result.add(lineWithKey("controller-local-socket-path", sourceValue, null))
                        }
                    }
                }
                if ("controller-usb" !in presentKeys && (SOURCE_KEY_ALIASES["controller-usb"] ?: emptyList()).none { it in presentKeys }) {
                    val legacyModifiedCurrent = originalValues?.let { original ->
                        sourcePreservingValue(section, "controller-usb", source, KLConfigurationExportMode.Internal) != original["controller-usb"]
                    } ?: controllerUSB
                    if (legacyModifiedCurrent) {
                        sourcePreservingValue(section, "controller-usb", source, mode)?.let { sourceValue ->
                            result.add(lineWithKey("controller-usb", sourceValue, null))
                        }
                    }
                }
                // 3004 matches the default of controllerUSBPort. For example, 3005 counts as
                // changed.
                if ("controller-usb-port" !in presentKeys && (SOURCE_KEY_ALIASES["controller-usb-port"] ?: emptyList()).none { it in presentKeys }) {
                    val legacyModifiedCurrent = originalValues?.let { original ->
                        sourcePreservingValue(section, "controller-usb-port", source, KLConfigurationExportMode.Internal) != original["controller-usb-port"]
                    } ?: (controllerUSBPort != 3004)
                    if (legacyModifiedCurrent) {
                        sourcePreservingValue(section, "controller-usb-port", source, mode)?.let { sourceValue ->
                            result.add(lineWithKey("controller-usb-port", sourceValue, null))
                        }
                    }
                }
            }

            "mitm" -> {
                // The mitm section uses the short key "enable", backed by mitm_Enabled. Because
                // alias lookup ignores the section, an alias listed under "enable" would also be
                // consulted here.
                if ("enable" !in presentKeys && (SOURCE_KEY_ALIASES["enable"] ?: emptyList()).none { it in presentKeys }) {
                    val legacyModifiedCurrent = originalValues?.let { original ->
                        sourcePreservingValue(section, "enable", source, KLConfigurationExportMode.Internal) != original["enable"]
                    } ?: mitm_Enabled
                    if (legacyModifiedCurrent) {
                        sourcePreservingValue(section, "enable", source, mode)?.let { sourceValue ->
                            result.add(lineWithKey("enable", sourceValue, null))
                        }
                    }
                }
                if ("skip-server-cert-verify" !in presentKeys && (SOURCE_KEY_ALIASES["skip-server-cert-verify"] ?: emptyList()).none { it in presentKeys }) {
                    val legacyModifiedCurrent = originalValues?.let { original ->
                        sourcePreservingValue(section, "skip-server-cert-verify", source, KLConfigurationExportMode.Internal) != original["skip-server-cert-verify"]
                    } ?: mitm_SkipCertVerify
                    if (legacyModifiedCurrent) {
                        sourcePreservingValue(section, "skip-server-cert-verify", source, mode)?.let { sourceValue ->
                            result.add(lineWithKey("skip-server-cert-verify", sourceValue, null))
                        }
                    }
                }
                if ("hostname-disabled" !in presentKeys && (SOURCE_KEY_ALIASES["hostname-disabled"] ?: emptyList()).none { it in presentKeys }) {
                    val legacyModifiedCurrent = originalValues?.let { original ->
                        sourcePreservingValue(section, "hostname-disabled", source, KLConfigurationExportMode.Internal) != original["hostname-disabled"]
                    } ?: true
                    if (legacyModifiedCurrent) {
                        sourcePreservingValue(section, "hostname-disabled", source, mode)?.let { sourceValue ->
                            result.add(lineWithKey("hostname-disabled", sourceValue, null))
                        }
                    }
                }
                if ("h2" !in presentKeys && (SOURCE_KEY_ALIASES["h2"] ?: emptyList()).none { it in presentKeys }) {
                    val legacyModifiedCurrent = originalValues?.let { original ->
                        sourcePreservingValue(section, "h2", source, KLConfigurationExportMode.Internal) != original["h2"]
                    } ?: !mitm_H2Enabled
                    if (legacyModifiedCurrent) {
                        sourcePreservingValue(section, "h2", source, mode)?.let { sourceValue ->
                            result.add(lineWithKey("h2", sourceValue, null))
                        }
                    }
                }
                if ("auto-quic-block" !in presentKeys && (SOURCE_KEY_ALIASES["auto-quic-block"] ?: emptyList()).none { it in presentKeys }) {
                    val legacyModifiedCurrent = originalValues?.let { original ->
                        sourcePreservingValue(section, "auto-quic-block", source, KLConfigurationExportMode.Internal) != original["auto-quic-block"]
                    } ?: mitm_AutoQUICBlock
                    if (legacyModifiedCurrent) {
                        sourcePreservingValue(section, "auto-quic-block", source, mode)?.let { sourceValue ->
                            result.add(lineWithKey("auto-quic-block", sourceValue, null))
                        }
                    }
                }
                // With nothing loaded, the CA file and passphrase keys always count as changed.
                // They are written whenever the source yields a value for the requested mode.
                if ("ca-p12" !in presentKeys && (SOURCE_KEY_ALIASES["ca-p12"] ?: emptyList()).none { it in presentKeys }) {
                    val legacyModifiedCurrent = originalValues?.let { original ->
                        sourcePreservingValue(section, "ca-p12", source, KLConfigurationExportMode.Internal) != original["ca-p12"]
                    } ?: true
                    if (legacyModifiedCurrent) {
                        sourcePreservingValue(section, "ca-p12", source, mode)?.let { sourceValue ->
                            result.add(lineWithKey("ca-p12", sourceValue, null))
                        }
                    }
                }
                if ("ca-passphrase" !in presentKeys && (SOURCE_KEY_ALIASES["ca-passphrase"] ?: emptyList()).none { it in presentKeys }) {
                    val legacyModifiedCurrent = originalValues?.let { original ->
                        sourcePreservingValue(section, "ca-passphrase", source, KLConfigurationExportMode.Internal) != original["ca-passphrase"]
                    } ?: true
                    if (legacyModifiedCurrent) {
                        sourcePreservingValue(section, "ca-passphrase", source, mode)?.let { sourceValue ->
                            result.add(lineWithKey("ca-passphrase", sourceValue, null))
                        }
                    }
                }
                if ("hostname" !in presentKeys && (SOURCE_KEY_ALIASES["hostname"] ?: emptyList()).none { it in presentKeys }) {
                    val legacyModifiedCurrent = originalValues?.let { original ->
                        sourcePreservingValue(section, "hostname", source, KLConfigurationExportMode.Internal) != original["hostname"]
                    } ?: true
                    if (legacyModifiedCurrent) {
                        sourcePreservingValue(section, "hostname", source, mode)?.let { sourceValue ->
                            result.add(lineWithKey("hostname", sourceValue, null))
                        }
                    }
                }
            }

            "replica" -> {
                // All replica-section keys except "keyword-filter" fall back to their own
                // properties, which default to false or "blacklist", so untouched defaults are not
                // written.
                if ("hide-apple-request" !in presentKeys && (SOURCE_KEY_ALIASES["hide-apple-request"] ?: emptyList()).none { it in presentKeys }) {
                    val legacyModifiedCurrent = originalValues?.let { original ->
                        sourcePreservingValue(section, "hide-apple-request", source, KLConfigurationExportMode.Internal) != original["hide-apple-request"]
                    } ?: hideAppleRequest
                    if (legacyModifiedCurrent) {
                        sourcePreservingValue(section, "hide-apple-request", source, mode)?.let { sourceValue ->
                            result.add(lineWithKey("hide-apple-request", sourceValue, null))
                        }
                    }
                }
                if ("hide-udp" !in presentKeys && (SOURCE_KEY_ALIASES["hide-udp"] ?: emptyList()).none { it in presentKeys }) {
                    val legacyModifiedCurrent = originalValues?.let { original ->
                        sourcePreservingValue(section, "hide-udp", source, KLConfigurationExportMode.Internal) != original["hide-udp"]
                    } ?: hideUDP
                    if (legacyModifiedCurrent) {
                        sourcePreservingValue(section, "hide-udp", source, mode)?.let { sourceValue ->
                            result.add(lineWithKey("hide-udp", sourceValue, null))
                        }
                    }
                }
                if ("hide-crashlytics-request" !in presentKeys && (SOURCE_KEY_ALIASES["hide-crashlytics-request"] ?: emptyList()).none { it in presentKeys }) {
                    val legacyModifiedCurrent = originalValues?.let { original ->
                        sourcePreservingValue(section, "hide-crashlytics-request", source, KLConfigurationExportMode.Internal) != original["hide-crashlytics-request"]
                    } ?: hideCrashlyticsRequest
                    if (legacyModifiedCurrent) {
                        sourcePreservingValue(section, "hide-crashlytics-request", source, mode)?.let { sourceValue ->
                            result.add(lineWithKey("hide-crashlytics-request", sourceValue, null))
                        }
                    }
                }
                if ("use-keyword-filter" !in presentKeys && (SOURCE_KEY_ALIASES["use-keyword-filter"] ?: emptyList()).none { it in presentKeys }) {
                    val legacyModifiedCurrent = originalValues?.let { original ->
                        sourcePreservingValue(section, "use-keyword-filter", source, KLConfigurationExportMode.Internal) != original["use-keyword-filter"]
                    } ?: keywordFilter
                    if (legacyModifiedCurrent) {
                        sourcePreservingValue(section, "use-keyword-filter", source, mode)?.let { sourceValue ->
                            result.add(lineWithKey("use-keyword-filter", sourceValue, null))
                        }
                    }
                }
                // No property backs "keyword-filter", unlike "use-keyword-filter" and
                // "keyword-filter-type", so it follows the true-fallback rule.
                if ("keyword-filter" !in presentKeys && (SOURCE_KEY_ALIASES["keyword-filter"] ?: emptyList()).none { it in presentKeys }) {
                    val legacyModifiedCurrent = originalValues?.let { original ->
                        sourcePreservingValue(section, "keyword-filter", source, KLConfigurationExportMode.Internal) != original["keyword-filter"]
                    } ?: true
                    if (legacyModifiedCurrent) {
                        sourcePreservingValue(section, "keyword-filter", source, mode)?.let { sourceValue ->
                            result.add(lineWithKey("keyword-filter", sourceValue, null))
                        }
                    }
                }
                // "whitelist" matches the default of keywordFilterType and is compared exactly, so
                // "Whitelist" counts as changed.
                if ("keyword-filter-type" !in presentKeys && (SOURCE_KEY_ALIASES["keyword-filter-type"] ?: emptyList()).none { it in presentKeys }) {
                    val legacyModifiedCurrent = originalValues?.let { original ->
                        sourcePreservingValue(section, "keyword-filter-type", source, KLConfigurationExportMode.Internal) != original["keyword-filter-type"]
                    } ?: (keywordFilterType != "whitelist")
                    if (legacyModifiedCurrent) {
                        sourcePreservingValue(section, "keyword-filter-type", source, mode)?.let { sourceValue ->
                            result.add(lineWithKey("keyword-filter-type", sourceValue, null))
                        }
                    }
                }
            }
        }

        // The list is empty when every key is present, unchanged, or has no source value.
        return result
    }

    private fun moduleArgumentNamesASecretLineUses(): Set<String> {
        val names = LinkedHashSet<String>()
        val sections = KLConfigurationRedaction.SectionTracker("unknown")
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

    /** The edited profile as one configuration, or null when it does not parse. */
    private fun pendingConfiguration(restoredLines: List<String>): KLConfiguration? = credentialView(restoredLines, null)

    /** The exported profile as one configuration; an empty one when it does not parse. */
    private fun exportedConfiguration(exportedLines: List<String>): KLConfiguration =
        credentialView(exportedLines, null) ?: KLConfiguration()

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
            if (component !in KLUtils.DoHSupportService && KLDoHEndpoint.parse(component) == null) {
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
            if (component !in KLUtils.DoHSupportService && KLDoHEndpoint.parse(parsed) == null) {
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

    private fun processFallbackDNSServer(line: KLLine, value: String) {
        // A second fallback-dns-server line is an error unless the current list was seeded by the
        // system; a seeded list is merged instead.
        if (fallbackDNSServers.isNotEmpty() && !fallbackDNSSeededBySystemFlag) {
            line.setError("Multiple fallback-dns-server Configuration")
            errorLines.add(line)
        } else {
            // 解析本行条目,与已存在的 fallbackDNSServers 合并。
            val serverEntries = parseDNSPoolValue(value, "fallback-dns-server")
            if (serverEntries.isEmpty()) {
                val manager = KLLogManager
                val level = KLLogLevel.Notify
                if (level.priority <= manager.fileLogLevel.priority && manager.logSection != KLLogSection.None.mask) {
                    manager.logFromCaller({ "fallback-dns-server has no valid entry, ignored" }, level)
                }
                // A line with no valid entry changes nothing, so the seeded state and any later
                // merge are kept.
                return
            }
            // 同一地址(# 前部分,不区分大小写)在新旧条目中都出现时,保留本行的新条目,丢弃旧条目。
            val merged = serverEntries.toMutableList()
            for (old in fallbackDNSServers) {
                var dup = false
                for (new in merged) {
                    var a = new.substringBefore('#', new).trim()
                    var b = old.substringBefore('#', old).trim()
                    if (a.equals(b, ignoreCase = true)) { dup = true; break }
                }
                if (!dup) merged.add(old)
            }
            fallbackDNSServers = merged
            // Once a configured line has been merged, any further fallback-dns-server line is
            // reported as a duplicate.
            fallbackDNSSeededBySystemFlag = false
            // 丢弃系统上报值对应的源行记录。
            fallbackDNSSeedLineNum?.let { canonicalizedSourceLines.remove(it) }
            fallbackDNSSeedLineNum = null
        }
    }

    private fun processHijackDNS(line: KLLine, value: String) {
        if (hijackDNS.isNotEmpty()) {
            line.setError("Multiple Hijack DNS Configuration")
            errorLines.add(line)
        } else {
            val valid = mutableListOf<String>()
            val invalidComponents = mutableListOf<String>()
            // Entries without a port get the default one; invalid entries are logged and dropped.
            for (component in value.split(",")) {
                val trimmed = component.trim()
                if (trimmed.isEmpty()) continue
                val utils = KLUtils
                // The result is checked again, so an entry that still fails the port format after
                // the default port is added is dropped.
                val normalized = if (utils.isDNSPortFormat(trimmed)) trimmed else hijackDNSEntryWithDefaultPort(trimmed)
                if (normalized != null && utils.isDNSPortFormat(normalized)) valid.add(normalized)
                else invalidComponents.add(trimmed)
            }
            for (invalid in invalidComponents) {
                val manager = KLLogManager
                val level = KLLogLevel.Notify
                if (level.priority <= manager.fileLogLevel.priority && manager.logSection != KLLogSection.None.mask) {
                    manager.logFromCaller({ "Invalid Hijack DNS entry ignored: $invalid" }, level)
                }
            }
            // The list stays empty when every entry is invalid, so a later hijack line is not
            // reported as a duplicate.
            if (valid.isEmpty()) {
                hijackDNS = emptyList()
                line.setError("Illegal Hijack DNS Configuration - all entries cleared")
                errorLines.add(line)
            } else {
                hijackDNS = valid
            }
        }
    }

    private fun processHostSSIDLine(line: KLLine, cmd: String, host: String) {
        // cmd must be at least 5 characters long; the SSID is whatever follows them.
        val ssid = cmd.substring(5).trim()
        var dnsRaw = host
        // The "server:" prefix is matched without regard to case, and all 7 of its characters are
        // removed.
        if (dnsRaw.lowercase(Locale.ROOT).startsWith("server:")) dnsRaw = dnsRaw.substring(7)
        val servers = KLUtils.trimmedCommaComponents(dnsRaw)
        // 空 SSID、空 DNS 列表或构造失败,都走 build-error 处理路径。
        val rule = if (ssid.isNotEmpty() && servers.isNotEmpty()) runCatching {
            KLSSIDSuspend(line.lineNum, "\"$ssid\" dns-server=${servers.joinToString(",")}")
        }.getOrNull() else null
        if (rule == null) {
            val msg = "Build host error"
            logConfigurationError(msg)
            line.setError(msg)
            errorLines.add(line)
        } else {
            suspends += rule
            hostSSIDLineNums.add(line.lineNum)
            val manager = KLLogManager
            val level = KLLogLevel.Notify
            if (level.priority <= manager.fileLogLevel.priority && manager.logSection != KLLogSection.None.mask) {
                manager.logFromCaller({ "Host SSID rule added: $ssid" }, level)
            }
        }
    }

    /**
     * Unknown is both the state before the first header and the state after an unrecognized one.
     * AdvisorySkip swallows the lines of known but unimplemented sections.
     */
    enum class Section {
        Unknown,
        General,
        Replica,
        Policy,
        PolicyGroup,
        Rule,
        RuleProvider,
        Host,
        URLRewrite,
        HeaderRewrite,
        MitM,
        Mock,
        BodyRewrite,
        Script,
        Module,
        SSIDSuspend,
        WireGuard,
        Tailscale,
        ProxyProvider,
        AdvisorySkip,
        DNS,
        InlineRuleset,
    }

    private fun processLines() {
        val flags = Pattern.CASE_INSENSITIVE or Pattern.UNICODE_CASE
        var section = Section.Unknown

        val rules = arrayListOf<KLRule>()
        // This starts from the policies already held, keyed by name. Duplicate names in that
        // starting list collapse to the last one.
        val policyArr = policies.associateBy { it.name }.toMutableMap()
        // Hosts from the Host and DNS sections are appended to the hosts already held.
        val hostArr = hosts.toMutableList()

        // Include directives that could not be resolved are reported as advisory errors.
        for (directive in unresolvedIncludeDirectives) {
            // Line number 0, because the directive has no line of its own in this profile.
            val err = KLLine(0, directive, false).apply {
                setError("this profile includes another file, which KLNEKit cannot read here; paste the included content into the profile")
                setErrorIsAdvisory(true)
            }
            KLLogWarning { "include directive left unresolved: $directive" }
            errorLines.add(err)
        }

        val bracketRegex = SECTION_HEADER_PATTERN
        val tailscaleRegex = Pattern.compile("^\\[\\s*tailscale\\s+[^\\]]+\\]$", flags)
        val wireGuardRegex = Pattern.compile("^\\[\\s*(?:wireguard|amneziawg)\\s+(.+)\\s*\\]$", flags)
        val rulesetRegex = Pattern.compile("^\\[\\s*ruleset\\s+([^\\]]+?)\\s*\\]$", flags)
        val argumentsRegex = Pattern.compile("^\\s*#!\\s*arguments\\s*=", flags)

        // Collect `#!arguments` defaults from all lines before any line is resolved.
        run {
            for (raw in lines) {
                val s = raw.trim()
                val eq = s.indexOf('=')
                if (eq >= 0 && argumentsRegex.matcher(s).find())
                    parseModuleArgumentsBody(s.substring(eq + 1), moduleArgumentDefaults)
            }
        }

        var index = 0
        lines.forEach {
            val lineNum = if (index in lineNumbers.indices) lineNumbers[index] else (index + 1)
            index++

            // Remember the lines that reference module variables.
            if (it.contains("{{{")) {
                moduleVariableLineNums.add(lineNum)
            }
            // Variables are resolved before the line is built, so all section parsing sees the
            // substituted values.
            val resolvedLine = resolveModuleVariables(it)
            val line = KLLine(lineNum, resolvedLine, false)
            val mString = line.getString()

            // MANAGED-CONFIG
            val trimmedLine = it.trim()
            // This is tested on the raw trimmed line, before module-variable resolution and ahead
            // of the empty check below. The prefix test is case-sensitive; 16 is the length of
            // "#!MANAGED-CONFIG".
            if (trimmedLine.length >= 16 && trimmedLine.substring(0..15) == "#!MANAGED-CONFIG"){
                // This splits on runs of whitespace. For example, "#!MANAGED-CONFIG u
                // interval=3600 strict=true" gives ["#!MANAGED-CONFIG", "u", "interval=3600",
                // "strict=true"]. tokens[0] is the marker itself, and the loop starts after it.
                val sepSPattern = Pattern.compile("\\s+")
                var matcher = sepSPattern.matcher(trimmedLine)
                var tokens: MutableList<String>
                if (!matcher.find()) {
                    tokens = mutableListOf(trimmedLine)
                } else {
                    tokens = mutableListOf()
                    var lastStart = 0
                    do {
                        val text = trimmedLine.subSequence(lastStart, matcher.start())
                        tokens.add(text.toString())
                        lastStart = matcher.end()
                    } while (matcher.find())
                    if (lastStart < trimmedLine.length) {
                        val text = trimmedLine.subSequence(lastStart, trimmedLine.length)
                        tokens.add(text.toString())
                    }
                }
                tokens.removeIf{it.isEmpty()}

                if (tokens.size > 1) {
                    for (x in 1 until tokens.size){
                        val token = tokens[x]
                        // The first token after the marker becomes the URL only while no URL is
                        // set yet. After that, tokens are read only as interval= or strict=. If
                        // update-url already set a URL, the URL token here is neither stored nor
                        // reported.
                        if ((configUrl?.isNotEmpty() != true)){
                            configUrl = token
                        } else {
                            if (token.startsWith("interval=")){
                                val arrInter = token.split("=", limit = 2)
                                if (arrInter.size != 2) continue
                                configInterval = arrInter[1].trim().toIntOrNull()?:0
                            }
                            if (token.startsWith("strict=")){
                                val arrInter = token.split("=", limit = 2)
                                if (arrInter.size != 2) continue
                                configStrict = arrInter[1].toBoolean()
                            }
                        }

                        // This runs after every token, so a missing, zero, negative or unparsable
                        // interval ends as 86400. For example, "#!MANAGED-CONFIG u" alone gives
                        // configUrl "u", configInterval 86400 and an unchanged configStrict.
                        if (configInterval <= 0){
                            configInterval = 86400
                        }
                    }

                    return@forEach
                } else {
                    // A marker with no following token is only advisory, and the line is consumed
                    // either way.
                    logConfigurationError("Unknow MANAGE-CONFIG format")
                    line.setError("Unknow MANAGE-CONFIG format")
                    line.setErrorIsAdvisory(true)
                    errorLines.add(line)
                    return@forEach
                }
            }

            if (mString.isEmpty()) {
                return@forEach
            }

            val contentPart = KLLine.contentStringOf(line.getOriString()).trim()
            val matchWG = wireGuardRegex.matcher(contentPart)
            val isWireGuard = matchWG.find()
            val matchWGP = rulesetRegex.matcher(contentPart)
            val isRuleset = matchWGP.find()
            val m = tailscaleRegex.matcher(contentPart).matches()
            val wResult = isWireGuard || isRuleset || m
            // mString is non-empty here, so taking the first character cannot fail.
            val firstStr = mString.lowercase(Locale.ROOT).substring(0, 1)

            if (firstStr == "[") {
                val mMString = mString.lowercase(Locale.ROOT)
                // bracketRegex accepts only letters between the brackets. Names with spaces or
                // other characters become headers only through the wireguard, ruleset or tailscale
                // patterns. Any other line starting with "[" is parsed as content of the current
                // section.
                if (bracketRegex.matcher(mMString).matches() || wResult) {
                    // A non-inline-ruleset section can start in the middle of a ruleset.
                    finishInlineRulesetSection()
                    if (isRuleset) {
                        section = Section.InlineRuleset
                        beginInlineRulesetSection(matchWGP.group(1).trim(), line)
                    } else if (isWireGuard) {
                        section = Section.WireGuard
                        val wName = matchWG.group(1).trim()
                        currentWireGuardSectionName = wName
                        // A repeated WireGuard name starts a fresh map, discarding keys read under
                        // the earlier header of that name.
                        wireGuardSections[wName] = mutableMapOf()
                        val rawHeader = contentPart.lowercase(Locale.ROOT)
                        // The kind comes from the header prefix; anything not starting with
                        // "[amneziawg" is recorded as wireguard.
                        wireGuardSectionKinds[wName] = if (rawHeader.startsWith("[amneziawg")) "amneziawg" else "wireguard"

                    } else if (mMString == "[general]") {
                        section = Section.General
                    } else if (mMString == "[replica]") {
                        section = Section.Replica
                    } else if (mMString == "[proxy]") {
                        section = Section.Policy
                    } else if (mMString == "[proxygroup]") {
                        section = Section.PolicyGroup
                    } else if (mMString == "[rule]") {
                        section = Section.Rule
                    } else if (mMString == "[rule provider]" || mMString == "[ruleprovider]") {
                        section = Section.RuleProvider
                    } else if (mMString == "[proxyprovider]" || mMString == "[proxy provider]") {
                        section = Section.ProxyProvider
                    } else if (mMString == "[host]") {
                        section = Section.Host
                    } else if (mMString == "[urlrewrite]") {
                        section = Section.URLRewrite
                    } else if (mMString == "[headerrewrite]") {
                        section = Section.HeaderRewrite
                    } else if (mMString == "[maplocal]") {
                        section = Section.Mock
                    } else if (mMString == "[bodyrewrite]") {
                        section = Section.BodyRewrite
                    } else if (mMString == "[script]") {
                        section = Section.Script
                    } else if (mMString == "[module]") {
                        section = Section.Module
                    } else if (mMString == "[ssidsetting]" || mMString == "[ssidsuspend]") {
                        section = Section.SSIDSuspend
                    } else if (mMString == "[dns]") {
                        section = Section.DNS
                    } else if (mMString == "[mitm]") {
                        section = Section.MitM
                    } else if (mMString == "[tailscale]" || m) {
                        if (mMString != "[tailscale]") {
                            KLLogNotify { "found Tailscale section in custom format: $mString" }
                        }
                        if (tailscaleSection != null) {
                            line.setError("Duplicate [Tailscale] section - only one Tailscale instance is allowed")
                            errorLines.add(line)
                            logConfigurationError("Duplicate [Tailscale] section - only one Tailscale instance is allowed")
                        } else {
                            tailscaleSection = mutableMapOf()
                        }
                        section = Section.Tailscale
                    } else if (mMString == "[panel]"
                        || mMString == "[ponte]"
                        || mMString == "[mtproto]"
                        || mMString == "[keystore]"
                        || mMString == "[portforwarding]"
                        || mMString == "[testing]"
                        || mMString == "[dhcp]"
                        || mMString == "[snellserver]"
                    ) {
                        // Known sections that are not implemented: logged at Notify and the
                        // whole section is skipped.
                        KLLogNotify { "found not support section: $mString" }
                        section = Section.AdvisorySkip
                    } else {
                        // Every line under an unknown header, and any line before the first
                        // header, then falls to the final else branch and is flagged one by one.
                        line.setError("Read unknown section")
                        errorLines.add(line)
                        section = Section.Unknown
                    }
                    return@forEach
                }
            }

            when (section) {
                Section.General -> {
                    // limit = 2 keeps any further '=' inside the value.
                    val arr = mString.split("=", limit = 2)
                    if (arr.size < 2) {
                        line.setError("General Configuration Error")
                        errorLines.add(line)
                        return@forEach
                    }
                    val paramValue = arr[1].trim()
                    val lvString = paramValue.lowercase(Locale.ROOT)
                    val ip = arr[0].trim()
                    when (ip.lowercase(Locale.ROOT)) {
                        "loglevel" -> {
                            // An unrecognized level leaves logLevel as it was.
                            when (lvString) {
                                "verbose" -> logLevel = KLLogLevel.Verbose
                                "info" -> logLevel = KLLogLevel.Info
                                "notify" -> logLevel = KLLogLevel.Notify
                                "warning" -> logLevel = KLLogLevel.Warning
                                "developing" -> logLevel = KLLogLevel.Developing
                                "developer" -> logLevel = KLLogLevel.Developer
                                "fatal" -> logLevel = KLLogLevel.Fatal
                                "none" -> logLevel = KLLogLevel.None
                            }
                        }

                        "ipv6" -> IPv6Enabled = lvString.toBoolean()
                        "optimistic-dns" -> optimisticDNS = lvString.toBoolean()
                        "port" -> httpPort = generalIntegerValue("port", lvString)
                        "socks-port" -> socksPort = generalIntegerValue("socks-port", lvString)
                        "interface" -> httpInterface = paramValue
                        "socks-interface" -> socksInterface = paramValue
                        "bypass-system" -> bypassSystem = lvString.toBoolean()
                        "allow-wifi-access" -> allowWifiAccess = lvString.toBoolean()
                        "http-listen" -> {
                            processListenAlias(line, paramValue, true);return@forEach
                        }

                        "socks5-listen" -> {
                            processListenAlias(line, paramValue, false);return@forEach
                        }

                        "proxy-test-url" -> {
                            val nsURL: URL? = try {
                                URL(paramValue)
                            } catch (_: Throwable) {
                                null
                            }

                            // The value is accepted only when it parses as a URL with a non-empty
                            // host. Otherwise an error is recorded and the previous proxyTestURL
                            // is kept.
                            if (nsURL?.host?.isNotEmpty() ?: false) {
                                proxyTestURL = paramValue
                                return@forEach
                            }

                            line.setError("Illegal proxy-test-url")
                            errorLines.add(line)
                            logConfigurationError("Illegal proxy-test-url")
                        }

                        "internet-test-url" -> {
                            internetTestURL = paramValue
                        }

                        "test-timeout" -> {
                            // A non-numeric value becomes 0.
                            testTimeout = lvString.trim().toLongOrNull() ?: 0L
                        }

                        "skip-proxy" -> skipProxy = paramValue.split(",")
                        "exclude-simple-hostnames" -> excludeSimpleHostnames = lvString.toBoolean()
                        "dns-server" -> {
                            processDNS(line, paramValue);return@forEach
                        }

                        "doh", "doh-server", "doh-service" -> {
                            processDoH(line, paramValue);return@forEach
                        }

                        "encrypted-dns-server" -> {
                            processEncryptedDNSServer(paramValue);return@forEach
                        }

                        "fallback-dns-server" -> {
                            processFallbackDNSServer(line,paramValue);return@forEach
                        }

                        "hijack-dns" -> {
                            processHijackDNS(line,lvString);return@forEach
                        }
                        "encrypted-dns-follow-outbound-mode" -> encryptedDNSFollowOutboundMode = lvString.toBoolean()
                        "encrypted-dns-skip-cert-verification" -> encryptedDNSSkipCertVerification = lvString.toBoolean()
                        "disable-db-record" -> disableDB = lvString.toBoolean()
                        "record-backend" -> recordBackend = lvString
                        "block-quic" -> {
                            blockQUIC = KLBlockQUICMode.from(lvString)
                            blockQUICWrittenAs = lvString.trim().lowercase(Locale.ROOT)
                        }

                        "tun-ipv4-address" -> tunIpv4Address = paramValue
                        "tun-ipv4-netmask" -> tunIpv4Netmask = paramValue
                        "sniffing-enabled" -> sniffingEnabled = lvString.toBoolean()
                        "sniffing-timeout" -> sniffingTimeout = generalDoubleValue("sniffing-timeout", lvString) / 1000.0
                        "ntp-enabled" -> ntpEnabled = lvString.toBoolean()
                        "ntp-server" -> ntpServers = KLUtils.trimmedCommaComponents(paramValue)
                        "show-error-page-for-reject" -> showErrorPageForReject = lvString.toBoolean()
                        "always-real-ip" -> addAlwaysRealIPs(lvString.split(","))
                        "allow-dns-svcb" -> allowDNSSVCB = lvString.toBoolean()
                        "dns-fallback-system" -> applyDNSFallbackSystem(lvString, lineNum)
                        "read-etc-hosts" -> readSystemHosts = lvString.toBoolean()
                        "dns-direct-system" -> { if (lvString.trim().toBoolean() && directDNSServers.isEmpty()) {directDNSServers = listOf("system");canonicalizedSourceLines[lineNum] = "direct-dns-server"};return@forEach}
                        "external-http-controller" -> {
                            // The declared flag is set before parsing, so it stays true even when
                            // the address is rejected.
                            externalHTTPControllerDeclaredInSource = true
                            externalHTTPController = parseExternalHTTPController(paramValue);
                            if (externalHTTPController == null) { logConfigurationError("Illegal external-http-controller address");line.setError("Illegal external-http-controller address");errorLines.add(line);return@forEach }
                        }

                        "http-api" -> {
                            externalHTTPControllerDeclaredInSource = true
                            // When the address carries user info, the secret is the text after the
                            // first ':'. For example, "u:s@host:port" gives "s"; user info without
                            // ':' is used whole, and a blank secret leaves externalHTTPSecret
                            // unchanged. Because lines are read in order, a later
                            // external-http-secret line overrides this value and an earlier one is
                            // overridden by it.
                            externalHTTPController = runCatching { parseExternalAccess(paramValue) }.getOrNull()
                            if (externalHTTPController == null) { logConfigurationError("Illegal http-api address");line.setError("Illegal http-api address");errorLines.add(line);return@forEach }
                            val userInfo = externalHTTPController?.userInfo
                            if (userInfo != null) {
                                val secret = userInfo.substringAfter(":").ifBlank { null }
                                if (secret != null) externalHTTPSecret = secret
                            }
                            // Record this line under the canonical key name.
                            if (externalHTTPController != null) {
                                // This line is recorded as if it had been written as
                                // external-http-controller.
                                canonicalizedSourceLines[lineNum] = "external-http-controller"
                            }
                        }
                        "external-http-secret", "http-api-secret" -> externalHTTPSecret = paramValue
                        "external-http-cors", "http-api-cors" -> externalHTTPCORS = lvString.toBoolean()
                        "external-http-ui", "http-api-ui" -> externalHTTPUI = lvString.toBoolean()
                        "http-api-web-dashboard" -> externalHTTPUI = lvString.toBoolean()
                        "http-api-tls" -> KLLogNotify { "found http-api-tls, not supported by Chute, ignored" }
                        "external-mcp-server" -> { externalMCPServer = parseExternalHTTPController(paramValue);if (externalMCPServer == null) { logConfigurationError("Illegal external-mcp-server address");line.setError("Illegal external-mcp-server address");errorLines.add(line) } }
                        "external-mcp-mask-secrets" -> externalMCPMaskSecrets = lvString.toBoolean()
                        "external-controller-access" -> {
                            externalAccess = runCatching { parseExternalAccess(paramValue, true) }.getOrNull()
                            // A rejected access address is only logged; no error line is added.
                            if (externalAccess == null) logConfigurationError("[General] external-controller-access is not an address Chute can read; the key is ignored")
                        }

                        "controller-usb" -> controllerUSB = lvString.toBoolean()
                        "controller-usb-port" -> controllerUSBPort = generalIntegerValue("controller-usb-port", lvString)
                        "controller-local-socket" -> controllerLocalSocket = lvString.toBoolean()
                        "controller-local-socket-path" -> controllerLocalSocketPath = paramValue
                        "controller-api" -> controllerAPI = lvString.lowercase(Locale.ROOT)
                        "network-framework" -> networkFrameworkEnabled = lvString.toBoolean()

                        "udp-policy-not-supported-behaviour" -> {
                            // Only REJECT and DIRECT are kept, stored upper-case. Other values are
                            // logged, and the previous setting stays.
                            val behaviour = lvString.trim().uppercase(Locale.ROOT)
                            if (behaviour == "REJECT" || behaviour == "DIRECT") {
                                udpPolicyNotSupportedBehaviour = behaviour
                            } else {
                                KLLogNotify { "found udp-policy-not-supported-behaviour: $lvString, not supported by Chute, ignored" }
                            }
                        }

                        "global-underlying-proxy" -> globalUnderlyingProxy = paramValue.trim()
                        "global-client-fingerprint" -> globalClientFingerprint = paramValue
                        "always-ip-address" -> {
                            val loose = lvString.trim()
                            // A boolean spelling enables every address when true and is ignored
                            // when false; any other value is read as a list.
                            val booleanForms = setOf("true", "false", "yes", "no", "on", "off", "1", "0")
                            if (loose.lowercase(Locale.ROOT) in booleanForms) {
                                // "true", "yes", "on" and "1" add "*". "false", "no", "off" and
                                // "0" add nothing and leave the line unrecorded. Other values are
                                // a comma list, e.g. "a.com,b.com" adds two entries.
                                if (loose.toBoolean() || loose == "1" || loose.lowercase(Locale.ROOT) in setOf("yes", "on")) {
                                    addAlwaysRealIPs(listOf("*"))
                                    canonicalizedSourceLines[lineNum] = "always-real-ip"
                                }
                            } else {
                                addAlwaysRealIPs(loose.split(","))
                                canonicalizedSourceLines[lineNum] = "always-real-ip"
                            }
                        }

                        "bypass-tun" -> {
                            processBypassTUN(line,lvString)
                        }
                        "tun-excluded-routes" -> processTUNExcludeRoutes(line,lvString)
                        "tun-included-routes" -> processTUNIncludeRoutes(line, lvString)
                        "icmp-auto-reply" -> icmpAutoReply = lvString.toBoolean()
                        "http-auth" -> {
                            // Entries accumulate across repeated http-auth lines, trimmed and with
                            // blanks dropped. For example, "a:1, ,b:2" adds two entries.
                            authArray = authArray +
                                paramValue.split(",").map { it.trim() }.filter { it.isNotEmpty() }
                        }
                        "interrupt-exist-connections" -> interruptExistConnections = lvString.toBoolean()
                        "doq" -> {
                            processDoQ(line,paramValue);return@forEach
                        }
                        "dot" -> {
                            processDoT(line,paramValue);return@forEach
                        }
                        "doh3" -> processDoH3(line, paramValue)

                        "proxy-dns-server" -> { processProxyDNSServer(line,paramValue);return@forEach
                        }

                        "direct-dns-server" -> { processDirectDNSServer(line,paramValue);return@forEach
                        }

                        "update-url" -> if ((configUrl?.isNotEmpty() == true) || paramValue.isEmpty()){return@forEach} else {
                            configUrl = paramValue
                        }
                        "replica" -> recordTraffic = lvString.toBoolean()
                        "close-if-proxy-chain-missing" -> {
                            // Only true, yes, 1 and on enable it. Any other value, including an
                            // unrecognized word, disables it and logs a notice.
                            closeIfProxyChainMissing = lvString.trim().lowercase(Locale.ROOT) in setOf("true", "yes", "1", "on")
                            if (closeIfProxyChainMissing == false) KLLogNotify { "close-if-proxy-chain-missing disabled; Chute leaves an unresolved proxy chain on DIRECT, Surge hard-fails with HTTP 512" }
                        }
                        "menu-bar-show-speed" -> showSpeedOnMenubar = lvString.toBoolean()

                        else -> {
                            KLLogNotify { "found configuration: $arr" }
                        }
                    }
                }

                Section.Replica -> {
                    val arr = mString.split("=")
                    if (arr.size < 2) {
                        line.setError("Record Configuration Error")
                        errorLines.add(line)
                        return@forEach
                    } else {
                        // The value is lower-cased here, so keyword-filter keywords are stored
                        // lower-case.
                        val lvString = arr[1].lowercase(Locale.ROOT)
                        val ip = arr[0].lowercase(Locale.ROOT)
                        when (ip) {
                            "hide-apple-request" -> hideAppleRequest = lvString.toBoolean()
                            "use-keyword-filter" -> keywordFilter = lvString.toBoolean()
                            "keyword-filter" -> keywords = lvString.split(",")
                            "keyword-filter-type" -> {
                                if (lvString == "blacklist" || lvString == "whitelist") {
                                    keywordFilterType = lvString
                                } else {
                                    KLLogNotify { "found keyword-filter-type: $lvString, not supported by Chute, ignored" }
                                    return@forEach
                                }
                            }

                            "hide-crash-reporter-request", "hide-crashlytics-request" -> hideCrashlyticsRequest = lvString.toBoolean()
                            "hide-udp" -> hideUDP = lvString.toBoolean()

                            else -> KLLogNotify { "Record Configuration not supported: $arr" }
                        }
                    }
                }

                Section.Policy -> {
                    try {
                        // A repeated policy name keeps the later definition. The earlier entry is
                        // removed and the new one re-inserted, which also moves it to the end of
                        // the insertion-ordered map. The later line is the one flagged.
                        val policy = KLPolicy(line)
                        policyArr.remove(policy.name)?.also{
                            line.setError("Duplicate policy error")
                            errorLines.add(line)
                        }
                        policyArr[policy.name] = policy
                    } catch (e: Exception) {
                        // The proxy type is the first comma token after '='. An unimplemented
                        // type is only logged; it does not add an error line.
                        val protoToken = mString.substringAfter('=', "").split(",")
                            .firstOrNull()?.trim()?.lowercase(Locale.ROOT).orEmpty()
                        if (protoToken in KL_UNIMPLEMENTED_PROTOCOL_TOKENS) {
                            KLLogNotify { "policy skipped: Chute does not implement proxy type `$protoToken` yet" }
                        } else {
                            // A KLPolicyParseException message is shown when present; any other
                            // failure gets the generic text.
                            val reason = (e as? KLPolicyParseException)?.message?.takeIf { it.isNotEmpty() }
                            val err = reason ?: "Build policy error"
                            line.setError(err)
                            errorLines.add(line)
                        }
                    }

                }

                Section.PolicyGroup -> {
                    try {
                        val policyG = KLPolicyGroup(line)
                        // Unlike policies, a repeated policy group name keeps the first definition
                        // and rejects the later line.
                        if (policyGroups.any { it.name == policyG.name }) {
                            line.setError("Duplicate policy group error")
                            errorLines.add(line)
                            return@forEach
                        }

                        policyGroups = policyGroups + policyG
                    } catch (e: Exception) {
                        // This keeps an error the constructor already put on the line.
                        if (line.getError().isNullOrEmpty()) {
                            line.setError("Build policy group error")
                        }

                        errorLines.add(line)
                    }
                }

                Section.Rule -> {
                    try {
                        rules.add(KLRule(line))
                    } catch (e: Exception) {
                        // Keep the source line of the rule, then report the error.
                        val masked = rawLineWithoutComment(line.getOriString())
                        if (masked.isNotEmpty()) preservedRuleLines = preservedRuleLines + masked
                        val msg = e.message?.takeIf { it.isNotEmpty() }
                            ?.let { "Build rule error (line ${line.getLineNum()}): $it" }
                            ?: "Build rule error"
                        logConfigurationError(msg)

                        // The line carries only the generic text; the log above carries the
                        // exception message and line number.
                        line.setError("Build rule error")
                        errorLines.add(line)
                    }

                }

                Section.RuleProvider -> {
                    // fromConfigLine signals failure by returning null rather than throwing.
                    val ruleP = KLRuleProvider.fromConfigLine(line)
                    if (ruleP == null) {
                        line.setError("Build rule provider error")
                        errorLines.add(line)
                        return@forEach
                    }

                    // A repeated rule provider name keeps the first definition.
                    if (ruleProviders.any { it.name == ruleP.name }) {
                        line.setError("Duplicate rule provider error")
                        errorLines.add(line)
                        return@forEach
                    }

                    ruleProviders = ruleProviders + ruleP
                }

                Section.ProxyProvider -> {
                    val ir = try {KLProxyProvider(line)} catch (e: Exception) {null}

                    if (ir == null) {
                        line.setError("Proxy Provider Configuration Error")
                        errorLines.add(line)
                        return@forEach
                    } else {
                        // A repeated proxy provider name keeps the first definition.
                        if (proxyProviders.any { it.name == ir.name }) {
                            line.setError("Duplicate proxy provider name: " + ir.name)
                            errorLines.add(line)
                            return@forEach
                        } else {
                            proxyProviders = proxyProviders + ir
                            return@forEach
                        }
                    }
                }

                Section.Host -> {
                    val hostContent = KLLine.contentStringOf(line.getOriString())
                    val eq = hostContent.indexOf('=')
                    // eq > 0 requires a non-empty key. Keys starting with "ssid:" in any case go
                    // to the SSID handler with the key as written, and nothing is added to
                    // hostArr.
                    if (eq > 0) {
                        val key = hostContent.substring(0, eq).trim().lowercase(Locale.ROOT)
                        if (key.startsWith("ssid:")) {
                            processHostSSIDLine(
                                line, hostContent.substring(0, eq), hostContent.substring(eq + 1).trim()
                            )
                            return@forEach
                        }
                    }
                    try {
                        hostArr.add(KLHost(line))
                    } catch (e: Exception) {errorLines.add(line)}
                }

                Section.URLRewrite -> {
                    try {
                        val urlR = KLURLRewrite(line)
                        URLRewrites = URLRewrites.toMutableList().apply { add(urlR) }
                    } catch (e: Exception) {errorLines.add(line)}
                }

                Section.HeaderRewrite -> {
                    try {
                        val headerR = KLHeaderRewrite(line)
                        headerRewrites = headerRewrites.toMutableList().apply { add(headerR) }
                    } catch (e: Exception) {errorLines.add(line)}
                }

                Section.Mock -> {
                    try {
                        val mock = KLMock(line)
                        // KLMock can report a problem through getError without throwing; that
                        // message is copied onto the line.
                        if (!mock.getError().isNullOrEmpty()) {
                            line.setError(mock.getError())
                            errorLines.add(line)
                            return@forEach
                        }

                        mocks = mocks.toMutableList().apply { add(mock) }
                    } catch (e: Exception) {
                        if (line.getError().isNullOrEmpty()) {
                            line.setError(e.message?.takeIf { it.isNotEmpty() } ?: "Mock illegal")
                        }
                        errorLines.add(line)
                    }

                }

                Section.BodyRewrite -> {
                    try {
                        // parse returns null for a line it cannot build. A jq line is then
                        // advisory; any other line is a hard error.
                        val bodyR = KLBodyRewrite.parse(line.getOriString(),line.getLineNum())
                        if (bodyR != null) {
                            bodyRewrites = bodyRewrites.toMutableList().apply { add(bodyR) }
                            return@forEach
                        }
                        // A jq line that could not be built is skipped with an advisory error.
                        if (KLBodyRewrite.isJQLine(line.getOriString())) {
                            val reason = "the jq program is invalid; the rule was skipped"
                            KLLogNotify { "Body Rewrite skipped: $reason (line ${line.getLineNum()})" }
                            line.setError(reason)
                            line.setErrorIsAdvisory(true)
                            errorLines.add(line)
                            return@forEach
                        }

                        val msg = "Build body rewrite error"
                        logConfigurationError(msg)

                        line.setError(msg)
                        errorLines.add(line)
                    } catch (e: Exception) {errorLines.add(line)}

                }

                Section.Script -> {
                    try {
                        var originalLine = line.getOriString()
                        // This falls back to the resolved text when the original text is blank.
                        if (originalLine.isBlank()) {
                            originalLine = line.getString()
                        }

                        val content = KLLine.contentStringOf(originalLine)
                        if (content.isBlank()) {
                            line.setError("Build script error: empty line")
                            errorLines.add(line)
                            return@forEach
                        }

                        // Only the first '=' splits, so the value may itself contain '='.
                        val eq = content.indexOf('=')
                        if (eq < 0) {
                            line.setError("Build script error: missing '=' separator")
                            errorLines.add(line)
                            return@forEach
                        }

                        val name = content.substring(0, eq).trim()
                        val value = content.substring(eq + 1).trim()
                        if (name.isEmpty() || value.isEmpty()) {
                            line.setError("Build script error: empty name or value")
                            errorLines.add(line)
                            return@forEach
                        }

                        val script = KLSJSScript.parse(name, value, line.getLineNum())
                            ?: run {
                                line.setError("Build script error")
                                errorLines.add(line)
                                return@forEach
                            }
                        scripts = scripts.toMutableList().apply { add(script) }
                    } catch (e: Exception) {
                        errorLines.add(line)
                    }
                }

                Section.Module -> {
                    val m = line.getString().trim()
                    if (m.isNotEmpty()) {
                        val moduleURL = moduleURL(m)
                        // A local module file that cannot be read is only logged; the module is
                        // still added.
                        if (moduleURL != null && moduleURL.protocol.equals("file", true)) {
                            val path = moduleLine(moduleURL)
                            if (!File(path).canRead()) {
                                logConfigurationError("module file cannot be read: $path")
                            }
                        }
                        // The module is stored in moduleLine form when the text parses as a URL,
                        // and otherwise as written.
                        modules = modules.toMutableList().apply { add(moduleURL?.let { moduleLine(it) } ?: m) }
                    }
                }

                Section.InlineRuleset -> {
                    // Collect the body line of the open inline ruleset.
                    if (mString.isNotEmpty()) currentInlineRulesetLines?.add(mString)
                }

                Section.SSIDSuspend -> {
                    try {
                        val suspend = KLSSIDSuspend(line)
                        suspends = suspends.toMutableList().apply { add(suspend) }
                    } catch (e: Exception) {
                        line.setError("Build SSID Setting entry error")
                        errorLines.add(line)
                    }
                }

                Section.DNS -> {
                    val arr = mString.split("=", limit = 2)
                    if (arr.size < 2) {
                        line.setError("Build DNS error: missing '=' separator")
                        errorLines.add(line)
                        return@forEach
                    }
                    val ip = arr[0].trim().lowercase(Locale.ROOT)
                    val paramValue = arr[1].trim()
                    val lvString = paramValue.lowercase(Locale.ROOT)
                    when (ip) {
                        "dns-server" -> {
                            processDNS(line, paramValue)
                        }

                        "doh", "doh-server", "doh-service" -> {
                            processDoH(line, paramValue)
                        }

                        "doq" -> {
                            processDoQ(line, paramValue)
                        }

                        "dot" -> {
                            processDoT(line, paramValue)
                        }

                        "doh3" -> {
                            processDoH3(line, paramValue)
                        }

                        "encrypted-dns-server" -> {
                            processEncryptedDNSServer(paramValue)
                        }

                        "proxy-dns-server" -> {
                            processProxyDNSServer(line, paramValue)
                        }

                        "fallback-dns-server" -> {
                            processFallbackDNSServer(line, paramValue)
                        }

                        "hijack-dns" -> {
                            processHijackDNS(line, lvString)
                        }

                        "encrypted-dns-follow-outbound-mode" -> {
                            encryptedDNSFollowOutboundMode = lvString.toBoolean()
                        }

                        "encrypted-dns-skip-cert-verification" -> {
                            encryptedDNSSkipCertVerification = lvString.toBoolean()
                        }

                        "always-real-ip" -> {
                            addAlwaysRealIPs(lvString.split(","))
                        }

                        "allow-dns-svcb" -> {
                            allowDNSSVCB = lvString.toBoolean()
                        }

                        "direct-dns-server" -> {
                            processDirectDNSServer(line, paramValue)
                        }

                        else -> {
                            // Unknown keys in the DNS section are tried as host mappings. Only
                            // when that fails is the key logged as unsupported.
                            val h = try {
                                KLHost(line)
                            } catch (_: Throwable) {
                                null
                            }
                            if (h != null) {
                                hostArr.add(h)
                            } else {
                                KLLogNotify { "[DNS] not supported: $ip" }
                            }
                        }
                    }
                }

                Section.MitM -> {
                    try {
                        val mArr = mString.split("=", limit = 2)
                        if (mArr.size < 2) {
                            line.setError("MitM parameters error")
                            // The message is set first; the throw reaches the catch below, which
                            // adds the line.
                            throw Exception()
                        }

                        val mKey = mArr[0].trim().lowercase(Locale.ROOT)
                        val mValue = mArr[1].trim()

                        when (mKey) {
                            "enable" -> mitm_Enabled = mValue.toBoolean()
                            "hostname" -> mitm_Hosts = mitmHostsFromHostnameValue(mValue)

                            "hostname-disabled" -> mitm_HostnameDisabled = mitmHostsFromHostnameValue(mValue)

                            "skip-server-cert-verify" -> mitm_SkipCertVerify = mValue.toBoolean()

                            "h2" -> mitm_H2Enabled = mValue.toBoolean()

                            "ca-passphrase" -> mitm_Pass = mValue

                            "ca-p12" -> mitm_P12 = mValue

                            "auto-quic-block" -> mitm_AutoQUICBlock = mValue.toBoolean()

                            else -> {
                                KLLogNotify { "[MitM] not supported: $mKey" }
                            }
                        }
                    } catch (_: Exception) {errorLines.add(line)}
                }

                Section.WireGuard -> {
                    val arr = mString.split("=", limit = 2)
                    if (arr.size < 2) {
                        line.setError("WireGuard Configuration Error")
                        errorLines.add(line)
                        return@forEach
                    }
                    val lvString = arr[1].trim()
                    val ip = arr[0].trim().lowercase(Locale.ROOT)
                    // Without an open WireGuard header there is no target map, and the line is
                    // dropped without an error.
                    val targetSection = wireGuardSections[currentWireGuardSectionName] ?: return@forEach
                    if (ip == "peer") {
                        // A peer value is handed to a helper that fills the section, rather than
                        // being stored under one key.
                        applySurgeWireGuardPeerValue(lvString, targetSection, line)
                        return@forEach
                    }
                    var parmKey = ip
                    if (ip == "mtu") {
                        // mtu is stored as wg-mtu only while wg-mtu is unset, so a later mtu never
                        // replaces an earlier mtu or wg-mtu. A later explicit wg-mtu key still
                        // overwrites.
                        parmKey = if (targetSection.containsKey("wg-mtu")) "" else "wg-mtu"
                    }
                    if (parmKey.isNotEmpty()) targetSection[parmKey] = lvString
                }

                Section.Tailscale -> {
                    val arr = mString.split("=", limit = 2)
                    if (arr.size < 2) {
                        line.setError("Tailscale Configuration Error")
                        errorLines.add(line)
                        return@forEach
                    }
                    val value = arr[1].trim()
                    // Two alias keys map to canonical names; other keys are stored lower-cased. A
                    // repeated key overwrites the earlier value.
                    val key = when (arr[0].trim().lowercase(Locale.ROOT)) {
                        "control-url" -> "control-server"
                        "derp-only" -> "force-derp"
                        else -> arr[0].trim().lowercase(Locale.ROOT)
                    }
                    tailscaleSection?.set(key, value)
                }

                Section.AdvisorySkip -> {
                    // Lines of a skipped section are ignored.
                }

                else -> {
                    line.setError("Unknown section")
                    errorLines.add(line)
                    return@forEach
                }
            }
        }

        // The locally collected rules, policies and hosts are published to the fields before the
        // passes below run.
        this.rules = rules
        this.policies = ArrayList(policyArr.values)
        this.hosts = hostArr
        // Finalize an inline ruleset that is still open at the end of the file.
        finishInlineRulesetSection()
        canonicalizeRejectFamilyReferences()
        restoreDeclaredSpellings()
        validateTailscaleSection()
        materializePolicyPathProviders()
        materializePolicyGroupExtensions()
        validatePolicyReferences()
        snapshotParsedObjectLineNums()
        // A synthetic FINAL, DIRECT rule is appended last, only when no FINAL rule exists. This
        // happens after the reference checks and the line-number snapshot.
        if (this.rules.none { it.type == KLRuleType.Final }) {
            this.rules = this.rules + KLRule("FINAL, DIRECT").also{it.synthetic = true}
        }
        resolveWireGuardPolicySections()
        // Client fingerprints are applied after WireGuard resolution. Proxy providers receive the
        // global value even when it is null.
        applyClientFingerprint(globalClientFingerprint, policies)
        warnRefusedClientFingerprints(policies)
        proxyProviders.forEach { it.globalClientFingerprint = globalClientFingerprint }
    }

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

    private fun registerResolver(rawResolver: String?, scheme: String, defaultPort: Int) {
        val resolverText = rawResolver ?: ""
        // Anything after '#' is dropped before the host is read.
        val host = resolverText.substringBefore('#').trim()
        if (host.isEmpty() || resolverNamesNoServer(host)) return
        val locale = Locale.ROOT
        val hasResolverScheme = host.contains("://")
        val urlText = if (hasResolverScheme) host else scheme + host
        KLServerInfoRedactor.registerProfileURLs(urlText)
        var hasPath = false
        var port: Int? = null
        val hostname: String
        if (hasResolverScheme || scheme == "https://") {
            // An unparsable URL or one without a host registers nothing beyond the profile URL
            // above.
            val parsed = runCatching { URI(urlText) }.getOrNull() ?: return
            hostname = parsed.host ?: return
            // URI reports a missing port as -1, which becomes null here.
            port = parsed.port.takeIf { it > 0 }
            // A resolver URL with a real path is registered verbatim below as well.
            val path = parsed.rawPath
            hasPath = !path.isNullOrEmpty() && path != "/"
        } else if (host.startsWith("[")) {
            val hostEnd = host.indexOf(']')
            // Covers "[]" (index 1) and a missing ']' (index -1).
            if (hostEnd <= 1) return
            hostname = host.substring(1, hostEnd)
            val rest = host.substring(hostEnd + 1).removePrefix(":")
            // "[::1]:5353" gives hostname "::1" and port 5353.
            port = rest.substringBefore(':').toIntOrNull()
        } else if (KLUtils.isIPv6(host)) {
            // A bare IPv6 address carries no port, since its colons cannot be split.
            hostname = host
        } else {
            val parts = host.split(':')
            hostname = parts[0]
            port = if (parts.size in 2..3) parts[1].toIntOrNull() else null
        }
        // Locale.ROOT keeps lowercasing independent of the device locale.
        val hostValue = hostname.removePrefix("[").removeSuffix("]").lowercase(locale)
        if (hostValue.isEmpty()) return
        // Ports outside 1..65535 are treated as absent.
        val explicitPort = port?.takeIf { it in 1..65535 }
        // The written host text is registered verbatim only when it has no scheme and carries a
        // port or path, with its lowercase form added when that differs.
        if (!hasResolverScheme && (explicitPort != null || hasPath)) {
            KLServerInfoRedactor.registerServerValue(host)
            if (host.lowercase(locale) != host)
                KLServerInfoRedactor.registerServerValue(host.lowercase(locale))
        }
        val dohPort = explicitPort ?: defaultPort
        if (dohPort > 0) {
            // An IPv6 host is registered both bracketed and unbracketed, e.g. "[::1]:853" and
            // "::1:853".
            if (hostValue.contains(':')) {
                KLServerInfoRedactor.registerServerValue("[$hostValue]:$dohPort")
                KLServerInfoRedactor.registerServerValue("$hostValue:$dohPort")
            } else {
                KLServerInfoRedactor.registerServerValue("$hostValue:$dohPort")
            }
        }
    }

    private fun registerSchemedResolver(rawResolver: String?) {
        val resolver = rawResolver?.trim()?.toString().orEmpty()
        val lower = resolver.lowercase(Locale.ROOT)
        when {
            // tls and quic resolvers default to port 853; https passes 0, so no host:port form is
            // registered unless a port is written.
            lower.startsWith("tls://") -> registerResolver(resolver, "tls://", 853)
            lower.startsWith("quic://") -> registerResolver(resolver, "quic://", 853)
            lower.startsWith("h3://") -> registerResolver("https://${resolver.substring(5)}", "https://", 0)
            lower.startsWith("https://") -> registerResolver(resolver, "https://", 0)
        }
    }

    private fun registerShareLinkComment(line: String, collected: MutableList<String>): Boolean {
        val content = KLLine.contentStringOf(line).substringAfter('=', "").trim()
        if (!KLShareLinkImporter.isShareLink(content)) return false
        val imported = KLShareLinkImporter.importShareLink(content)
        imported.policies.forEach { policy ->
            policy.registerServerInfo()
            if (policy.host.isNotEmpty()) collected.add(policy.host)
        }
        // True only when the link yielded at least one policy; hosts that are empty are not
        // collected.
        return imported.policies.isNotEmpty()
    }

    private fun registerWrittenServerInfo(lines: List<String>, hostList: List<KLHost>): List<String> {
        val proxyHosts = mutableListOf<String>()
        val sections = KLConfigurationRedaction.SectionTracker("unknown")
        for (raw in lines) {
            val platformLine = KLConfigurationRedaction.platformOfLine(raw)
            val body = platformLine?.inner ?: raw
            val header = if (body.trimStart().startsWith("[")) KLConfigurationRedaction.sectionOfHeader(body) else null
            if (header != null) {
                sections.enter(header, platformLine?.platform)
                continue
            }
            val section = sections.sectionFor(platformLine?.platform)
            val trailingComment = KLConfigurationRedaction.commentContent(body)?.second
            // Only platform-prefixed lines or lines with a trailing comment are scanned; for a
            // commented line, the comment text is what is inspected.
            if (platformLine == null && trailingComment == null) continue
            val content = trailingComment ?: body
            val resolvedContent = resolveModuleVariables(content)
            // The node-shape check uses the resolved text, while the comment check uses the text
            // as written.
            if (section != "proxy" && !KLConfigurationRedaction.lineIsNodeShaped(resolvedContent)) {
                // A share link kept in a comment still registers its server info.
                if (KLConfigurationRedaction.commentLooksLikeNode(content)
                    && registerShareLinkComment(resolvedContent, proxyHosts)) continue
                if (section == "wireguard") {
                    val value = KLLine.contentStringOf(content).substringAfter('=', "").trim()
                    val config = KLLine.contentStringOf(content)
                    val key = config.substringBefore('=').trim().lowercase(Locale.ROOT)
                    if (key == "server" || key == "endpoint") KLServerInfoRedactor.registerHost(value)
                    if (key == "peer-public-key" || key == "public-key") KLServerInfoRedactor.registerServerValue(value)
                    WIREGUARD_ENDPOINT_PATTERN.findAll(content).forEach { match ->
                        val endpoint = match.groupValues[1]
                        KLServerInfoRedactor.registerHost(endpoint)
                    }
                    WIREGUARD_PEER_KEY_PATTERN.findAll(content).forEach { match ->
                        val peerKey = match.groupValues[1]
                        KLServerInfoRedactor.registerServerValue(peerKey)
                    }
                } else if (section == "tailscale") {
                    val config = KLLine.contentStringOf(content)
                    val key = config.substringBefore('=').trim().lowercase(Locale.ROOT)
                    if (key == "control-server") KLServerInfoRedactor.registerURLHost(KLLine.contentStringOf(content).substringAfter('=', "").trim())
                }
                continue
            }
            val source = resolveModuleVariables(content)
            // A line that does not parse as a policy is not an error here; it falls through to the
            // share-link check.
            val policy = runCatching { KLPolicy(source) }.getOrNull()
            if (policy != null) {
                policy.registerServerInfo()
                proxyHosts.add(policy.host)
                continue
            }
            // A line that is not a policy may still hold a share link.
            registerShareLinkComment(source, proxyHosts)
        }
        return proxyHosts
    }

    private fun renderedOrderedObjectLine(
        sectionName: String?,
        lineNum: Int,
        mode: KLConfigurationExportMode,
        objectsBySection: Map<String, Map<Int, Any>>
    ): String? {
        // Each cast assumes the map for that section holds only that type; a mismatched object
        // throws ClassCastException.
        val entry = objectsBySection[sectionName]?.get(lineNum) ?: return null
        return when (sectionName) {
            "proxygroup" -> (entry as KLPolicyGroup).toString()
            "proxyprovider" -> (entry as KLProxyProvider).toString()
            "urlrewrite" -> (entry as KLURLRewrite).toString()
            "headerrewrite" -> (entry as KLHeaderRewrite).toConfigurationString(shouldRedact(mode))
            "script" -> (entry as KLSJSScript).toConfigurationString(shouldRedact(mode))
            "ruleprovider" -> (entry as KLRuleProvider).takeUnless { it.isInlineSection }?.toString()
            "host" -> (entry as KLHost).toString()
            "rule" -> (entry as KLRule).toString()
            "proxy" -> (entry as KLPolicy).toConfigurationString(shouldRedact(mode))
            "maplocal" -> (entry as KLMock).toString()
            "bodyrewrite" -> (entry as KLBodyRewrite).toString()
            "ssidsuspend", "ssidsetting" -> (entry as KLSSIDSuspend).toString()
            else -> null
        }
    }

    private fun renderedSourceLine(
        line: String,
        sectionName: String?,
        valueText: String?,
        lineNum: Int,
        sectionLines: MutableMap<String, MutableSet<Int>>,
        moduleIndex: Int,
        mode: KLConfigurationExportMode,
        orderedObjects: Map<String, Map<Int, Any>>
    ): String? {
        var section = sectionName
        if (section == "module" && KLLine(line).string.trim().isNotEmpty()) {
            // A non-blank module line is replaced by the module at moduleIndex when one exists;
            // otherwise the source line is kept.
            val moduleLine = modules.getOrNull(moduleIndex)
            if (moduleLine != null) return moduleLine
        } else {
            // A host-section line tied to an SSID is kept verbatim and recorded under
            // "ssidsetting" only when a suspend owns that line number; otherwise it is dropped.
            if (section == "host" && lineNum in hostSSIDLineNums) {
                if (suspends.any { it.lineNum == lineNum }) {
                    sectionLines.getOrPut("ssidsetting") { mutableSetOf() }.add(lineNum)
                    return line
                }
                return null
            }
            // Host entries written inside the dns section are rendered as host lines.
            if (section == "dns") {
                if (hosts.any { it.lineNum == lineNum }) {
                    return renderedSourceLine(line, "host", valueText, lineNum, sectionLines, moduleIndex, mode, orderedObjects)
                }
                if (lineNum in parsedObjectLineNums["host"].orEmpty()) {
                    return renderedSourceLine(line, "host", valueText, lineNum, sectionLines, moduleIndex, mode, orderedObjects)
                }
            }
            // Without redaction this branch falls through and returns the source line unchanged,
            // even when a parsed object exists.
            if (lineNum in moduleVariableLineNums && isOrderedObjectSection(section)) {
                // Lines built from module variables keep their source text; the parsed object is only recorded.
                if (renderedOrderedObjectLine(section, lineNum, mode, orderedObjects) != null) {
                    sectionLines.getOrPut(section!!) { mutableSetOf() }.add(lineNum)
                }
                if (shouldRedact(mode)) {
                    return if (section == "proxy") redactedPolicyLineForRawLine(line) else redactedLineForSection(line, section)
                }
            } else {
                val rendered = renderedOrderedObjectLine(section, lineNum, mode, orderedObjects)
                if (rendered != null) {
                    // A non-null render implies a named section, because a null section falls to
                    // the else branch, so this non-null assertion cannot fail.
                    sectionLines.getOrPut(section!!) { mutableSetOf() }.add(lineNum)
                    return rendered
                }
                if (isOrderedObjectSection(section)) {
                    // An ordered-object line without a parsed object.
                    return unmatchedOrderedLine(section!!, lineNum, line, mode)
                }
                val keyLine = KLLine(line)
                val key = keyValueKey(keyLine)
                if (key != null) {
                    // Keys that belong to general are canonicalized under general even when they
                    // appear in dns.
                    if (section == "dns" && key in DNS_SECTION_GENERAL_KEYS) section = "general"
                    val canonical = canonicalizedSourceLines[lineNum] ?: canonicalSourceKey(section ?: "", key)
                    val renderedValue = sourcePreservingValue(section, canonical, valueText, mode)
                    if (renderedValue != null) {
                        // The canonical key replaces the written key only when they differ, so the
                        // source spelling and spacing of the key otherwise survive.
                        val lineKey = if (canonical != key) canonical else line.substringBefore("=").trim()
                        // When the rendered value differs from the source value, the comment is
                        // redacted with the secrets of the source value.
                        var comment = keyLine.comment
                        if (!comment.isNullOrEmpty() && shouldRedact(mode)
                            && renderedValue != sourcePreservingValue(section, canonical, valueText, KLConfigurationExportMode.Internal)) {
                            comment = KLLogManager.textRedactingValues(
                                comment,
                                KLConfigurationRedaction.secretsOfValue(
                                    KLConfigurationRedaction.rawValueOfLine(line)
                                )
                            )
                        }
                        return lineWithKey(lineKey, renderedValue, comment)
                    }
                    if (shouldRedact(mode)) {
                        return redactedLineForSection(line, section)
                    }
                }
            }
        }
        return line
    }

    private fun renderedTailscaleSourceLine(rawLine: String, keysSeen: MutableSet<String>, mode: KLConfigurationExportMode): String? {
        val line = KLLine(rawLine)
        if (line.string.isEmpty()) return rawLine
        // A line without a key is kept only when a tailscale section was parsed; otherwise it is
        // dropped.
        val key = keyValueKey(line) ?: if (tailscaleSection != null) return rawLine else return null
        val value = tailscaleSection?.get(key) ?: return null
        // Only the first occurrence of a key is written; later duplicates are dropped.
        if (!keysSeen.add(key)) return null
        val outputValue = redactedTailscaleValue(value, key, mode)
        // When the value was rewritten, the comment is redacted with the secrets of both the
        // parsed value and the raw source value.
        val comment = if (outputValue == value) line.comment else KLLogManager.textRedactingValues(
            line.comment.orEmpty(), KLConfigurationRedaction.secretsOfValue(value) +
                KLConfigurationRedaction.secretsOfValue(KLConfigurationRedaction.rawValueOfLine(rawLine))
        )
        return lineWithKey(key, outputValue, comment)
    }

    private fun resolveModuleVariables(text: String): String {
        if (!text.contains("{{{")) return text
        // A variable name cannot contain '}', so "{{{a}b}}}" does not match and is left as
        // written.
        val matches = "\\{\\{\\{([^}]*)\\}\\}\\}".toRegex().findAll(text).toList()
        if (matches.isEmpty()) return text
        val resolved = StringBuilder(text)
        var shift = 0
        matches.forEach { match ->
            val variable = match.groupValues[1]
            val value = moduleVariableValueForName(variable)
            // Each replacement shifts later offsets, so match ranges from the unmodified text are
            // moved by the running shift. For "a{{{x}}}b{{{y}}}" with x resolving to "LONG", the
            // first match (7 chars) becomes 4 chars, so shift is -3 before y is replaced.
            resolved.replace(match.range.first + shift, match.range.last + 1 + shift, value)
            shift += value.length - match.value.length
        }
        return resolved.toString()
    }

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
                    "private-key" -> { if (policy.tranOptions.privateKey.isEmpty()) policy.tranOptions.setWithConfig(listOf(paramKey, paramValue)) }
                    "peer-public-key" -> { if (policy.tranOptions.peerPublicKey.isEmpty()) policy.tranOptions.setWithConfig(listOf(paramKey, paramValue)) }
                    "preshared-key" -> { if (policy.tranOptions.presharedKey.isEmpty()) policy.tranOptions.setWithConfig(listOf(paramKey, paramValue)) }
                    "self-ip" -> { if (policy.tranOptions.selfIP.isEmpty()) policy.tranOptions.setWithConfig(listOf(paramKey, paramValue)) }
                    "self-ip-v6" -> { if (policy.tranOptions.selfIPv6.isEmpty()) policy.tranOptions.setWithConfig(listOf(paramKey, paramValue)) }
                    "keepalive" -> { if (policy.tranOptions.keepalive <= 0) policy.tranOptions.setWithConfig(listOf(paramKey, paramValue)) }
                    "wg-mtu" -> { if (policy.tranOptions.wgMTU <= 0) policy.tranOptions.setWithConfig(listOf(paramKey, paramValue)) }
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
                                policy.tranOptions.setWithConfig(listOf(paramKey, paramValue))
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
                            policy.tranOptions.setWithConfig(listOf(paramKey, paramValue))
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
        return KLUtils.DoHSupportService.contains(serviceName)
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

    // Rebuilds the configuration text from the original source lines, keeping their layout,
    // and inserts what was added or changed since parsing.
    private fun sourcePreservingConfigurationString(mode: KLConfigurationExportMode): String {
        val wireGuardHeaderRegex = Regex("^\\[\\s*(?:wireguard|amneziawg)\\s+(.+)\\s*\\]$", RegexOption.IGNORE_CASE)
        val tailscaleHeaderRegex = Regex("^\\[\\s*tailscale\\s+[^\\]]+\\]$", RegexOption.IGNORE_CASE)
        val rulesetHeaderRegex = Regex("^\\[\\s*ruleset\\s+([^\\]]+?)\\s*\\]$", RegexOption.IGNORE_CASE)

        val seenKeysBySection = LinkedHashMap<String, MutableSet<String>>()
        val seenSections = LinkedHashSet<String>()
        val emittedLineNumsBySection = LinkedHashMap<String, MutableSet<Int>>()
        val seenTailscaleKeys = LinkedHashSet<String>()
        val output = ArrayList<String>()
        val keyValueInsertIndex = LinkedHashMap<String, Int>()
        val objectSectionInsertIndex: MutableMap<String, Int> = LinkedHashMap()
        val wireGuardInsertIndex = LinkedHashMap<String, Int>()
        val wireGuardSeenKeys = LinkedHashMap<String, MutableSet<String>>()
        val shouldRedact = shouldRedact(mode)
        val secretArgumentNames: Set<String> = if (shouldRedact) {
            moduleArgumentNamesASecretLineUses()
        } else {
            emptySet()
        }
        val tracker = KLConfigurationRedaction.SectionTracker("unknown")

        // Parsed objects of each section, looked up by their source line number.
        val objectsBySection: Map<String, Map<Int, Any>> = mapOf(
            "proxy" to policies.associateBy { it.lineNum },
            "proxygroup" to policyGroups.associateBy { it.lineNum },
            "ruleprovider" to ruleProviders.associateBy { it.lineNum },
            "proxyprovider" to proxyProviders.associateBy { it.lineNum },
            "rule" to rules.associateBy { it.lineNum },
            "host" to hosts.associateBy { it.lineNum },
            "urlrewrite" to URLRewrites.associateBy { it.lineNum },
            "headerrewrite" to headerRewrites.associateBy { it.lineNum },
            "maplocal" to mocks.associateBy { it.lineNum },
            "bodyrewrite" to bodyRewrites.associateBy { it.lineNum },
            "script" to scripts.associateBy { it.lineNum },
            "ssidsetting" to suspends.associateBy { it.lineNum },
            "ssidsuspend" to suspends.associateBy { it.lineNum },
        )

        // Falls back to lines when no source lines were kept.
        val inputLines = if (sourceLines.isEmpty()) lines else sourceLines
        val managedConfigChanged = managedConfigChangedSinceParse()
        val managedHeader: String? = if (managedConfigChanged) {
            managedConfigHeaderString().takeIf { it.isNotEmpty() }
        } else {
            null
        }
        // A changed managed header with no header line in the source is put at the very top.
        if (managedHeader != null && inputLines.none { isManagedConfigHeaderLine(it) }) {
            output.add(if (shouldRedact) redactedNonContentLine(managedHeader, tracker, secretArgumentNames) else managedHeader)
        }

        var currentSection: String? = null
        var inTailscaleSection = false
        // Increased before each line is used, so the first source line is 1, as in lineNum of the
        // parsed objects.
        var lineNum = 0
        var skippingInlineRuleset = false
        var moduleIndex = 0
        var currentWireGuardName: String? = null
        var currentKeyValueSection: String? = null
        for (sourceLine in inputLines) {
            lineNum++
            var rawLine = sourceLine
            // When the managed header changed, the source header line is swapped for the new one,
            // or dropped if the new one is empty.
            if (managedConfigChanged && isManagedConfigHeaderLine(rawLine)) {
                if (managedHeader == null) {
                    continue
                }
                rawLine = managedHeader
            }
            val line = KLLine(rawLine)
            val string = line.string
            val content = KLLine.contentStringOf(rawLine).trim()
            // A bracketed line that is not a known header stays a content line of the current
            // section. A header the parser took counts, so its section is not appended again.
            val isSectionHeader = string.startsWith("[") && string.endsWith("]") &&
                (KLConfigurationRedaction.isGenericSectionHeader(string) ||
                    SECTION_HEADER_PATTERN.matcher(string.lowercase(Locale.ROOT)).matches() ||
                    wireGuardHeaderRegex.matches(content) ||
                    tailscaleHeaderRegex.matches(content) ||
                    rulesetHeaderRegex.matches(content))
            if (string.isNotEmpty() && isSectionHeader) {
                val section = when {
                    // WireGuard and AmneziaWG headers both count as section "wireguard". The name
                    // after the kind is taken below.
                    wireGuardHeaderRegex.matches(content) -> "wireguard"
                    tailscaleHeaderRegex.matches(content) -> "tailscale"
                    else -> string.removePrefix("[").removeSuffix("]").lowercase()
                        .replace(" ", "").replace("-", "")
                }
                currentSection = section
                tracker.enter(KLConfigurationRedaction.sectionOfHeader(rawLine) ?: "unknown", null)

                // Snapshots are keyed by the 1-based line number of the ruleset header. When no
                // inline provider remains at that line, the header and its lines are dropped until
                // the next header.
                val snapshot = inlineRulesetSourceSnapshots[lineNum]
                if (snapshot != null) {
                    val provider = ruleProviders.firstOrNull { it.isInlineSection && it.lineNum == lineNum }
                    if (provider == null) {
                        skippingInlineRuleset = true
                        currentKeyValueSection = null
                        continue
                    }
                    // An inline ruleset changed since loading is written out whole instead of its source lines.
                    if (provider.name != snapshot.first || provider.rules != snapshot.second) {
                        // Trimming the final newline before splitting avoids an extra empty line.
                        output.addAll(provider.inlineSectionString().trimEnd('\n').split("\n"))
                        skippingInlineRuleset = true
                        currentKeyValueSection = null
                        continue
                    }
                }

                // Tailscale keys missing from the source are added when the section ends, either
                // at the next header or at the end of input.
                if (inTailscaleSection && section != "tailscale") {
                    appendMissingTailscaleKeys(output, seenTailscaleKeys, mode)
                    inTailscaleSection = false
                }
                seenSections.add(section)
                if (section == "tailscale") {
                    inTailscaleSection = true
                }
                // Becomes null under any header without a WireGuard name, so keys of later
                // sections are not recorded for a WireGuard section.
                currentWireGuardName = wireGuardHeaderRegex.find(content)?.groupValues?.getOrNull(1)?.trim()
                output.add(rawLine)
                // Only the first header of a key-value section gets an insert point. A repeated
                // header sets currentKeyValueSection to null, so missing keys all go after the
                // first block.
                if (section in KEY_VALUE_SECTIONS && !keyValueInsertIndex.containsKey(section)) {
                    keyValueInsertIndex[section] = output.size
                    currentKeyValueSection = section
                } else {
                    currentKeyValueSection = null
                }
                if (section in APPENDABLE_OBJECT_SECTIONS) {
                    objectSectionInsertIndex[section] = output.size
                }
                if (section == "wireguard" && currentWireGuardName != null) {
                    wireGuardInsertIndex[currentWireGuardName] = output.size
                    wireGuardSeenKeys[currentWireGuardName] = LinkedHashSet()
                }
                skippingInlineRuleset = false
                continue
            }

            // While an inline ruleset is skipped, empty lines are still written so the spacing
            // between sections stays as in the source.
            if (!skippingInlineRuleset || string.isEmpty()) {
                if (shouldRedact && string.isEmpty()) {
                    output.add(redactedNonContentLine(rawLine, tracker, secretArgumentNames))
                } else {
                    val key = keyValueKey(line)
                    if (key != null && currentSection != null) {
                        val sectionKeys = seenKeysBySection.getOrPut(currentSection) { LinkedHashSet() }
                        sectionKeys.add(key)
                        // Both the raw and the canonical spelling are recorded, so either form
                        // counts as present and is not added again.
                        sectionKeys.add(canonicalSourceKey(currentSection, key))
                        // canonicalizedSourceLines is looked up by the same 1-based line number.
                        val canonicalLine = canonicalizedSourceLines[lineNum]
                        if (canonicalLine != null) {
                            sectionKeys.add(canonicalLine)
                        }
                        // Some keys of the DNS section also count as present in the General section.
                        if (currentSection == "dns" && key in DNS_SECTION_GENERAL_KEYS) {
                            val generalKeys = seenKeysBySection.getOrPut("general") { LinkedHashSet() }
                            generalKeys.add(key)
                            generalKeys.add(canonicalSourceKey("general", key))
                        }
                    }
                    if (currentSection == "tailscale") {
                        val rendered = renderedTailscaleSourceLine(rawLine, seenTailscaleKeys, mode)
                        if (rendered != null) {
                            output.add(rendered)
                        }
                    } else {
                        if (key != null && currentSection == "wireguard") {
                            val wireGuardKeys = wireGuardSeenKeys[currentWireGuardName]
                            if (wireGuardKeys != null) {
                                // A source key "mtu" is recorded as "wg-mtu" so the stored value
                                // under that name is not inserted a second time.
                                wireGuardKeys.add(if (key == "mtu") "wg-mtu" else key)
                            }
                        }
                        var rendered = renderedSourceLine(
                            rawLine, currentSection, currentWireGuardName, lineNum,
                            emittedLineNumsBySection, moduleIndex, mode, objectsBySection
                        )
                        // In sections whose lines are not parsed, redaction replaces the whole
                        // rendered line.
                        if (rendered != null && shouldRedact &&
                            KLConfigurationRedaction.sectionIsUnparsed(tracker.sectionFor(null))
                        ) {
                            rendered = KLConfigurationRedaction.redactedUnparsedLine(rawLine)
                        }
                        // moduleIndex moves once per non-empty module line and never goes past the
                        // number of modules.
                        if (currentSection == "module" && line.string.trim().isNotEmpty() && moduleIndex < modules.size) {
                            moduleIndex++
                        }
                        if (rendered != null) {
                            output.add(rendered)
                            // The insert point moves only after non-empty lines, so keys added
                            // later land above any trailing blank lines of the section.
                            if (currentKeyValueSection != null && string.isNotEmpty()) {
                                keyValueInsertIndex[currentKeyValueSection] = output.size
                            }
                            if (string.isNotEmpty() && objectSectionInsertIndex.containsKey(currentSection)) {
                                objectSectionInsertIndex[currentSection!!] = output.size
                            }
                            if (string.isNotEmpty() && currentSection == "wireguard" &&
                                wireGuardInsertIndex.containsKey(currentWireGuardName)
                            ) {
                                wireGuardInsertIndex[currentWireGuardName!!] = output.size
                            }
                        }
                    }
                }
            }
        }
        if (inTailscaleSection) {
            appendMissingTailscaleKeys(output, seenTailscaleKeys, mode)
        }

        // Lines to insert after a given output index, applied once all indices are known.
        val insertions = ArrayList<Pair<Int, List<String>>>()
        for ((section, index) in keyValueInsertIndex) {
            val sectionKeys: Set<String> = seenKeysBySection[section] ?: emptySet()
            insertions.add(index to missingSourcePreservingLines(section, null, sectionKeys, mode))
        }
        for ((name, index) in wireGuardInsertIndex) {
            val values = wireGuardSections[name] ?: continue
            val seenKeys: Set<String> = wireGuardSeenKeys[name] ?: emptySet()
            val valuesAtLoad = wireGuardSectionsAtLoad[name]
            // A key goes in only if the section's source lines lack it and its value differs from
            // the load snapshot. Sorting keeps the inserted order stable between exports.
            val changedKeys = values.keys.sorted().filter { key ->
                key !in seenKeys && valuesAtLoad?.get(key) != values[key]
            }
            val missingLines = changedKeys.mapNotNull { key ->
                sourcePreservingWireGuardValue(key, name, shouldRedact)?.let { lineWithKey(key, it, null) }
            }
            insertions.add(index to missingLines)
        }

        // WireGuard sections that are not in the source are appended as new sections.
        for (name in wireGuardSections.keys.sorted()) {
            val values = wireGuardSections.getValue(name)
            // An appended section needs a name absent from the source, at least one value, and
            // values that differ from the load snapshot.
            if (!wireGuardInsertIndex.containsKey(name) && values.isNotEmpty() && wireGuardSectionsAtLoad[name] != values) {
                output.add("")
                // Only kind "amneziawg" gets an AmneziaWG header; any other kind, or none, is
                // written as WireGuard.
                output.add("[" + (if (wireGuardSectionKinds[name] == "amneziawg") "AmneziaWG" else "WireGuard") + " " + name + "]")
                for (key in values.keys.sorted()) {
                    val value = sourcePreservingWireGuardValue(key, name, shouldRedact)
                    if (value != null) {
                        output.add(lineWithKey(key, value, null))
                    }
                }
            }
        }
        // The insert positions go in as well, and new entries may be added to insertions, which
        // are applied below.
        appendMissingSourcePreservingSections(
            output, seenSections, seenKeysBySection, emittedLineNumsBySection,
            moduleIndex, mode, objectSectionInsertIndex, insertions
        )
        // Insert from the highest index down so earlier indices stay valid.
        for (insertion in insertions.sortedByDescending { it.first }) {
            output.addAll(insertion.first, insertion.second)
        }
        // Lines are joined without a trailing newline.
        return output.joinToString("\n")
    }

    /**
     * Text form of a general-section key, or null when the key is unknown or its value is empty or
     * unset. With useDefaultReplacement, secret values become "<redacted>".
     */
    private fun sourcePreservingGeneralValue(key: String, useDefaultReplacement: Boolean): String? {
        fun redactedSecret(): String? {
            val secret = externalHTTPSecret
            // A blank secret gives null even when redacting, so an unset secret never shows up as
            // "<redacted>".
            return if (secret == null || secret.isBlank()) {
                null
            } else if (useDefaultReplacement) {
                "<redacted>"
            } else {
                secret
            }
        }

        fun csv(values: List<String>): String? = values.takeIf { it.isNotEmpty() }?.joinToString(", ")

        return when (key) {
            "loglevel" -> when (logLevel) {
                KLLogLevel.None -> "none"
                KLLogLevel.Fatal -> "fatal"
                KLLogLevel.Warning -> "warning"
                KLLogLevel.Info -> "info"
                KLLogLevel.Verbose -> "verbose"
                KLLogLevel.Developer -> "developer"
                KLLogLevel.Developing -> "developing"
                else -> "notify"
            }
            "port" -> httpPort.toString()
            "socks-port" -> socksPort.toString()
            "allow-wifi-access" -> allowWifiAccess.toString()
            "interface" -> httpInterface.takeIf { it.isNotBlank() }
            "socks-interface" -> socksInterface.takeIf { it.isNotBlank() }
            "allow-dns-svcb" -> allowDNSSVCB.toString()
            "dns-server" -> csv(dnsServers)
            "doh", "doh-service" -> csv(dohServices)
            "dot" -> csv(dotServices)
            "doq" -> csv(doqServers)
            "doh3" -> csv(doh3Services)
            "always-real-ip" -> csv(alwaysRealIPs)
            "direct-dns-server" -> csv(directDNSServers)
            "proxy-dns-server" -> csv(proxyDNSServers)
            "fallback-dns-server" -> csv(fallbackDNSServers)
            "optimistic-dns" -> optimisticDNS.toString()
            "hijack-dns" -> csv(hijackDNS)
            "encrypted-dns-skip-cert-verification" -> encryptedDNSSkipCertVerification.toString()
            "encrypted-dns-follow-outbound-mode" -> encryptedDNSFollowOutboundMode.toString()
            "ipv6" -> IPv6Enabled.toString()
            "test-timeout" -> testTimeout.takeIf { it > 0 }?.toString()
            "ntp-enabled" -> ntpEnabled.toString()
            "ntp-server" -> csv(ntpServers)
            "bypass-tun" -> csv(bypassTUN)
            "bypass-system" -> bypassSystem.toString()
            "replica" -> recordTraffic.toString()
            "record-backend" -> recordBackend.takeIf { it.isNotBlank() }
            "disable-db-record" -> disableDB.toString()
            "sniffing-enabled" -> sniffingEnabled.toString()
            "sniffing-timeout" -> (sniffingTimeout * 1_000).toLong().toString()
            "skip-proxy" -> csv(skipProxy)
            "tun-excluded-routes" -> csv(tunExcludedRoutes)
            "tun-included-routes" -> csv(tunIncludedRoutes)
            "global-client-fingerprint" -> globalClientFingerprint.takeIf { it.isNotEmpty() }
            "global-underlying-proxy" -> globalUnderlyingProxy.takeIf { it.isNotEmpty() }
            "interrupt-exist-connections" -> interruptExistConnections.toString()
            "icmp-auto-reply" -> icmpAutoReply.toString()
            "controller-api" -> controllerAPI
            "controller-usb" -> controllerUSB.toString()
            "controller-usb-port" -> controllerUSBPort.toString()
            "controller-local-socket" -> controllerLocalSocket.toString()
            "controller-local-socket-path" -> controllerLocalSocketPath?.takeIf { it.isNotBlank() }
            "external-controller-access" -> externalAccess?.let {
                // Redaction replaces the whole URL, not only any credentials inside it.
                if (useDefaultReplacement) "<redacted>" else externalAccessString(it)
            }
            "http-api-ui", "external-http-ui" -> externalHTTPUI.toString()
            "http-api" -> externalHTTPController?.let {
                // The same externalHTTPController URL that external-http-controller writes is
                // formatted with externalAccessString here and redacted on request.
                if (useDefaultReplacement) "<redacted>" else externalAccessString(it)
            }
            "external-http-controller" -> externalHTTPController?.let { externalHTTPControllerString(it) }
            "http-api-secret", "external-http-secret" -> redactedSecret()
            "external-mcp-mask-secrets" -> externalMCPMaskSecrets.toString()
            "external-mcp-server" -> externalMCPServer?.let { externalHTTPControllerString(it) }
            "http-api-cors", "external-http-cors" -> externalHTTPCORS.toString()
            "http-auth" -> authArray.takeIf { it.isNotEmpty() }?.let {
                // All entries collapse into a single "<redacted>", which hides how many there are.
                if (useDefaultReplacement) "<redacted>" else it.joinToString(", ")
            }
            "read-etc-hosts" -> readSystemHosts.toString()
            "show-error-page-for-reject" -> showErrorPageForReject.toString()
            "close-if-proxy-chain-missing" -> closeIfProxyChainMissing?.toString()
            "proxy-test-url" -> proxyTestURL.takeIf { it.isNotEmpty() }
            "internet-test-url" -> internetTestURL.takeIf { it.isNotEmpty() }
            "block-quic" -> if (KLBlockQUICMode.spellingMatches(blockQUICWrittenAs, blockQUIC)) {
                // The non-null assertion relies on spellingMatches accepting blockQUICWrittenAs
                // only when it is set; otherwise the canonical configValue of blockQUIC is
                // written.
                blockQUICWrittenAs!!
            } else {
                blockQUIC.configValue
            }
            "udp-policy-not-supported-behaviour" -> udpPolicyNotSupportedBehaviour.takeIf { it == "DIRECT" }
            "exclude-simple-hostnames" -> excludeSimpleHostnames.toString()
            "network-framework" -> networkFrameworkEnabled.toString()
            "menu-bar-show-speed" -> showSpeedOnMenubar.toString()
            else -> null
        }
    }

    /**
     * Same contract as the general section, for MitM keys only; unknown keys give null.
     */
    private fun sourcePreservingMitMValue(key: String, useDefaultReplacement: Boolean): String? {
        return when (key) {
            "enable" -> mitm_Enabled.toString()
            "h2" -> mitm_H2Enabled.toString()
            "skip-server-cert-verify" -> mitm_SkipCertVerify.toString()
            "ca-p12" -> mitm_P12.takeIf { it.isNotBlank() }?.let {
                // A blank bundle gives null, not "<redacted>".
                if (useDefaultReplacement) "<redacted>" else it
            }
            "ca-passphrase" -> mitm_Pass.takeIf { it.isNotBlank() }?.let {
                if (useDefaultReplacement) "<redacted>" else it
            }
            "hostname" -> mitm_Hosts.takeIf { it.isNotEmpty() }?.joinToString(", ")
            "hostname-disabled" -> mitm_HostnameDisabled.takeIf { it.isNotEmpty() }?.joinToString(", ")
            "auto-quic-block" -> mitm_AutoQUICBlock.toString()
            else -> null
        }
    }

    /**
     * Nothing here is redacted. keyword-filter-type is returned even when empty, unlike the other
     * string values.
     */
    private fun sourcePreservingReplicaValue(key: String): String? {
        return when (key) {
            "hide-udp" -> hideUDP.toString()
            "use-keyword-filter" -> keywordFilter.toString()
            "keyword-filter" -> keywords.takeIf { it.isNotEmpty() }?.joinToString(", ")
            "keyword-filter-type" -> keywordFilterType
            "hide-crashlytics-request", "hide-crash-reporter-request" -> hideCrashlyticsRequest.toString()
            "hide-apple-request" -> hideAppleRequest.toString()
            else -> null
        }
    }

    private fun sourcePreservingValue(section: String?, key: String, wireGuardName: String?, mode: KLConfigurationExportMode): String? {
        val redact = shouldRedact(mode)
        when (section) {
            "wireguard" -> return sourcePreservingWireGuardValue(key, wireGuardName ?: return null, redact)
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
            return sourcePreservingWireGuardValue(key, wireGuardName ?: return null, redact)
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

    /** Adds the [Tailscale] keys the source section did not write, as the plain export does. */
    private fun appendMissingTailscaleKeys(output: MutableList<String>, seenKeys: Set<String>, mode: KLConfigurationExportMode) {
        val section = tailscaleSection ?: return
        for ((key, value) in section) {
            if (key in seenKeys || tailscaleValueIsTheIncludes(key, value)) continue
            output.add(lineWithKey(key, redactedTailscaleValue(value, key, mode), null))
        }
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

    private fun validateTailscaleSection() {
        val section = tailscaleSection
        // An absent or empty section is not validated at all.
        if (section != null && section.isNotEmpty()) {
            val authKey = section["auth-key"]
            val controlServer = section["control-server"]
            if (authKey.isNullOrEmpty()) {
                validateTailscaleSectionFlag(this, "[Tailscale] section requires auth-key")
            } else if (!isTailscaleSectionAuthKeyUsable(authKey, controlServer)) {
                validateTailscaleSectionFlag(this, "[Tailscale] auth-key must start with 'tskey-' when using the official control plane")
            }
            if (!controlServer.isNullOrEmpty()) {
                val resultAsUri = runCatching { URI(controlServer)
                }.getOrNull()
                var scheme = resultAsUri?.scheme?.lowercase()
                // A failed parse, or a URL with no scheme or no host such as "example.com", counts
                // as invalid.
                if (resultAsUri == null || scheme.isNullOrEmpty() || resultAsUri.host.isNullOrEmpty()) {
                    validateTailscaleSectionFlag(this, "[Tailscale] control-server is not a valid URL: ${KLLogManager.urlSummary(controlServer, 160)}")
                } else if (scheme != "https" && scheme != "http") {
                    validateTailscaleSectionFlag(this, "[Tailscale] control-server must be an http(s) URL: ${KLLogManager.urlSummary(controlServer, 160)}")
                } else if (scheme == "http") {
                    val level = KLLogLevel.Warning
                    // The message lambda is only evaluated when warnings reach the file log and
                    // logging is not fully off.
                    if (level.priority <= KLLogManager.fileLogLevel.priority && KLLogManager.logSection != KLLogSection.None.mask) {
                        KLLogManager.logFromCaller({ "[Tailscale] control-server uses plain http: ${KLLogManager.urlSummary(controlServer, 160)}" }, level)
                    }
                }
            }
            val supportedKeys = setOf("auth-key", "control-server", "exit-node", "hostname", "accept-routes", "force-derp", "exit-dns", "direct-quality-guard", "peer-relay", "advertise-exit-node", "advertise-routes")
            // Key names are compared exactly as written, so a differently cased key is reported as
            // unknown.
            for (key in section.keys) {
                if (!supportedKeys.contains(key)) {
                    val level = KLLogLevel.Warning
                    if (level.priority <= KLLogManager.fileLogLevel.priority && KLLogManager.logSection != KLLogSection.None.mask) {
                        KLLogManager.logFromCaller({ "[Tailscale] unknown key '$key', supported keys: ${supportedKeys.joinToString(", ")}" }, level)
                    }
                }
            }
            val booleanValues = setOf("true", "false", "1", "0", "yes", "no", "on", "off")
            for (booleanKey in listOf<String>("accept-routes", "advertise-exit-node", "direct-quality-guard", "force-derp", "peer-relay")) {
                // Boolean values match case-insensitively, and an empty value is accepted.
                val value = section.get(booleanKey)?.lowercase()
                if (!value.isNullOrEmpty() && !booleanValues.contains(value)) {
                    val level = KLLogLevel.Warning
                    if (level.priority <= KLLogManager.fileLogLevel.priority && KLLogManager.logSection != KLLogSection.None.mask) {
                        KLLogManager.logFromCaller({ "[Tailscale] $booleanKey expects a boolean value, got '${section[booleanKey]}'" }, level)
                    }
                }
            }
            // A missing key splits into one empty entry, which is dropped below, so no route
            // warning follows.
            val advertiseRoutes = section.get("advertise-routes") ?: ""
            val parts = advertiseRoutes.split(",")
            val trimmedRoutes = java.util.ArrayList<String>(parts.size)
            for (part in parts) {
                StringHelper.addTrimmed(trimmedRoutes, part)
            }
            val routes = java.util.ArrayList<String>()
            for (route in trimmedRoutes) {
                if (route.isNotEmpty()) {
                    routes.add(route)
                }
            }
            if (routes.isNotEmpty() && !routes.all { isValidTailscaleCIDR(it) }) {
                val level = KLLogLevel.Warning
                if (level.priority <= KLLogManager.fileLogLevel.priority && KLLogManager.logSection != KLLogSection.None.mask) {
                    KLLogManager.logFromCaller({ "[Tailscale] advertise-routes contains invalid CIDR entries" }, level)
                }
            }
            // Only routes that pass the CIDR check trigger this notice, so a list of invalid
            // entries alone does not.
            if (tailscaleSectionBoolean(section.get("advertise-exit-node")) || routes.any { isValidTailscaleCIDR(it) }) {
                val level = KLLogLevel.Warning
                if (level.priority <= KLLogManager.fileLogLevel.priority && KLLogManager.logSection != KLLogSection.None.mask) {
                    KLLogManager.logFromCaller({ "[Tailscale] this node advertises an exit node or subnet routes" }, level)
                }
            }
            val exitDns = section.get("exit-dns")
            var exitDnsHost = exitDns?.let { it.trim() } ?: ""
            val locale = Locale.ROOT
            val lowerCase = exitDnsHost.lowercase(locale)
            // Empty, "auto" and "off" skip the IP check; the value is lowercased here, so only the
            // lowercased text is checked.
            if (lowerCase.length > 0 && lowerCase != "auto" && lowerCase != "off") {
                // A bracketed form such as "[::1]:53" is checked as "::1"; "[]" or a missing ']'
                // leaves an empty string that fails the IP check.
                if (lowerCase.startsWith('[')) {
                    val indexOf = lowerCase.indexOf(']')
                    exitDnsHost = if (indexOf > 1) lowerCase.substring(1, indexOf) else ""
                } else {
                    // A bare IPv6 address has at least two colons, so only a single colon makes
                    // the value be split.
                    var colons = 0
                    for (i in 0 until lowerCase.length) {
                        if (lowerCase[i] == ':') {
                            colons++
                        }
                    }
                    exitDnsHost = if (colons == 1) lowerCase.substringBefore(':') else lowerCase
                }
                if (!KLUtils.isIPv4(exitDnsHost) && !KLUtils.isIPv6(exitDnsHost)) {
                    val level = KLLogLevel.Warning
                    if (level.priority <= KLLogManager.fileLogLevel.priority && KLLogManager.logSection != KLLogSection.None.mask) {
                        KLLogManager.logFromCaller({ "[Tailscale] exit-dns is not a valid IP address: ${section["exit-dns"]}" }, level)
                    }
                }
            }
        }
    }

    private fun wireGuardEndpointSignature(sectionName: String): String {
        // Section names match after trimming and ignoring case; the first match wins.
        val sectionMap = wireGuardSections.entries.firstOrNull {
            it.key.trim().equals(sectionName, ignoreCase = true)
        }?.value ?: return "<no section>"
        val host = sectionMap["server"].orEmpty()
        // A missing or non-numeric port becomes 0.
        val port = sectionMap["port"]?.toIntOrNull() ?: 0
        val peers = sectionMap.entries
            .filter { entry ->
                entry.key.equals("peer", ignoreCase = true) ||
                    entry.key.equals("endpoint", ignoreCase = true)
            }
            .joinToString(" | ") { entry ->
                WIREGUARD_ENDPOINT_PATTERN.findAll(entry.value).joinToString(",") { match -> match.groupValues[1] }
            }
        val endpoint = if (host.isNotBlank()) serverEndpointSignature(host, port) else ""
        return "$endpoint ; $peers"
    }

    /**
     * Returns null when the section is missing or has no server, pattern-matching peer, or
     * non-blank endpoint.
     */
    private fun wireGuardPeerEndpointSignature(sectionName: String): String? {
        val sectionMap = wireGuardSections.entries.firstOrNull {
            it.key.trim().equals(sectionName, ignoreCase = true)
        }?.value ?: return null
        if (sectionMap["server"].orEmpty().isNotBlank()) return wireGuardEndpointSignature(sectionName)
        val hasPeerEndpoint = sectionMap.any { (key, value) ->
            (key.equals("peer", ignoreCase = true) || key.equals("endpoint", ignoreCase = true)) &&
                WIREGUARD_ENDPOINT_PATTERN.containsMatchIn(value)
        }
        if (hasPeerEndpoint) return wireGuardEndpointSignature(sectionName)
        val hasEndpoint = sectionMap.any { (key, value) ->
            key.equals("endpoint", ignoreCase = true) && value.isNotBlank()
        }
        return if (hasEndpoint) wireGuardEndpointSignature(sectionName) else null
    }

    /**
     * Keys are matched lowercased; only chain keys get their value quoted.
     */
    private fun writtenWireGuardValue(key: String, value: String): String =
        if (key.lowercase() in AMNEZIA_CHAIN_KEYS) kLPolicyQuotedValue(value) else value

    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun SHA1Value(): String {
        val md = MessageDigest.getInstance("SHA-1")
        // Feeds the written bytes straight into the digest.
        val sink = object : OutputStream() {
            override fun write(b: Int) {
                md.update(b.toByte())
            }

            override fun write(b: ByteArray, off: Int, len: Int) {
                md.update(b, off, len)
            }
        }
        // Closing the writer flushes its encoder into the digest, so the digest must only be taken
        // after this block ends.
        OutputStreamWriter(sink, Charsets.UTF_8).use { w ->
            appendCanonicalConfiguration(KLConfigurationExportMode.Internal, w)
        }
        // Each of the 20 SHA-1 bytes becomes two lowercase hex digits, giving a 40-character
        // string.
        return md.digest().joinToString("") { "%02x".format(it) }
    }

    class RedactedRestore(
        val content: String?,
        val unrestoredLine: Int,
        val endpointChange: String? = null,
        val reason: String? = null
    )

    fun contentByRestoringRedactedLines(content: String): RedactedRestore {
        if (!KLServerInfoRedactor.containsPlaceholder(content)) return RedactedRestore(content, unrestoredLine = 0)
        val visible = generateConfigurationString(KLConfigurationExportMode.UserVisible).split("\n")
        val exported = generateConfigurationString(KLConfigurationExportMode.Internal).split("\n")
        if (visible.size != exported.size) return RedactedRestore(
            content = null,
            unrestoredLine = 1,
            reason = "this profile cannot be put back as it is: a value of it takes more than one line, and the two exports cannot be lined up while any line still says <redacted>. Write what was hidden out and send the whole profile again"
        )
        val keyed = LinkedHashMap<String, String>()
        val unsafeKeys = LinkedHashSet<String>()
        val sectionLines = LinkedHashMap<String, String>()
        val unsafeSectionLines = LinkedHashSet<String>()

        // Pair each redacted line of the user-visible export with the same line of the internal export;
        // keys that map to more than one original value are marked unsafe.
        val scanSection = KLConfigurationRedaction.SectionTracker("")
        visible.indices.forEach { i ->
            val v = headerOfRedactedLine(visible[i])
            if (v != null) {
                val e = if (visible[i] == exported[i]) null else headerOfRedactedLine(exported[i])
                if (e != null) {
                    val prior = sectionLines[visible[i]]
                    if (prior != null && prior != exported[i]) unsafeSectionLines.add(visible[i])
                    else sectionLines[visible[i]] = exported[i]
                }
                val active = (e ?: v)
                scanSection.enter(active.second, active.first)
                return@forEach
            }
            if (!KLServerInfoRedactor.containsPlaceholder(visible[i]) || visible[i] == exported[i]) return@forEach
            val platform = KLConfigurationRedaction.platformOfLine(visible[i])?.platform
            val section = scanSection.sectionFor(platform).orEmpty()
            val topKey = keyOfRedactedLine(platform, section, visible[i])
            val prior = keyed[topKey]
            if (prior != null && prior != exported[i]) unsafeKeys.add(topKey)
            else keyed[topKey] = exported[i]
        }

        val restored = ArrayList<String>()
        val lines = ArrayList<RestoredCredentialLine>()
        val currentSection = KLConfigurationRedaction.SectionTracker("")
        var lineNumber = 0
        content.split("\n").forEach { raw ->
            lineNumber += 1
            val cur = raw.removeSuffix("\r")
            val header = headerOfRedactedLine(cur)
            if (header != null && KLServerInfoRedactor.containsPlaceholder(cur)) {
                var replacement = if (cur in unsafeSectionLines) null else sectionLines[cur]
                if (replacement == null && redactServerInfo) {
                    val serverInfoSafeLine = KLServerInfoRedactor.redactedServerInfoInText(cur)
                    replacement = if (serverInfoSafeLine in unsafeSectionLines) null else sectionLines[serverInfoSafeLine]
                }
                if (replacement != null) {
                    val replacedHeader = headerOfRedactedLine(replacement)
                    if (replacedHeader != null) {
                        currentSection.enter(replacedHeader.second, replacedHeader.first)
                        restored.add(replacement)
                        return@forEach
                    }
                }
                return RedactedRestore(content = null, unrestoredLine = lineNumber)
            }
            if (header != null) currentSection.enter(header.second, header.first)
            if (header == null && KLServerInfoRedactor.containsPlaceholder(cur)) {
                val platform = KLConfigurationRedaction.platformOfLine(cur)?.platform
                val section = currentSection.sectionFor(platform).orEmpty()
                var topKey = keyOfRedactedLine(platform, section, cur)
                if (topKey !in keyed && redactServerInfo) {
                    val serverInfoSafeLine = KLServerInfoRedactor.redactedServerInfoInText(cur)
                    topKey = keyOfRedactedLine(platform, section, serverInfoSafeLine)
                }
                val replacement = if (topKey in unsafeKeys) null else keyed[topKey]
                if (replacement == null) return RedactedRestore(content = null, unrestoredLine = lineNumber)
                restored.add(replacement)
                lines.add(RestoredCredentialLine(section, replacement, lineNumber, platform))
            } else {
                restored.add(cur)
            }
        }

        val restoredLines = restored.joinToString("\n")
        val pendingLines by lazy { restoredLines.split("\n") }
        val pendingConfig by lazy { pendingConfiguration(pendingLines) }
        val current by lazy { exportedConfiguration(exported) }
        val pendingByPlatform = LinkedHashMap<String, KLConfiguration>()
        val currentByPlatform = LinkedHashMap<String, KLConfiguration>()

        // Refuse the restore when a restored credential would now be sent to a different endpoint.
        for (line in lines) {
            val currentConfiguration = line.platform?.let { platform ->
                currentByPlatform.getOrPut(platform) { platformView(exported, platform) }
            } ?: current
            val pendingPlatformConfiguration = line.platform?.let { platform ->
                pendingByPlatform.getOrPut(platform) { platformView(pendingLines, platform) }
            } ?: pendingConfig
            pendingPlatformConfiguration
                ?.let { credentialURLEndpointChange(line, currentConfiguration, it) }
                ?.let { return RedactedRestore(content = null, unrestoredLine = line.number, endpointChange = it) }
            val platform = line.platform
            val otherChange = if (platform != null) {
                otherPlatformCredentialEndpointChange(
                    line,
                    currentByPlatform.getOrPut(platform) { platformView(exported, platform) },
                    pendingByPlatform.getOrPut(platform) { platformView(pendingLines, platform) }
                )
            } else {
                val pending = pendingConfig
                if (pending == null) "the edited profile could not be read to check where its credentials go"
                else current.credentialEndpointChange(line, pending)
            }
            otherChange?.let { return RedactedRestore(content = null, unrestoredLine = line.number, endpointChange = it) }
        }
        return RedactedRestore(restoredLines, unrestoredLine = 0)
    }

    fun generateConfigurationString(mode: KLConfigurationExportMode): String {
        var result = if (lines.isEmpty()) canonicalConfigurationString(mode)
        else sourcePreservingConfigurationString(mode)

        if (shouldRedact(mode)) result = redactingFreeTextSections(result)
        if (mode == KLConfigurationExportMode.Diagnostic) result = KLLogManager.redactedURLPathTokensInText(result)
        if (shouldRedact(mode)) result = KLLogManager.redactedURLCredentialsInText(result)
        if (hidesServerInfo(mode)) return serverInfoHiddenText(result, generateConfigurationString(KLConfigurationExportMode.Internal))

        return result
    }

    fun managedConfigHeaderString(): String {
        // A missing or blank config URL yields an empty header rather than a partial one.
        val url = configUrl?.takeIf { !it.isBlank() } ?: return ""
        // A non-positive interval falls back to one day.
        val interval = if (configInterval <= 0) 86400 else configInterval
        // With an interval of 0 and strict off, the tail reads " interval=86400 strict=false".
        return "#!MANAGED-CONFIG " + url + " interval=" + interval + " strict=" + configStrict
    }

    fun printList() {
        // Nothing is logged unless the configuration exists. Each line goes out at Developer level
        // only when the file log level admits it and logging sections are not disabled.
        if (exist) {
            for (line in lines) {
                val manager = KLLogManager
                val level = KLLogLevel.Developer
                if (level.priority <= manager.fileLogLevel.priority
                    && manager.logSection != KLLogSection.None.mask
                ) {
                    manager.logFromCaller({ line }, level)
                }
            }
        }
    }

    fun registerServerInfo() {
        // Nothing is registered unless server-info redaction is on.
        if (!redactServerInfo) {
            return
        }
        for (policy in policies) {
            policy.registerServerInfo()
        }
        KLServerInfoRedactor.registerURLHost(configUrl)
        for (provider in proxyProviders) {
            KLServerInfoRedactor.registerURLHost(provider.url)
            for (policy in provider.policies) {
                policy.registerServerInfo()
            }
        }
        for (group in policyGroups) {
            KLServerInfoRedactor.registerURLHost(group.policyPath)
        }
        // Besides the named keys, every value in a WireGuard section is scanned for endpoint and
        // peer-key patterns. Hosts or keys written inside free-form values are then registered as
        // well.
        for ((_, section) in wireGuardSections) {
            KLServerInfoRedactor.registerHost(section["server"])
            for ((_, text) in section) {
                for (match in WIREGUARD_ENDPOINT_PATTERN.findAll(text)) {
                    KLServerInfoRedactor.registerHost(match.groupValues[1])
                }
                for (match in WIREGUARD_PEER_KEY_PATTERN.findAll(text)) {
                    KLServerInfoRedactor.registerServerValue(match.groupValues[1])
                }
            }
            KLServerInfoRedactor.registerHost(section["endpoint"])
            KLServerInfoRedactor.registerServerValue(section["peer-public-key"])
        }
        KLServerInfoRedactor.registerURLHost(tailscaleSection?.get("control-server"))
        for (url in serverURLs()) {
            KLServerInfoRedactor.registerProfileURLs(url)
        }
        for (service in dotServices) {
            // DoT and DoQ resolvers are registered with 853 as the port; DoH and DoH3 pass 0.
            registerResolver(service, "tls://", 853)
        }
        for (server in doqServers) {
            registerResolver(server, "quic://", 853)
        }
        for (service in dohServices + doh3Services) {
            registerResolver(service, "https://", 0)
        }
        for (server in directDNSServers + proxyDNSServers + fallbackDNSServers) {
            registerSchemedResolver(server)
        }
        for (host in hosts) {
            when (host.type) {
                KLHostType.DoHService -> registerResolver(host.doHService, "https://", 0)
                KLHostType.DoH3Service -> registerResolver(host.doH3Service, "https://", 0)
                KLHostType.DoTService -> registerResolver(host.DNSHost, "tls://", 853)
                KLHostType.DoQService -> registerResolver(host.doQService, "quic://", 853)
                else -> {}
            }
            for (entry in host.serverEntries) {
                registerSchemedResolver(entry)
            }
        }
        // Hosts declared for any platform are collected from the raw source lines. They are used
        // both to find servers written in the source and to resolve their addresses.
        val sourceLines = this.sourceLines
        val platformHosts = hostsOfAllPlatforms(sourceLines)
        // Policies pulled in through proxy providers count as servers too, not just locally
        // declared ones.
        val allPolicies = policies + proxyProviders.flatMap { it.policies }
        val serverHosts = allPolicies.map { it.host }
        registerHostAddressesOfServers(serverHosts + registerWrittenServerInfo(sourceLines, platformHosts), platformHosts)
    }

    fun serverInfoHiddenLines(numbers: Set<Int>, source: String?): Map<Int, String> {
        // CRLF is normalised before splitting so that the numbering matches the source line count.
        val textLines = (source ?: "").replace("\r\n", "\n").split("\n")
        val redact = redactServerInfo
        val hiddenLines = HashMap<Int, String>()
        // Only lines up to the largest requested number are scanned, capped at the text length.
        // For example, numbers {2, 5} over a 3-line text scan 3 lines, so 5 gets no entry. An
        // empty set scans nothing and returns an empty map.
        val lastLine = Math.min(numbers.maxOrNull() ?: 0, textLines.size)
        val tracker = KLConfigurationRedaction.SectionTracker("unknown")
        var index = 0
        while (index < lastLine) {
            var line = textLines[index].removeSuffix("\r")
            val platformLine = KLConfigurationRedaction.platformOfLine(line)
            val inner = platformLine?.inner ?: line
            // Header detection uses the part after any platform directive, so a prefixed
            // "[Section]" line still switches sections.
            val section = if (inner.trim().startsWith("[")) {
                KLConfigurationRedaction.sectionOfHeader(inner)
            } else {
                null
            }
            // Requested numbers are 1-based: the index is advanced before the lookup.
            index++
            if (numbers.contains(index)) {
                // Header lines skip the per-section rewrite and get only the generic text
                // redaction.
                if (redact && section == null) {
                    // The tracker is still on the section before any header on this line, because
                    // the header is entered only after the line is handled.
                    val hidden = serverInfoHiddenLine(inner, inner, tracker.sectionFor(platformLine?.platform))
                    // The platform directive prefix is kept, and only the inner text is replaced,
                    // and only when it actually changed.
                    if (platformLine != null && hidden != inner) {
                        line = platformLine.directive + hidden
                    } else if (hidden != inner) {
                        line = hidden
                    }
                }
                if (redact) {
                    line = KLServerInfoRedactor.redactedServerInfoInText(line)
                }
                hiddenLines[index] = line
            }
            // A new section applies from the next line on; the header itself is attributed to the
            // preceding section.
            if (section != null) {
                tracker.enter(section, platformLine?.platform)
            }
        }
        return hiddenLines
    }

    fun serverURLs(): List<String> {
        val urls = ArrayList<String>()
        val configUrl = this.configUrl
        if (configUrl != null) {
            urls.add(configUrl)
        }
        // The configuration URL is always first, followed by DNS endpoints in a fixed order.
        urls.addAll(dnsServers + dohServices + dotServices + doh3Services + directDNSServers + proxyDNSServers + fallbackDNSServers)
        urls.addAll(listOfNotNull(proxyTestURL, internetTestURL))
        for (provider in ruleProviders) {
            val url = provider.url
            if (url != null) {
                urls.add(url)
            }
        }
        for (provider in proxyProviders) {
            urls.add(provider.url)
        }
        for (group in policyGroups) {
            urls.addAll(listOfNotNull(group.policyPath, group.url))
        }
        for (policy in policies) {
            urls.add(policy.tranOptions.testURL)
        }
        // A rule counts as a URL only when its text contains "://".
        for (rule in rules) {
            val text = rule.toString()
            if (text.contains("://")) {
                urls.add(text)
            }
        }
        for (script in scripts) {
            urls.add(script.scriptPath)
        }
        urls.addAll(modules)
        for (host in hosts) {
            urls.addAll(listOfNotNull(host.DNSHost, host.doHService, host.doQService, host.doH3Service) + host.serverEntries)
        }
        // Blank entries and entries without a colon are dropped, so bare hostnames and plain IPv4
        // addresses are left out.
        return urls.filter { !it.isBlank() && it.contains(':') }
    }

    /**
     * With no Tailscale section, both the auth key and the control server are passed as null.
     */
    fun tailscaleConfigured(): Boolean {
        return isTailscaleSectionAuthKeyUsable(
            tailscaleSection?.get("auth-key"),
            tailscaleSection?.get("control-server")
        )
    }

    /**
     * True only when Tailscale is configured, an exit node is named, and no rule or policy group
     * points at Tailscale. In that case the exit node is set but no traffic is routed to it. False
     * when Tailscale is not configured or the exit node is blank.
     */
    fun tailscaleExitNodeUnrouted(): Boolean {
        if (!tailscaleConfigured()) return false
        // Trimmed so that a whitespace-only exit-node value counts as unset.
        val exit = tailscaleSection?.get("exit-node")?.trim().orEmpty()
        if (exit.isEmpty()) return false
        return !tailscaleReferencedByRules()
    }

    /**
     * Rules marked synthetic are skipped, so only the profile's own rules count. Every group's
     * policyNames are checked. The per-SSID, default and cellular policies are checked only for
     * SSID groups.
     */
    fun tailscaleReferencedByRules(): Boolean {
        // Reads the lateinit rules and policyGroups, so both must be assigned first or the access
        // throws UninitializedPropertyAccessException.
        for (rule in rules) {
            if (!rule.synthetic && isTailscale(rule.direction)) return true
        }
        for (group in policyGroups) {
            for (p in group.policyNames) if (isTailscale(p)) return true
            if (group.type == KLPolicyGroupType.SSID) {
                for (p in group.SSIDPolicy.values) if (isTailscale(p)) return true
                if (isTailscale(group.defaultPolicyName) || isTailscale(group.cellularPolicyName)) {
                    return true
                }
            }
        }
        return false
    }

    /** TAILSCALE is the built-in policy name, matched in any case. */
    private fun isTailscale(name: String?): Boolean = kLPolicyNameMatchKey(name).equals("TAILSCALE", ignoreCase = true)

    /**
     * Renders the configuration through the canonical Internal export mode rather than a short
     * identity string.
     */
    override fun toString(): String {
        return canonicalConfigurationString(KLConfigurationExportMode.Internal)
    }

    class KLHostRowIndex(val rows: List<KLHost>) {
        val size: Int = rows.size
        private val plain: HashMap<String, MutableList<Int>> = HashMap()
        private val suffixes: ArrayList<String> = ArrayList()
        private val suffixRows: ArrayList<Int> = ArrayList()
        private val patternRows: ArrayList<Int> = ArrayList()

        init {
            // Each row goes to exactly one bucket: exact names, plain "*." suffixes, or patterns checked one by one.
            var idx: Int
            var index: Int
            var ch: Char
            var key: String
            var i: Int = 0
            for (element in rows) {
                idx = i++
                val domain: String = element.domain
                // Rows carrying setRule are always checked through canHandle, whatever their
                // domain looks like.
                if (element.setRule !== null) {
                    patternRows.add(idx)
                } else {
                    var classified = false
                    var startIndex: Int = 0
                    while (startIndex < domain.length) {
                        ch = domain[startIndex]
                        if (PATTERN_CHARACTERS.contains(ch)) {
                            if (domain.startsWith("*.")) {
                                key = domain.substring(1)
                                var plainSuffix = true
                                index = 0
                                while (index < key.length) {
                                    ch = key[index]
                                    if (PATTERN_CHARACTERS.contains(ch)) {
                                        plainSuffix = false
                                        break
                                    }
                                    index++
                                }
                                if (plainSuffix) {
                                    suffixes.add(domain.substring(1))
                                    suffixRows.add(idx)
                                } else {
                                    patternRows.add(idx)
                                }
                            } else {
                                patternRows.add(idx)
                            }
                            classified = true
                            break
                        }
                        startIndex++
                    }
                    if (!classified) {
                        // Duplicate domains share one list, which holds every matching row index
                        // in declaration order.
                        var list = plain.get(domain)
                        if (list === null) {
                            list = ArrayList(1)
                            plain.put(domain, list)
                        }
                        list.add(idx)
                    }
                }
            }
        }

        private fun answers(host: KLHost, domain: String): Boolean {
            return try {
                // A row whose matcher throws counts as not answering, so one bad row cannot abort
                // the whole lookup.
                host.canHandle(domain)
            } catch (e: Throwable) {
                false
            }
        }

        fun rowsAnswering(name: String): List<KLHost> {
            var index: Int = 0
            while (index < name.length) {
                val ch = name[index]
                if (LINE_TERMINATORS.contains(ch)) {
                    // Names with line breaks bypass the index and are checked against every row.
                    val result = ArrayList<KLHost>()
                    for (row in rows) {
                        if (answers(row, name)) {
                            result.add(row)
                        }
                    }
                    return result
                }
                index++
            }
            // Exact rows are matched only by a case-sensitive key lookup, again without canHandle.
            val exactRows = plain.get(name)
            // Copies the indexed list, because adding to it directly would grow the list stored in
            // the map and corrupt the index for every later lookup.
            val candidates = ArrayList<Int>(exactRows ?: emptyList())
            var suffixIndex: Int = 0
            while (suffixIndex < suffixes.size) {
                // Suffix rows are taken on endsWith alone, without canHandle. "*.example.com" is
                // stored as ".example.com", so it matches "a.example.com" but not "example.com".
                if (name.endsWith(suffixes.get(suffixIndex))) {
                    candidates.add(suffixRows.get(suffixIndex))
                }
                suffixIndex++
            }
            for (row in patternRows) {
                if (answers(rows[row], name)) {
                    candidates.add(row)
                }
            }
            if (candidates.isEmpty()) {
                return emptyList()
            }
            // Buckets are gathered one after another, so sorting the indexes restores declaration
            // order. Each index sits in one bucket and so appears at most once.
            candidates.sort()
            val result = ArrayList<KLHost>(candidates.size)
            for (row in candidates) {
                result.add(rows[row])
            }
            return result
        }

        private companion object {
            /**
             * '.' is not listed, so ordinary dotted names stay exact keys. The leading '*' of "*."
             * is what sends a row into the suffix check.
             */
            const val PATTERN_CHARACTERS: String = "\\^$|?*+()[]{}>"
            /**
             * These are the characters java.util.regex treats as line terminators.
             */
            const val LINE_TERMINATORS: String = "\n\r\u0085\u2028\u2029"
        }
    }

    class KLDeclaredNameSpeller(names: Iterable<String>) {
        private val declared: HashSet<String> = HashSet()
        private val declaredByKey: HashMap<String, String> = HashMap()
        private val spelled: HashMap<String, String> = HashMap()

        init {
            var byKey: HashMap<String, String>
            for (name in names) {
                // Empty names are never declared, and spelling returns an empty reference
                // unchanged.
                if (name.length == 0) {
                    continue
                }
                this.declared.add(name)
                byKey = this.declaredByKey
                // putIfAbsent keeps the first declared name when several names share a match key.
                byKey.putIfAbsent(kLPolicyNameMatchKey(name), name)
            }
        }

        fun spelling(reference: String): String {
            var resolved: String
            if (reference.length == 0) {
                return reference
            }
            val table = spelled
            val cached: String? = table.get(reference)
            if (cached != null) {
                return cached
            }
            // References starting with a double quote are kept verbatim and never mapped to a
            // declared spelling.
            if (!reference.startsWith("\"")) {
                if (declared.contains(reference)) {
                    resolved = reference
                } else {
                    val canonical = declaredByKey.get(kLPolicyNameMatchKey(reference))
                    if (canonical === null) {
                        resolved = reference
                    } else {
                        resolved = canonical
                    }
                }
            } else {
                resolved = reference
            }
            // Every result is cached, unchanged ones included, so each distinct reference is
            // resolved only once.
            table.put(reference, resolved)
            return resolved
        }

        fun spellings(references: List<String>): List<String> {
            val spelledList: MutableList<String> = ArrayList(references.size)
            for (reference in references) {
                spelledList.add(spelling(reference))
            }
            return spelledList
        }
    }
}
