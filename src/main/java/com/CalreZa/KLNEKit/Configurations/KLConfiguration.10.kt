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
import com.CalreZa.KLNEKit.Configurations.Rules.KLRuleType
import com.CalreZa.KLNEKit.Configurations.Rules.KLSSIDSuspend
import com.CalreZa.KLNEKit.Configurations.Rules.KLURLRewrite
import com.CalreZa.KLNEKit.Manager.KLBlockQUICMode
import com.CalreZa.KLNEKit.Manager.KLLogLevel
import com.CalreZa.KLNEKit.Manager.KLLogNotify
import com.CalreZa.KLNEKit.Manager.KLLogWarning
import com.CalreZa.KLNEKit.Utils.KLUtils
import java.io.File
import java.net.URL
import java.util.Locale
import java.util.regex.Pattern

/**
 * Parsed state of one profile. processLines walks lines once, switching section at each header,
 * and fills these fields. Its lateinit lists (errorLines, policies, hosts, policyGroups,
 * ruleProviders and the others it appends to) must be initialised before it runs.
 */
class KLConfiguration {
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

    /**
     * Null until a Tailscale header is seen; non-null means one was already declared.
     */
    private var tailscaleSection: MutableMap<String, String>? = null
    private var currentInlineRulesetLines: MutableList<String>? = null

    /**
     * Filled from every #!arguments line before any line is resolved.
     */
    private val moduleArgumentDefaults: MutableMap<String, String> = mutableMapOf()
    /**
     * Source line numbers whose raw, unresolved text contains "{{{".
     */
    private val moduleVariableLineNums: MutableSet<Int> = mutableSetOf()

    private lateinit var lines: List<String>

    private lateinit var errorLines: MutableList<KLLine>
    private lateinit var unresolvedIncludeDirectives: List<String>
    private var configUrl: String? = null
    private var configInterval = 0
    private var configStrict = false

    private var logLevel: KLLogLevel? = null
    private var IPv6Enabled = false
    private var optimisticDNS = false
    private var httpPort = 0
    private var socksPort = 0
    private var httpInterface: String? = null
    private var socksInterface: String? = null
    private var bypassSystem = false
    private var allowWifiAccess = false
    private var closeIfProxyChainMissing: Boolean? = null
    private var mitm_Enabled = false
    private var mitm_H2Enabled = false
    private var mitm_SkipCertVerify = false
    private var mitm_Pass: String? = null
    private var mitm_P12: String? = null
    private var mitm_Hosts: List<String>? = null
    private var mitm_HostnameDisabled: List<String>? = null
    private var mitm_AutoQUICBlock = false
    private var allowDNSSVCB = false
    private lateinit var directDNSServers: List<String>
    private var encryptedDNSFollowOutboundMode = false
    private var encryptedDNSSkipCertVerification = false
    private var disableDB = false
    private var recordBackend: String? = null
    private var blockQUIC: KLBlockQUICMode? = null
    /**
     * The block-quic value as written, lower-cased, kept next to the parsed mode.
     */
    private var blockQUICWrittenAs: String? = null
    private var tunIpv4Address: String? = null
    private var tunIpv4Netmask: String? = null
    private var sniffingEnabled = false
    private var sniffingTimeout = 0.0
    private var ntpEnabled = false
    private var ntpServers: List<String>? = null
    private var showErrorPageForReject = false
    private var showSpeedOnMenubar = false
    private var readSystemHosts = false
    private var excludeSimpleHostnames = false
    private var interruptExistConnections = false
    private var networkFrameworkEnabled = false
    private var keywordFilter = false
    private var keywordFilterType: String? = null
    private var keywords: List<String>? = null
    private var globalClientFingerprint: String? = null
    private var globalUnderlyingProxy: String? = null
    private lateinit var policies: List<KLPolicy>
    private lateinit var policyGroups: List<KLPolicyGroup>
    private var udpPolicyNotSupportedBehaviour: String? = null
    private lateinit var ruleProviders: List<KLRuleProvider>
    private lateinit var proxyProviders: List<KLProxyProvider>
    private lateinit var rules: List<KLRule>
    /** Source lines (without comments) of rules that could not be parsed. */
    private lateinit var preservedRuleLines: List<String>
    private var icmpAutoReply = false
    private lateinit var hosts: List<KLHost>
    private lateinit var URLRewrites: List<KLURLRewrite>
    private lateinit var headerRewrites: List<KLHeaderRewrite>
    private lateinit var mocks: List<KLMock>
    private lateinit var bodyRewrites: List<KLBodyRewrite>
    private lateinit var scripts: List<KLSJSScript>
    private lateinit var modules: List<String>
    private lateinit var suspends: List<KLSSIDSuspend>
    private lateinit var wireGuardSections: MutableMap<String, MutableMap<String, String>>
    private lateinit var wireGuardSectionKinds: MutableMap<String, String>
    private var currentWireGuardSectionName: String? = null
    private lateinit var authArray: List<String>
    private var skipProxy: List<String>? = null

    /** Source line number to the canonical key that line was recorded under. */
    private val canonicalizedSourceLines: MutableMap<Int, String> = mutableMapOf()

    /**
     * Source line number for each entry of lines, by index.
     */
    private lateinit var lineNumbers: IntArray

    private var recordTraffic = false
    private var hideUDP = false
    private var hideCrashlyticsRequest = false
    private var hideAppleRequest = false
    private var externalHTTPController: URL? = null
    /**
     * True once external-http-controller or http-api appears, even if the address was rejected.
     */
    private var externalHTTPControllerDeclaredInSource = false
    private var externalHTTPSecret: String? = null
    private var externalHTTPCORS = false
    private var externalHTTPUI = false
    private var externalMCPServer: URL? = null
    private var externalMCPMaskSecrets = false
    private var externalAccess: URL? = null
    private var controllerUSB = false
    private var controllerUSBPort = 0
    private var controllerLocalSocket = false
    private var controllerLocalSocketPath: String? = null
    private var controllerAPI: String? = null
    private var proxyTestURL: String? = null
    private var internetTestURL: String? = null
    private var testTimeout: Long = 0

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
            KLLogWarning("include directive left unresolved: $directive")
            errorLines.add(err)
        }

        val bracketRegex = Pattern.compile("\\[[a-z]*?\\]")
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
            val str = it.trim()
            // This is tested on the raw trimmed line, before module-variable resolution and ahead
            // of the empty check below. The prefix test is case-sensitive; 16 is the length of
            // "#!MANAGED-CONFIG".
            if (str.length >= 16 && str.substring(0..15) == "#!MANAGED-CONFIG"){
                // This splits on runs of whitespace. For example, "#!MANAGED-CONFIG u
                // interval=3600 strict=true" gives ["#!MANAGED-CONFIG", "u", "interval=3600",
                // "strict=true"]. arr[0] is the marker itself, and the loop starts after it.
                val sepSPattern = Pattern.compile("\\s+")
                var matcher = sepSPattern.matcher(str)
                var arr: MutableList<String>
                if (!matcher.find()) {
                    arr = mutableListOf(str)
                } else {
                    arr = mutableListOf()
                    var lastStart = 0
                    do {
                        val text = str.subSequence(lastStart, matcher.start())
                        arr.add(text.toString())
                        lastStart = matcher.end()
                    } while (matcher.find())
                    if (lastStart < str.length) {
                        val text = str.subSequence(lastStart, str.length)
                        arr.add(text.toString())
                    }
                }
                arr.removeIf{it.isEmpty()}

                if (arr.size > 1) {
                    for (x in 1 until arr.size){
                        val obj = arr[x]
                        // The first token after the marker becomes the URL only while no URL is
                        // set yet. After that, tokens are read only as interval= or strict=. If
                        // update-url already set a URL, the URL token here is neither stored nor
                        // reported.
                        if ((configUrl?.isNotEmpty() != true)){
                            configUrl = obj
                        } else {
                            if (obj.startsWith("interval=")){
                                val arrInter = obj.split("=", limit = 2)
                                if (arrInter.size != 2) continue
                                configInterval = arrInter[1].trim().toIntOrNull()?:0
                            }
                            if (obj.startsWith("strict=")){
                                val arrInter = obj.split("=", limit = 2)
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
                            KLLogNotify("found Tailscale section in custom format: $mString")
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
                        KLLogNotify("found not support section: $mString")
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
                        "http-api-tls" -> KLLogNotify("found http-api-tls, not supported by Chute, ignored")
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
                                KLLogNotify("found udp-policy-not-supported-behaviour: $lvString, not supported by Chute, ignored")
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
                            if (closeIfProxyChainMissing == false) KLLogNotify("close-if-proxy-chain-missing disabled; Chute leaves an unresolved proxy chain on DIRECT, Surge hard-fails with HTTP 512")
                        }
                        "menu-bar-show-speed" -> showSpeedOnMenubar = lvString.toBoolean()

                        else -> {
                            KLLogNotify("found configuration: $arr")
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
                                    KLLogNotify("found keyword-filter-type: $lvString, not supported by Chute, ignored")
                                    return@forEach
                                }
                            }

                            "hide-crash-reporter-request", "hide-crashlytics-request" -> hideCrashlyticsRequest = lvString.toBoolean()
                            "hide-udp" -> hideUDP = lvString.toBoolean()

                            else -> KLLogNotify("Record Configuration not supported: $arr")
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
                            KLLogNotify("policy skipped: Chute does not implement proxy type `$protoToken` yet")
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
                            KLLogNotify("Body Rewrite skipped: $reason (line ${line.getLineNum()})")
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
                                KLLogNotify("[DNS] not supported: $ip")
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
                                KLLogNotify("[MitM] not supported: $mKey")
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
        if (this.rules.none { it.getType() == KLRuleType.Final }) {
            this.rules = this.rules + KLRule("FINAL, DIRECT").also{it.setSynthetic(true)}
        }
        resolveWireGuardPolicySections()
        // Client fingerprints are applied after WireGuard resolution. Proxy providers receive the
        // global value even when it is null.
        applyClientFingerprint(globalClientFingerprint, policies)
        warnRefusedClientFingerprints(policies)
        proxyProviders.forEach { it.globalClientFingerprint = globalClientFingerprint }
    }

}
