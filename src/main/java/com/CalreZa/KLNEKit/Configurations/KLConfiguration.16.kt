package com.CalreZa.KLNEKit.Configurations

import com.CalreZa.KLNEKit.Manager.KLBlockQUICMode
import com.CalreZa.KLNEKit.Manager.KLLogLevel
import java.net.URL

/**
 * Configuration values together with the functions that turn single
 * configuration keys back into their text form, redacting secrets on request.
 */
class KLConfiguration {

    var blockQUIC: KLBlockQUICMode = KLBlockQUICMode.Auto
    /**
     * Spelling of block-quic as written, kept on output only while it still matches blockQUIC.
     */
    var blockQUICWrittenAs: String? = null
    var allowWifiAccess = false
    var httpPort = 0
    var socksPort = 0
    var httpInterface: String = ""
    var socksInterface: String = ""
    var allowDNSSVCB = false
    var dnsServers = listOf<String>()
    var dohServices = listOf<String>()
    var dotServices = listOf<String>()
    var alwaysRealIPs = listOf<String>()
    var directDNSServers = listOf<String>()
    var proxyDNSServers = listOf<String>()
    var fallbackDNSServers = listOf<String>()
    var optimisticDNS: Boolean = false
    var hijackDNS = listOf<String>()
    var encryptedDNSSkipCertVerification = false
    var encryptedDNSFollowOutboundMode = false
    var IPv6Enabled = false
    /**
     * Zero or negative means unset and leaves test-timeout out.
     */
    var testTimeout = 0L
    var ntpEnabled = false
    var ntpServers = listOf<String>()
    var bypassTUN = listOf<String>()
    var bypassSystem: Boolean = false
    var recordTraffic = false
    var recordBackend: String = ""
    var disableDB: Boolean = false
    var sniffingEnabled = false
    /**
     * Written in thousandths and truncated: 0.25 gives "250", 0.0015 gives "1".
     */
    var sniffingTimeout = 0.0
    var skipProxy = listOf<String>()
    var tunExcludedRoutes = listOf<String>()
    var tunIncludedRoutes = listOf<String>()
    var globalClientFingerprint: String = ""
    var globalUnderlyingProxy: String = ""
    var interruptExistConnections = false
    var icmpAutoReply = false
    var controllerAPI: String = ""
    var controllerUSB: Boolean = false
    var controllerUSBPort: Int = 0
    var controllerLocalSocket: Boolean = false
    var controllerLocalSocketPath: String? = null
    var externalAccess: URL? = null
    var externalHTTPUI: Boolean = false
    var externalHTTPController: URL? = null
    var externalHTTPSecret: String? = null
    var externalMCPMaskSecrets: Boolean = false
    var externalMCPServer: URL? = null
    var externalHTTPCORS: Boolean = false
    var authArray = listOf<String>()
    var readSystemHosts: Boolean = false
    /**
     * Null means unset and leaves the key out; false is written as "false".
     */
    var closeIfProxyChainMissing: Boolean? = null
    var showErrorPageForReject: Boolean = false
    var proxyTestURL: String = ""
    var internetTestURL: String = ""
    var excludeSimpleHostnames: Boolean = false
    var hideUDP = false
    var hideCrashlyticsRequest = false
    var keywordFilter = false
    var keywordFilterType: String = ""
    var hideAppleRequest = false
    var showSpeedOnMenubar: Boolean = false
    var keywords: List<String> = listOf()
    var logLevel: KLLogLevel = KLLogLevel.Notify
    /**
     * Written back only when it equals "DIRECT" exactly, case included; any other value leaves the
     * key out.
     */
    var udpPolicyNotSupportedBehaviour: String = ""
    var doqServers: List<String> = listOf()
    var doh3Services: List<String> = listOf()
    var networkFrameworkEnabled: Boolean = false

    /**
     * MitM settings are private; their text form is read only through sourcePreservingMitMValue.
     */
    private var mitm_Enabled = false
    private var mitm_AutoQUICBlock = false
    private var mitm_Hosts = listOf<String>()
    private var mitm_H2Enabled = false
    private var mitm_SkipCertVerify = false
    private var mitm_P12 = ""
    private var mitm_Pass = ""
    private var mitm_HostnameDisabled = listOf<String>()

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
}
