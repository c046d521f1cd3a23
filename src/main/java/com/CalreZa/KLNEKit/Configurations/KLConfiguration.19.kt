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
import com.CalreZa.KLNEKit.Manager.KLBlockQUICMode
import com.CalreZa.KLNEKit.Manager.KLLogLevel
import com.CalreZa.KLNEKit.Manager.KLLogManager
import com.CalreZa.KLNEKit.Manager.KLLogSection
import com.CalreZa.KLNEKit.Utils.KLServerInfoRedactor
import java.net.URL
import java.util.ArrayList
import java.util.LinkedHashMap
import java.util.LinkedHashSet

class KLConfiguration {
    var allowDNSSVCB: Boolean
    var allowWifiAccess: Boolean
    var blockQUICWrittenAs: String?
    var closeIfProxyChainMissing: Boolean?
    var configStrict: Boolean
    var configUrl: String?
    var controllerLocalSocket: Boolean
    var controllerLocalSocketPath: String?
    var controllerUSB: Boolean
    var disableDB: Boolean
    var dnsPort: Int
    var encryptedDNSFollowOutboundMode: Boolean
    var encryptedDNSSkipCertVerification: Boolean
    var excludeSimpleHostnames: Boolean
    var externalAccess: URL?
    var externalHTTPCORS: Boolean
    var externalHTTPController: URL?
    internal var externalHTTPControllerDeclaredInSource: Boolean
    var externalHTTPSecret: String?
    var externalMCPServer: URL?
    var hideAppleRequest: Boolean
    var hideCrashlyticsRequest: Boolean
    var hideUDP: Boolean
    var interruptExistConnections: Boolean
    var keywordFilter: Boolean
    var mitm_AutoQUICBlock: Boolean
    var mitm_Enabled: Boolean
    var mitm_SkipCertVerify: Boolean
    var networkFrameworkEnabled: Boolean
    var ntpEnabled: Boolean
    var recordTraffic: Boolean
    @Volatile
    var inheritedProfileFolder: String?
    val moduleArguments: Map<String, String>
    var lines: List<String>
    var errorLines: List<KLLine>
    var readSystemHosts: Boolean
    var configInterval: Int
    var logLevel: KLLogLevel
    var logSection: KLLogSection
    var ntpServers: List<String>
    var IPv6Enabled: Boolean
    var optimisticDNS: Boolean
    var hijackDNS: List<String>
    var icmpAutoReply: Boolean
    var blockQUIC: KLBlockQUICMode
    var httpInterface: String?
    var httpPort: Int
    var socksInterface: String?
    var dnsServers: List<String>
    var dohServices: List<String>
    var dotServices: List<String>
    var alwaysRealIPs: List<String>
    var directDNSServers: List<String>
    var proxyDNSServers: List<String>
    var fallbackDNSServers: List<String>
    var bypassTUN: List<String>
    var bypassSystem: Boolean
    var recordBackend: String?
    var globalClientFingerprint: String?
    var globalUnderlyingProxy: String?
    var controllerUSBPort: Int
    var controllerAPI: String?
    var keywordFilterType: String?
    var proxyTestURL: String?
    var internetTestURL: String?
    var keywords: List<String>
    var policies: List<KLPolicy>
    var policyGroups: List<KLPolicyGroup>
    var rules: List<KLRule>
    var ruleProviders: List<KLRuleProvider>
    var proxyProviders: List<KLProxyProvider>
    var hosts: List<KLHost>
    var headerRewrites: List<KLHeaderRewrite>
    var mocks: List<KLMock>
    var currentWireGuardSectionName: String?
    var doqServers: List<String>
    var doh3Services: List<String>
    var authArray: List<String>
    var bodyRewrites: List<KLBodyRewrite>
    var scripts: List<KLSJSScript>
    var modules: List<String>
    var externalHTTPUI: Boolean
    var externalMCPMaskSecrets: Boolean
    var mitm_HostnameDisabled: List<String>
    var mitm_H2Enabled: Boolean
    var mitm_P12: String?
    var mitm_Pass: String?
    var mitm_Hosts: List<String>
    val includeBasePath: String?
    var exist: Boolean

    class RestoredCredentialLine(
        val section: String,
        val line: String,
        val number: Int,
        val platform: String? = null
    )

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
            val v = headerOf(visible[i])
            if (v != null) {
                val e = if (visible[i] == exported[i]) null else headerOf(exported[i])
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
            val topKey = keyOf(platform, section, visible[i])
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
            val header = headerOf(cur)
            if (header != null && KLServerInfoRedactor.containsPlaceholder(cur)) {
                var replacement = if (cur in unsafeSectionLines) null else sectionLines[cur]
                if (replacement == null && redactServerInfo) {
                    val serverInfoSafeLine = KLServerInfoRedactor.redactedServerInfoInText(cur)
                    replacement = if (serverInfoSafeLine in unsafeSectionLines) null else sectionLines[serverInfoSafeLine]
                }
                if (replacement != null) {
                    val replacedHeader = headerOf(replacement)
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
                var topKey = keyOf(platform, section, cur)
                if (topKey !in keyed && redactServerInfo) {
                    val serverInfoSafeLine = KLServerInfoRedactor.redactedServerInfoInText(cur)
                    topKey = keyOf(platform, section, serverInfoSafeLine)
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
                currentByPlatform.getOrPut(platform) { exported.platformView(platform) }
            } ?: current
            val pendingPlatformConfiguration = line.platform?.let { platform ->
                pendingByPlatform.getOrPut(platform) { pendingLines.platformView(platform) }
            } ?: pendingConfig
            pendingPlatformConfiguration
                ?.let { credentialURLEndpointChange(line, currentConfiguration, it) }
                ?.let { return RedactedRestore(content = null, unrestoredLine = line.number, endpointChange = it) }
            val platform = line.platform
            val otherChange = if (platform != null) {
                otherPlatformCredentialEndpointChange(
                    line,
                    currentByPlatform.getOrPut(platform) { exported.platformView(platform) },
                    pendingByPlatform.getOrPut(platform) { pendingLines.platformView(platform) }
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

        if (shouldRedact(mode)) result = result.redactingFreeTextSections()
        if (mode == KLConfigurationExportMode.Diagnostic) result = KLLogManager.redactedURLPathTokensInText(result)
        if (shouldRedact(mode)) result = KLLogManager.redactedURLCredentialsInText(result)
        if (hidesServerInfo(mode)) return result.serverInfoHiddenText(generateConfigurationString(KLConfigurationExportMode.Internal))

        return result
    }

}
