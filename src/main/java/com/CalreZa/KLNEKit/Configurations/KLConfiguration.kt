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
import com.CalreZa.KLNEKit.Manager.KLLogSection
import java.io.File
import java.net.URL
import java.util.concurrent.atomic.AtomicBoolean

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
    private var currentInlineRulesetLines: List<String>? = null
    var disableDB: Boolean = false
    var dnsPort: Int = 0
    var encryptedDNSFollowOutboundMode: Boolean = false
    var encryptedDNSSkipCertVerification: Boolean = false
    var excludeSimpleHostnames: Boolean = false
    var externalAccess: URL? = null
    var externalHTTPCORS: Boolean = false
    var externalHTTPController: URL? = null
    private var externalHTTPControllerDeclaredInSource: Boolean = false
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
    private var keyValuesLoadedBesideIncludes: Map<String, Map<String, String>>? = null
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
    var tailscaleSection: Map<String, String>? = null
    var testTimeout: Long = 0L
    @Volatile
    private var inheritedProfileFolder: String? = null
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
    private val inlineRulesetSourceSnapshots: MutableMap<Int, Pair<String?, String?>>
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
    private var wireGuardSectionKinds: MutableMap<String, String>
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
    private val includeBasePath: String?
    var exist: Boolean
    private var parsedConfigUrl: String? = null
    private var parsedConfigStrict: Boolean = false
    private var credentialIncludeDirectives: List<Pair<String, String>>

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
}
