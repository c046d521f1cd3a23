package com.CalreZa.KLNEKit.Configurations

import com.CalreZa.KLNEKit.Configurations.Policy.KLProxyProvider
import com.CalreZa.KLNEKit.Configurations.Rules.KLBodyRewrite
import com.CalreZa.KLNEKit.Configurations.Rules.KLHeaderRewrite
import com.CalreZa.KLNEKit.Configurations.Rules.KLHost
import com.CalreZa.KLNEKit.Configurations.Rules.KLMock
import com.CalreZa.KLNEKit.Configurations.Rules.KLPolicyGroup
import com.CalreZa.KLNEKit.Configurations.Rules.KLRule
import com.CalreZa.KLNEKit.Configurations.Rules.KLRuleProvider
import com.CalreZa.KLNEKit.Configurations.Rules.KLSSIDSuspend
import com.CalreZa.KLNEKit.Configurations.Rules.KLURLRewrite
import com.CalreZa.KLNEKit.Manager.KLBlockQUICMode
import com.CalreZa.KLNEKit.Manager.KLLogLevel
import java.net.URL

/**
 * Every lateinit list and string must be assigned before an export. Otherwise reading it throws
 * UninitializedPropertyAccessException.
 */
class KLConfiguration {
    private var icmpAutoReply = false
    private lateinit var blockQUIC: KLBlockQUICMode
    private var blockQUICWrittenAs: String? = null
    private lateinit var controllerAPI: String
    private lateinit var keywords: List<String>
    private lateinit var policies: List<KLPolicy>
    private lateinit var policyGroups: List<KLPolicyGroup>
    private lateinit var rules: List<KLRule>
    private var tailscaleSection: Map<String, String>? = null
    private lateinit var mocks: List<KLMock>
    private lateinit var suspends: List<KLSSIDSuspend>
    private var externalHTTPController: URL? = null
    private var externalHTTPUI = false
    private var externalHTTPCORS = false
    private var externalHTTPSecret: String? = null
    private var externalMCPServer: URL? = null
    private var externalMCPMaskSecrets = false
    private var closeIfProxyChainMissing: Boolean? = null
    private lateinit var modules: List<String>
    private var allowDNSSVCB = false
    private var allowWifiAccess = false
    private var configUrl: String? = null
    private var controllerLocalSocket = false
    private var controllerLocalSocketPath: String? = null
    private var controllerUSB = false
    private var disableDB = false
    private var encryptedDNSFollowOutboundMode = false
    private var excludeSimpleHostnames = false
    private var externalAccess: URL? = null
    private var hideAppleRequest = false
    private var hideCrashlyticsRequest = false
    private var hideUDP = false
    private var interruptExistConnections = false
    private var keywordFilter = false
    private var mitm_Enabled = false
    private var mitm_SkipCertVerify = false
    private var networkFrameworkEnabled = false
    private var ntpEnabled = false
    private var recordTraffic = false
    private var showErrorPageForReject = false
    private var showSpeedOnMenubar = false
    private var sniffingEnabled = false
    private var readSystemHosts = false
    private lateinit var logLevel: KLLogLevel
    private lateinit var ntpServers: List<String>
    private var IPv6Enabled = false
    private var optimisticDNS = false
    private lateinit var skipProxy: List<String>
    private lateinit var hijackDNS: List<String>
    private lateinit var tunExcludedRoutes: List<String>
    private lateinit var tunIncludedRoutes: List<String>
    private lateinit var tunIpv4Address: String
    private lateinit var tunIpv4Netmask: String
    private var sniffingTimeout = 0.0
    private lateinit var httpInterface: String
    private var httpPort = 0
    private lateinit var socksInterface: String
    private var socksPort = 0
    private lateinit var dnsServers: List<String>
    private lateinit var dohServices: List<String>
    private lateinit var dotServices: List<String>
    private lateinit var alwaysRealIPs: List<String>
    private lateinit var directDNSServers: List<String>
    private lateinit var proxyDNSServers: List<String>
    private lateinit var fallbackDNSServers: List<String>
    private lateinit var bypassTUN: List<String>
    private var bypassSystem = false
    private lateinit var recordBackend: String
    private lateinit var globalClientFingerprint: String
    private lateinit var globalUnderlyingProxy: String
    private var controllerUSBPort = 0
    private lateinit var ruleProviders: List<KLRuleProvider>
    private lateinit var proxyProviders: List<KLProxyProvider>
    private lateinit var preservedRuleLines: List<String>
    private lateinit var hosts: List<KLHost>
    private lateinit var URLRewrites: List<KLURLRewrite>
    private lateinit var headerRewrites: List<KLHeaderRewrite>
    private lateinit var wireGuardSections: Map<String, Map<String, String>>
    private lateinit var wireGuardSectionKinds: Map<String, String>
    private lateinit var doqServers: List<String>
    private lateinit var doh3Services: List<String>
    private lateinit var authArray: List<String>
    private lateinit var bodyRewrites: List<KLBodyRewrite>
    private lateinit var scripts: List<KLSJSScript>
    private lateinit var mitm_P12: String
    private lateinit var mitm_Pass: String
    private lateinit var mitm_Hosts: List<String>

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
}
