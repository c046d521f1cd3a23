package com.CalreZa.KLNEKit.Configurations

import com.CalreZa.KLNEKit.Configurations.Policy.KLProxyProvider
import com.CalreZa.KLNEKit.Configurations.Rules.KLHeaderRewrite
import com.CalreZa.KLNEKit.Configurations.Rules.KLHost
import com.CalreZa.KLNEKit.Configurations.Rules.KLMock
import com.CalreZa.KLNEKit.Configurations.Rules.KLPolicyGroup
import com.CalreZa.KLNEKit.Configurations.Rules.KLPolicyGroupType
import com.CalreZa.KLNEKit.Configurations.Rules.KLRule
import com.CalreZa.KLNEKit.Configurations.Rules.KLRuleProvider
import com.CalreZa.KLNEKit.Configurations.Rules.KLSSIDSuspend
import com.CalreZa.KLNEKit.Configurations.Rules.KLURLRewrite
import com.CalreZa.KLNEKit.Manager.KLLogLevel
import com.CalreZa.KLNEKit.Manager.KLLogSection

class KLConfiguration() {
    // General section
    var interruptExistConnections: Boolean = false
    /**
     * Reading any lateinit property before it is assigned throws
     * UninitializedPropertyAccessException. The Boolean and number fields start at false or zero
     * instead.
     */
    lateinit var logLevel: KLLogLevel
    lateinit var logSection: KLLogSection
    var showErrorPageForReject: Boolean = false
    var testTimeout: Long = 0
    var hideUDP: Boolean = false
    var showSpeedOnMenubar: Boolean = false
    var recordTraffic: Boolean = false
    var hideAppleRequest: Boolean = false
    var hideCrashlyticsRequest: Boolean = false
    lateinit var recordBackend: String
    var networkFrameworkEnabled: Boolean = false
    var keywordFilter: Boolean = false
    lateinit var keywordFilterType: String
    lateinit var keywords: List<String>
    lateinit var httpInterface: String
    var httpPort: Int = 0
    lateinit var socksInterface: String
    var socksPort: Int = 0
    lateinit var globalUnderlyingProxy: String
    lateinit var proxyTestURL: String
    lateinit var internetTestURL: String
    lateinit var udpPolicyNotSupportedBehaviour: String

    // DNS section
    var IPv6Enabled: Boolean = false
    lateinit var skipProxy: List<String>
    var readSystemHosts: Boolean = false
    var sniffingEnabled: Boolean = false
    var sniffingTimeout: Double = 0.0
    var ntpEnabled: Boolean = false
    lateinit var ntpServers: List<String>
    var optimisticDNS: Boolean = false
    lateinit var hijackDNS: List<String>
    lateinit var proxyDNSServers: List<String>

    // Hosts section
    lateinit var hosts: List<KLHost>

    // Policy section
    lateinit var policies: List<KLPolicy>
    lateinit var policyGroups: List<KLPolicyGroup>
    lateinit var proxyProviders: List<KLProxyProvider>

    // Rule section
    lateinit var rules: List<KLRule>
    lateinit var ruleProviders: List<KLRuleProvider>
    lateinit var suspends: List<KLSSIDSuspend>

    // TUN section
    lateinit var tunIncludedRoutes: List<String>
    lateinit var tunExcludedRoutes: List<String>
    lateinit var tunIpv4Address: String
    lateinit var tunIpv4Netmask: String
    var icmpAutoReply: Boolean = false

    // HTTP section
    lateinit var URLRewrites: List<KLURLRewrite>
    lateinit var headerRewrites: List<KLHeaderRewrite>
    lateinit var mocks: List<KLMock>

    // Script section
    lateinit var scripts: List<KLSJSScript>
    lateinit var modules: List<String>

    // MitM section
    lateinit var mitm_Hosts: List<String>
    lateinit var mitm_P12: String
    lateinit var mitm_Pass: String
    var mitm_H2Enabled: Boolean = false
    var mitm_AutoQUICBlock: Boolean = false
    lateinit var mitm_HostnameDisabled: List<String>
    var mitm_Enabled: Boolean = false
    var mitm_SkipCertVerify: Boolean = false

    // WireGuard sections, keyed by section name; each value holds the section's raw key/value pairs.
    var wireGuardSections: Map<String, Map<String, String>> = emptyMap()
    // Kind of each section, keyed by section name.
    var wireGuardSectionKinds: Map<String, String> = emptyMap()
    // Key/value pairs of the Tailscale section; null when the profile has none.
    var tailscaleSection: Map<String, String>? = null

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

    /**
     * Renders the configuration through the canonical Internal export mode rather than a short
     * identity string.
     */
    override fun toString(): String {
        return canonicalConfigurationString(KLConfigurationExportMode.Internal)
    }

    /**
     * Folder of the profile this configuration was inherited from, or null.
     * `@Volatile` since it may be read from a thread other than the one that set it.
     */
    @Volatile
    var inheritedProfileFolder: String? = null
}
