package com.CalreZa.KLNEKit.Configurations

import com.CalreZa.KLNEKit.Configurations.Policy.KLProxyProvider
import com.CalreZa.KLNEKit.Configurations.Rules.KLBodyRewrite
import com.CalreZa.KLNEKit.Configurations.Rules.KLHost
import com.CalreZa.KLNEKit.Configurations.Rules.KLHostType
import com.CalreZa.KLNEKit.Configurations.Rules.KLLine
import com.CalreZa.KLNEKit.Configurations.Rules.KLPolicyGroup
import com.CalreZa.KLNEKit.Configurations.Rules.KLRule
import com.CalreZa.KLNEKit.Configurations.Rules.KLRuleProvider
import com.CalreZa.KLNEKit.Configurations.Rules.KLSSIDSuspend
import com.CalreZa.KLNEKit.Configurations.Rules.KLURLRewrite
import com.CalreZa.KLNEKit.Manager.KLBlockQUICMode
import com.CalreZa.KLNEKit.Manager.KLLogLevel
import com.CalreZa.KLNEKit.Manager.KLLogManager
import com.CalreZa.KLNEKit.Manager.KLLogSection
import com.CalreZa.KLNEKit.Utils.KLServerInfoRedactor
import java.net.URL

class KLConfiguration {
    var allowDNSSVCB: Boolean = false
    var allowWifiAccess: Boolean = false
    var blockQUICWrittenAs: String? = null
    var closeIfProxyChainMissing: Boolean? = null
    var configStrict: Boolean = false
    var configUrl: String? = null
    var controllerLocalSocket: Boolean = false
    var controllerLocalSocketPath: String? = null
    var controllerUSB: Boolean = false
    var disableDB: Boolean = false
    var dnsPort: Int = 0
    var encryptedDNSFollowOutboundMode: Boolean = false
    var encryptedDNSSkipCertVerification: Boolean = false
    var excludeSimpleHostnames: Boolean = false
    var externalAccess: URL? = null
    var externalHTTPCORS: Boolean = false
    var externalHTTPController: URL? = null
    var externalHTTPControllerDeclaredInSource: Boolean = false
        internal set
    var externalHTTPSecret: String? = null
    var externalMCPServer: URL? = null
    var tailscaleSection: Map<String, String>? = null
    var testTimeout: Long = 0L
    lateinit var lines: List<String>
    lateinit var errorLines: List<KLLine>
    var configInterval: Int = 0
    lateinit var tunExcludedRoutes: List<String>
    lateinit var tunIncludedRoutes: List<String>
    lateinit var tunIpv4Address: String
    lateinit var tunIpv4Netmask: String
    lateinit var blockQUIC: KLBlockQUICMode
    var socksPort: Int = 0
    lateinit var dnsServers: List<String>
    lateinit var dohServices: List<String>
    lateinit var dotServices: List<String>
    lateinit var alwaysRealIPs: List<String>
    lateinit var directDNSServers: List<String>
    lateinit var proxyDNSServers: List<String>
    lateinit var fallbackDNSServers: List<String>
    lateinit var bypassTUN: List<String>
    var bypassSystem: Boolean = false
    lateinit var globalClientFingerprint: String
    var controllerUSBPort: Int = 0
    lateinit var controllerAPI: String
    lateinit var proxyTestURL: String
    lateinit var internetTestURL: String
    lateinit var udpPolicyNotSupportedBehaviour: String
    lateinit var policies: List<KLPolicy>
    lateinit var policyGroups: List<KLPolicyGroup>
    lateinit var rules: List<KLRule>
    lateinit var ruleProviders: List<KLRuleProvider>
    lateinit var proxyProviders: List<KLProxyProvider>
    lateinit var hosts: List<KLHost>
    lateinit var URLRewrites: List<KLURLRewrite>
    lateinit var suspends: List<KLSSIDSuspend>
    lateinit var wireGuardSections: Map<String, Map<String, String>>
    lateinit var wireGuardSectionKinds: Map<String, String>
    lateinit var currentWireGuardSectionName: String
    lateinit var doqServers: List<String>
    lateinit var doh3Services: List<String>
    lateinit var authArray: List<String>
    lateinit var bodyRewrites: List<KLBodyRewrite>
    lateinit var scripts: List<KLSJSScript>
    lateinit var modules: List<String>
    lateinit var sourceLines: List<String>
    var externalHTTPUI: Boolean = false
    var externalMCPMaskSecrets: Boolean = false
    var exist: Boolean = false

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
}
