/*
 * Drives the engine from a parsed KLConfiguration as a process-wide singleton.
 * startWithConfiguration tears down any running engine, publishes a new engine context, copies
 * settings into its own fields, and brings up policies, rules, DNS, rewrites, scripts, capture and
 * listeners in a fixed order, setting running last. A reload validates a candidate, compares old
 * against new section by section, resets only the subsystems whose inputs changed, then publishes
 * the next context. Contexts move from active to draining to retired, and a timer tick retires a
 * draining one once its tunnels end or a deadline passes. Most entry points lock the object; the
 * Tailscale bookkeeping has its own lock.
 */
package com.CalreZa.KLNEKit.Manager

import com.CalreZa.KLNEKit.AdapterSocket.Factory.KLTailscaleAdapterFactory
import com.CalreZa.KLNEKit.AdapterSocket.Factory.StringHelper
import com.CalreZa.KLNEKit.AdapterSocket.Tailscale.KLTailscaleEngine
import com.CalreZa.KLNEKit.AdapterSocket.Tailscale.KLTailscaleKey
import com.CalreZa.KLNEKit.AdapterSocket.UDP.KLDirectUDPAdapter
import com.CalreZa.KLNEKit.AdapterSocket.UDP.KLMonoUDPAdapter
import com.CalreZa.KLNEKit.Communication.KLComServerManager
import com.CalreZa.KLNEKit.Configurations.Import.KLConfigImportFormat
import com.CalreZa.KLNEKit.Configurations.Import.KLConfigImportFormatDetector
import com.CalreZa.KLNEKit.Configurations.KLConfiguration
import com.CalreZa.KLNEKit.Configurations.KLConfigurationExportMode
import com.CalreZa.KLNEKit.Configurations.KLPath
import com.CalreZa.KLNEKit.Configurations.Policy.KLProxyProvider
import com.CalreZa.KLNEKit.Configurations.Rules.KLBodyRewrite
import com.CalreZa.KLNEKit.Configurations.Rules.KLLine
import com.CalreZa.KLNEKit.Configurations.Rules.KLRule
import com.CalreZa.KLNEKit.Configurations.Rules.KLRuleType
import com.CalreZa.KLNEKit.Control.MCP.KLMCPServer
import com.CalreZa.KLNEKit.Controller.KLControllerServer
import com.CalreZa.KLNEKit.DNS.KLDNSManager
import com.CalreZa.KLNEKit.DNS.KLFakeDNSManager
import com.CalreZa.KLNEKit.JavaScript.KLSJSCronScheduler
import com.CalreZa.KLNEKit.JavaScript.KLSJSEventManager
import com.CalreZa.KLNEKit.JavaScript.KLSJSScriptManager
import com.CalreZa.KLNEKit.Network.KLAddressFamilyHealth
import com.CalreZa.KLNEKit.Network.KLMonoH1Carrier
import com.CalreZa.KLNEKit.Network.KLSystemNetwork
import com.CalreZa.KLNEKit.Network.KLXHTTPMuxManager
import com.CalreZa.KLNEKit.Network.Ping.KLPingManager
import com.CalreZa.KLNEKit.RawSocket.Mux.KLConnectionPoolManager
import com.CalreZa.KLNEKit.TUN.Core.KLTUNRuntimeConfig
import com.CalreZa.KLNEKit.Tunnel.KLTunnelManager
import com.CalreZa.KLNEKit.Tunnel.UDP.KLUDPTunnelManager
import com.CalreZa.KLNEKit.Utils.KLASN
import com.CalreZa.KLNEKit.Utils.KLEgressIPDetector
import com.CalreZa.KLNEKit.Utils.KLGEOIP
import com.CalreZa.KLNEKit.Utils.KLServerInfoRedactor
import com.CalreZa.KLNEKit.Utils.KLUtils
import com.CalreZa.KLNEKit.Utils.KLVerifyState
import com.CalreZa.KLNEKit.Utils.Notification.KLNotificationCenter
import com.CalreZa.KLNEKit.Utils.Notification.KLNotificationDelegate
import java.io.File
import java.net.InetAddress
import java.net.URL
import java.util.LinkedHashMap
import java.util.Locale
import java.util.Timer
import java.util.TimerTask
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Central lifecycle manager for the engine.
 *
 * KLRunManager coordinates the startup, reload and shutdown of all engine
 * subsystems (DNS, proxy servers, rule manager, tunnel manager, etc.)
 * according to a parsed [KLConfiguration].
 */
object KLRunManager : KLNotificationDelegate {

    // MARK: - State

    @Volatile
    var running: Boolean = false
        /**
         * Set to true only by completeTailscaleStartup near the end of startWithConfiguration, and
         * by setRunningForTesting. Set to false at the start of stop and startWithConfiguration.
         * Listener rebinds, config updates, licence counts and networkChanged all read it to
         * decide whether live subsystems may be touched.
         */
        private set

    var tailscaleEnabled: Boolean = true
        @Synchronized get
        @Synchronized set(value) {
            // Assigning the current value again returns early, so the policy manager and rule
            // manager are not touched.
            if (field == value) return
            field = value
            KLPolicyManager.setTailscaleRoutingEnabled(value)
            if (!value) {
                KLRuleManager.removeRuntimeInjectedRules()
            } else if (running) {
                injectTailscaleRulesIfNeeded()
            }
        }
    private var appName: String = "KLNEKit-K"
    /**
     * Passed to KLCrashMarker.beginRun on each start and returned by getAppVersion; setAppVersion
     * changes it.
     */
    private var appVersion: String = "1.0"
    /**
     * Epoch seconds of the last completed start. resetRuntimeConfiguration does not touch it, so
     * after stop it still holds the previous start time.
     */
    var serviceStartTime: Long = 0L
        private set

    /**
     * When this is null, start skips directory setup, the GeoIP and IP-ASN database opens,
     * registry persistence and the rule-set folder, and passes null paths to the crash marker,
     * dump manager and record manager.
     */
    var globalPath: KLPath? = null

    var ipv6Enabled: Boolean = false
        private set
    var networkFrameworkEnabled: Boolean = false
        private set
    var optimisticDNS: Boolean = true
        /**
         * The setter also pushes the value into KLDNSManager, so applyRuntimeConfiguration and
         * resetRuntimeConfiguration update the DNS manager as a side effect.
         */
        private set(value) {
            field = value
            KLDNSManager.optimisticDNS = value
        }

    // HTTP/SOCKS5 proxy settings
    var httpInterface: String = "127.0.0.1"
        /**
         * The interface fields hold the configured strings. The listeners actually bind whatever
         * listenInterface resolves, which may be loopback instead.
         */
        private set
    var httpPort: Int = 8118
        /**
         * Overwritten by syncProxyServerRuntimePorts after every listener (re)start, so this
         * reflects the port KLProxyServerManager reports rather than necessarily the configured
         * number.
         */
        private set
    var socksInterface: String = "127.0.0.1"
        private set
    var socksPort: Int = 8119
        private set

    // Routing and DNS settings
    var skipProxy: List<String> = emptyList()
        /**
         * Built by buildSkipProxy: the configured entries, plus the fixed system host list when
         * bypass-system is on, de-duplicated.
         */
        internal set
    var hijackDNS: List<String> = emptyList()
        /**
         * Copied from the configuration by applyRuntimeConfiguration and handed to the TUN layer
         * through currentTUNRuntimeConfig.
         */
        private set
    var alwaysRealIPs: List<String> = emptyList()
        internal set

    // TUN settings
    var tunExcludedRoutesV4: List<String> = emptyList()
        internal set
    var tunExcludedRoutesV6: List<String> = emptyList()
        /**
         * Same source lists as the v4 field, filtered to IPv6 literals; "fd00::/8" lands here.
         */
        internal set

    /** v4 TUN routes to include. */
    var tunIncludedRoutesV4: List<String> = emptyList()
        /**
         * Split from the configured included routes by the same text-before-slash test as the
         * excluded routes.
         */
        internal set
    /** v6 TUN routes to include. */
    var tunIncludedRoutesV6: List<String> = emptyList()
        internal set
    /** Local IPv4 address assigned to the TUN interface. */
    var tunIpv4Address: String = "198.18.0.4"
        /**
         * Restored to this default by resetRuntimeConfiguration on stop.
         */
        private set
    /** IPv4 netmask configured for the TUN interface. */
    var tunIpv4Netmask: String = "255.254.0.0"
        private set
    /** Whether TCP sniffing is enabled. */
    var sniffingEnabled: Boolean = false
        private set
    /** Whether the TUN stack should answer ICMP probes. */
    var icmpAutoReply: Boolean = true
    /** Sniffing timeout in seconds. */
    var sniffingTimeout: Double = 0.1
        /**
         * Stored in seconds as a Double; currentTUNRuntimeConfig narrows it to Float, so the
         * default becomes 0.1f.
         */
        private set

    // Misc
    var excludeSimpleHostnames: Boolean = false
        private set
    var allowWifiAccess: Boolean = false
        private set
    var recordTraffic: Boolean = false
        private set
    var showErrorPageForReject: Boolean = false
        private set
    var showSpeedOnMenubar: Boolean = false
        private set
    var externalAccessEnabled: Boolean = false
        private set
    var externalAccessAddress: String = ""
        private set
    @Volatile
    var interruptExistConnections: Boolean = false
        /**
         * Read without the lock by setOutboundMode and the factory-switch notification. A reload
         * instead checks the new configuration's own flag directly.
         */
        private set
    var pingSupport: Boolean = false
    /**
     * When false, licenseInactiveItems reports zero rewrites and zero map-locals even if some are
     * configured.
     */
    var rewriteEnabled: Boolean = true

    /**
     * Set only in publishContextForConfiguration, to the published context's configuration rather
     * than the caller's object, and cleared by stop. Null means stopped for every accessor below.
     */
    private var currentConfigurationInternal: KLConfiguration? = null

    // Reload and engine replacement are published as one generation transaction.
    private val configUpdateLock = Any()
    @Volatile
    private var activeContext: KLEngineContext? = null
    @Volatile
    private var drainingContext: KLEngineContext? = null
    /**
     * Incremented on every publish, including invalid candidates, and never reset by stop, so
     * generations keep rising across restarts.
     */
    private var generationCounter: Long = 0L
    /**
     * Keeps overlapping timer ticks from scanning concurrently; a tick that loses the
     * compareAndSet does nothing.
     */
    private val retireScanInFlight = AtomicBoolean(false)
    /**
     * Registered with KLTimerManager in init; each tick retires the draining context once it has
     * drained.
     */
    private val contextRetireTimerDelegate = object : KLTimerDelegate {
        override fun onSecondPassed(localTime: Float) {
            // Skip this tick while an earlier scan is still running.
            if (!retireScanInFlight.compareAndSet(false, true)) return
            try {
                // The finally block clears the flag even if the scan throws, so later ticks still
                // run.
                retireDrainedContexts()
            } finally {
                retireScanInFlight.set(false)
            }
        }
    }

    // Config auto-update scheduling.
    private var configUpdateTimer: Timer? = null
    /** Epoch-millisecond due time of the next scheduled update check (0 = none). */
    @Volatile
    private var configUpdateDueAtMillis: Long = 0L
    // Tailscale reapply bookkeeping.
    @Volatile
    private var tailscaleReapplyPending: Boolean = false
    /**
     * Counts the reapplies triggered by completeTailscaleStartup and is reset to zero on every
     * start; only test hooks read it.
     */
    @Volatile
    internal var tailscaleReapplyCountForTesting: Int = 0
        private set
    /**
     * Guards running together with the pending flag. The not-running check in receiveNotification
     * and the flip to running in completeTailscaleStartup both happen under it, so an update
     * either becomes pending or sees running as true.
     */
    private val tailscaleReapplyLock = Any()
    @Volatile
    private var tailscaleTailnetDomains: List<String> = emptyList()
    @Volatile
    private var tailscaleAdvertisedSubnetRoutes: List<String> = emptyList()
    /**
     * Set once by ensureFactoryChangeObserver and never cleared, so the observer stays registered
     * across stop and start.
     */
    private var factoryChangeObserverRegistered: Boolean = false
    @Volatile
    private var tailscaleObserversRegistered: Boolean = false

    // Hosts that bypass the proxy when bypass-system is enabled.
    private val systemBypassHosts: List<String> = listOf(
        "api.smoot.apple.com", "configuration.apple.com", "xp.apple.com",
        "smp-device-content.apple.com", "guzzoni.apple.com", "captive.apple.com", "*.ess.apple.com",
        "*.push.apple.com", "*.push-apple.com.akadns.net", "inappcheck.itunes.apple.com", "gateway.icloud.com",
        "gateway.icloud.com.cn", "ocsp.apple.com", "*.smoot.apple.cn", "*.icloud.com.cn", "valid.apple.com",
        "health.apple.com", "weather-data.apple.com",
    )

    // ============================================================
    // MARK: - Initialization
    // ============================================================

    init {
        // Runs once when the object is first used. start installs the same outage handler again
        // right after KLOfflineGuard.reset().
        KLTimerManager.register(contextRetireTimerDelegate)

        // The offline guard closes tunnels when it detects an outage.
        KLOfflineGuard.outageCloseHandler = { reason ->
            KLTunnelManager.closeTunnelsForOutage(reason)
        }
    }

    // ============================================================
    // MARK: - Notification Handling
    // ============================================================

    @Synchronized
    override fun receiveNotification(key: String, info: Map<String, Any?>) {
        // Called through KLNotificationCenter for the three keys this object registers for; other
        // keys fall through the when untouched.
        when (key) {
            "kFactoryPrimaryAdapterChange" -> {
                // Closing tunnels on a factory switch happens only when the profile asks to
                // interrupt existing connections. Otherwise the switch applies only to new
                // connections.
                if (!interruptExistConnections) return
                val to = info["name"] as? String ?: return
                val from = info["from"] as? String ?: return
                // A missing or non-Boolean "global" counts as false; a missing "name" or "from"
                // drops the notification entirely.
                val global = (info["global"] as? Boolean) ?: false
                KLTunnelManager.closeTunnelsForFactorySwitch(to, from, global)
            }
            "KLTailscaleSubnetRoutesDidChangeNotification",
            "KLTailscaleDNSDomainsDidChangeNotification" -> {
                // Ignored when Tailscale routing is off or no Tailscale policy is registered, so
                // cached routes and domains keep their previous values.
                if (!tailscaleEnabled || !KLPolicyManager.tailscaleRegistered) return
                // Ignore notifications from a control server other than the active one.
                if (!KLRunManager.isNotificationForActiveTailscale(info)) return
                if (key == "KLTailscaleSubnetRoutesDidChangeNotification") {
                    val routes = (info["routes"] as? List<*>)?.mapNotNull { it as? String } ?: return
                    tailscaleAdvertisedSubnetRoutes = routes
                } else {
                    val domains = (info["domains"] as? List<*>)?.mapNotNull { it as? String } ?: return
                    tailscaleTailnetDomains = domains
                }
                // The decision is made under the reapply lock; injection itself runs after the
                // lock is released.
                val reapplyNow = synchronized(tailscaleReapplyLock) {
                    if (!running) {
                        tailscaleReapplyPending = true
                        false
                    } else {
                        true
                    }
                }
                if (reapplyNow) injectTailscaleRulesIfNeeded()
            }
        }
    }

    // ============================================================
    // MARK: - Configuration Lifecycle
    // ============================================================

    @Synchronized
    fun startWithConfiguration(configuration: KLConfiguration) {
        // A start on a running engine carries the old profile folder into the new configuration
        // when it has no base path of its own, then performs a full stop first.
        if (running) {
            val previous = currentConfigurationInternal
            if (previous != null) {
                inheritProfileFolder(configuration, previous)
            }
            stop()
        }
        // Any reapply request recorded before this point is discarded; only notifications arriving
        // while startup is in progress get replayed by completeTailscaleStartup.
        synchronized(tailscaleReapplyLock) {
            running = false
            tailscaleReapplyPending = false
            tailscaleReapplyCountForTesting = 0
        }
        // A session LAN override from setLanAccess does not survive a start; the configured
        // interfaces apply again.
        lanAccessOverride = null
        lanAccessAuth = null
        KLOfflineGuard.reset()
        KLOfflineGuard.outageCloseHandler = { reason ->
            KLTunnelManager.closeTunnelsForOutage(reason)
        }
        // Publishing first makes currentConfigurationInternal, runId and the active SHA-1 reflect
        // the new profile for the rest of startup, including the crash marker below.
        publishContextForConfiguration(configuration, "start")
        applyRuntimeConfiguration(configuration)

        // Reapply policies and rules after a proxy-provider refresh completes.
        KLPolicyManager.proxyProvidersDidRefresh = {
            reapplyProxyProvidersFromCache()
        }
        // Registers for adapter-switch notifications only once per process.
        ensureFactoryChangeObserver()
        KLReportManager.activate()
        // Creates directories and opens the GeoIP and IP-ASN databases before rules load, so
        // warnIfGeoIPRulesCannotMatch can tell whether GEOIP rules can match.
        prepareGlobalPath()

        val path = globalPath
        if (path != null) {
            path.serverInfoRegistryPath()?.let { KLServerInfoRedactor.persistRegistryToPath(it) }
        }
        KLPingManager.installDefaultICMPProvider()
        // Start keeps user rules through cleanAllKeepingUserRules, whereas stop calls the full
        // cleanAll. The rewrite, mock, suspend, script and module state is cleared so the
        // additions below start from empty.
        KLRuleManager.cleanAllKeepingUserRules()
        KLURLRewriteManager.cleanAll()
        KLHeaderRewriteManager.cleanAll()
        KLBodyRewriteManager.cleanAll()
        KLMockManager.cleanAll()
        KLRewriteHitManager.cleanAll()
        KLSystemNetworkManager.cleanAll()
        KLSJSCronScheduler.shared.cancelAll()
        KLSJSEventManager.shared.stopObserving()
        KLSJSScriptManager.shared.stopRemoteUpdateCheck()
        KLSJSScriptManager.shared.cleanAll()
        KLModuleManager.cleanAll()
        // MITM is stopped here and restarted with the new configuration before any proxy listener
        // is opened.
        KLMITMManager.stop()

        // Apply log settings
        KLLogManager.setLogLevel(configuration.logLevel)
        // Log settings are applied before the crash marker and rule loading, so those steps log at
        // the new level.
        KLLogManager.setLogSection(configuration.logSection)

        // Mark this launch as in-flight for crash detection.
        KLCrashMarker.beginRun(globalPath?.runMarkerPath(), runId(), appVersion)

        // Apply rule-set directory before loading rules so remote rule-sets resolve correctly.
        globalPath?.ruleSetFolder()?.let { KLRuleManager.setRuleSetTmp(it) }

        // A blank global underlying proxy is passed on as null, meaning none.
        val globalUnderlyingProxy = configuration.globalUnderlyingProxy
        KLPolicyManager.globalUnderlyingProxy =
            if (globalUnderlyingProxy.isBlank()) null else globalUnderlyingProxy
        // Policies load before the rules further down, because rules keep references to the policy
        // adapters, which reload repoints when only the topology changes.
        KLPolicyManager.reloadWithPolicies(
            configuration.policies,
            configuration.policyGroups,
            configuration.proxyProviders,
            configuration.tailscaleSection,
        )
        KLPolicyManager.blockQUIC = configuration.blockQUIC
        // Only the exact string "DIRECT" enables the fallback; any other value, including
        // "direct", leaves it off.
        KLPolicyManager.udpUnsupportedPolicyFallsBackToDirect =
            configuration.udpPolicyNotSupportedBehaviour == "DIRECT"
        KLDNSManager.encryptedDNSSkipCertVerification = configuration.encryptedDNSSkipCertVerification
        // Relative local rule files resolve against the base path, or else the folder inherited
        // from the previous profile.
        KLRuleManager.localFileBaseFolder = profileFolder(configuration)
        KLRuleManager.reloadWithRules(
            configuration.rules,
            configuration.ruleProviders,
        )
        // Runs after reloadWithRules so the bypass-system rule, Tailscale rules and module rules
        // are added on top of the freshly loaded profile rules.
        reinjectRuntimeRules(configuration)
        warnIfGeoIPRulesCannotMatch()

        // effectiveDNSServers substitutes the single entry "system" in this case, so the DNS
        // manager is never given an empty server list.
        if (configuresNoResolver(configuration)) {
            KLLogWarning { "No DNS servers or encrypted DNS resolvers configured; system DNS will be used" }
        }
        KLDNSManager.setDNSServers(effectiveDNSServers(configuration))
        KLDNSManager.isIPv6Enable = configuration.IPv6Enabled
        KLDNSManager.setDoHServices(configuration.dohServices)
        KLDNSManager.setDoTServices(configuration.dotServices)
        KLDNSManager.setDoH3Services(configuration.doh3Services)
        KLDNSManager.setDoQServices(configuration.doqServers)
        KLDNSManager.directDNSServers = configuration.directDNSServers
        KLDNSManager.proxyDNSServers = configuration.proxyDNSServers
        KLDNSManager.fallbackDNSServers = configuration.fallbackDNSServers
        KLDNSManager.allowDNSSVCB = configuration.allowDNSSVCB
        KLDNSManager.encryptedDNSFollowOutboundMode = configuration.encryptedDNSFollowOutboundMode
        KLDNSManager.readSystemHosts = configuration.readSystemHosts
        KLDNSManager.importDNSFromHostFile()
        // A non-positive dns port picks the platform default. The DNS server listens on the HTTP
        // proxy's interface after the same licence gate, so it follows the LAN decision.
        KLDNSManager.startServerWithDNSPort(
            configuration.dnsPort.takeIf { it > 0 } ?: defaultDNSPort(),
            listenInterface(configuration.httpInterface, configuration.allowWifiAccess),
        )
        KLFakeDNSManager.hijackDNS = configuration.hijackDNS
        KLFakeDNSManager.alwaysRealIPs = configuration.alwaysRealIPs
        KLDNSManager.addHosts(configuration.hosts)

        // Rewrites, mocks and suspend rules are added in configuration order; modules add their
        // own entries later, in loadScriptsAndModules.
        for (rule in configuration.URLRewrites) {
            KLURLRewriteManager.addURLRewrite(rule)
        }
        for (rule in configuration.headerRewrites) {
            KLHeaderRewriteManager.addHeaderRewrite(rule)
        }
        for (rule in configuration.bodyRewrites) {
            KLBodyRewriteManager.addBodyRewrite(rule)
        }
        for (rule in configuration.mocks) {
            KLMockManager.addMock(rule)
        }
        for (rule in configuration.suspends) {
            KLSystemNetworkManager.addSSIDSuspend(rule)
        }
        // Re-evaluates the current network against the SSID suspend rules just added.
        KLSystemNetworkManager.refreshNetworkState()

        // MITM is started before any inbound proxy listener accepts a connection.
        KLMITMManager.start(configuration)

        // Scripts load first, then modules, and the cron scheduler is fed the script list as it
        // stands after modules loaded.
        loadScriptsAndModules(configuration)

        // Only the exact string "blacklist" selects blacklist filtering for both the dump manager
        // and the record manager.
        KLDumpManager.start(
            globalPath?.dumpDataFolder(),
            configuration.recordTraffic,
            configuration.hideAppleRequest,
            configuration.hideCrashlyticsRequest,
            configuration.keywordFilter,
            configuration.keywords,
            configuration.keywordFilterType == "blacklist",
        )
        KLRecordManager.start(
            configuration.recordTraffic,
            configuration.disableDB,
            configuration.recordBackend,
            globalPath?.tunnelDBPath(),
            configuration.hideAppleRequest,
            configuration.hideUDP,
            configuration.hideCrashlyticsRequest,
            configuration.keywordFilter,
            configuration.keywords,
            configuration.keywordFilterType == "blacklist",
        )

        // The UDP tunnel manager starts before the listeners, so the first inbound connection
        // finds it running.
        KLUDPTunnelManager.start()
        KLProxyServerManager.tryStartHTTPProxyServerWithInterface(
            listenInterface(configuration.httpInterface, configuration.allowWifiAccess),
            configuration.httpPort,
            configuration.authArray,
        )
        KLProxyServerManager.tryStartSOCKS5ProxyServerWithInterface(
            listenInterface(configuration.socksInterface, configuration.allowWifiAccess),
            configuration.socksPort,
            configuration.authArray,
        )
        // Mirrors the ports the proxy manager actually reports into httpPort and socksPort.
        syncProxyServerRuntimePorts()
        // The controller runs before the communication helper, so when external-access is
        // configured the communication helper's outcome is what externalAccessEnabled finally
        // holds.
        startControllerIfNeeded(configuration)
        startCommunicationIfNeeded(configuration)
        KLMCPServer.startWithConfiguration(configuration)
        KLTrafficManager.INSTANCE.restart()

        // Reset both detectors before completeTailscaleStartup flips `running`.
        KLPathBlackholeDetector.reset()
        KLAddressFamilyHealth.reset()

        // Sets running to true and replays any Tailscale update that arrived during startup.
        completeTailscaleStartup()

        KLSJSEventManager.shared.fireEventNamed("engine-started")

        serviceStartTime = System.currentTimeMillis() / 1000

        // Does nothing beyond cancelling a previous timer when the profile has no config URL.
        startConfigAutoUpdate(configuration)

        // Runs after running is true, so the counts describe this profile rather than reporting
        // all zeros.
        refreshLicenseInactiveItems()
    }

    @Synchronized
    fun reloadWithConfiguration(configuration: KLConfiguration) {
        // Same as the Accepting variant but discards whether the candidate was accepted.
        reloadWithConfigurationAccepting(configuration)
    }

    @Synchronized
    fun reloadWithConfigurationAccepting(configuration: KLConfiguration): Boolean {
        // Returns false only when the candidate fails validation, in which case nothing is
        // changed. When stopped, this performs a full start and returns true.
        return reloadAccepting(configuration)
    }

    /** Returns a snapshot copy of the current configuration. */
    @Synchronized
    fun shadowConfiguration(): KLConfiguration? {
        // Each call parses a fresh export of the configuration, so its cost grows with the profile
        // size; returns null when stopped.
        return currentConfigurationInternal?.let { snapshot(it) }
    }

    @Synchronized
    fun getCurrentConfiguration(): KLConfiguration {
        // Throws IllegalStateException through error() when stopped; use shadowConfiguration to
        // get a nullable copy.
        return currentConfigurationInternal ?: error("KLRunManager is not running")
    }

    @Synchronized
    fun stop() {
        // Clearing running and any pending reapply under the reapply lock keeps a late Tailscale
        // notification from re-injecting rules during teardown.
        synchronized(tailscaleReapplyLock) {
            running = false
            tailscaleReapplyPending = false
        }
        // Contexts are retired before tunnels drain, so a live generation never outlives the stop.
        retireActiveContext("stop")
        stopConfigAutoUpdate()
        KLControllerServer.stop()
        KLComServerManager.terminate()
        KLMCPServer.stop()
        // Listeners and control servers close before tunnels drain, so no new inbound work arrives
        // while draining.
        KLProxyServerManager.stop()
        KLOfflineGuard.reset()

        // Waits up to 2000 ms on Android and 3000 ms elsewhere. A timeout is logged and teardown
        // continues with tunnels possibly still open.
        if (!KLTunnelManager.closeAllAndDrain(tunnelDrainTimeoutMillis())) {
            KLLogWarning { "Tunnel drain timed out during stop; continuing teardown" }
        }
        KLConnectionPoolManager.closeAllConnections()
        KLXHTTPMuxManager.reset()
        KLMonoH1Carrier.closeIdleConnections()
        KLTrafficManager.INSTANCE.stop()
        KLPathBlackholeDetector.reset()
        KLAddressFamilyHealth.reset()
        KLReportManager.stop()
        KLDumpManager.cleanAll()
        KLDumpManager.stop()
        KLRecordManager.stop()
        KLModuleManager.cleanAll()
        KLMITMManager.stop()
        KLURLRewriteManager.cleanAll()
        KLHeaderRewriteManager.cleanAll()
        KLBodyRewriteManager.cleanAll()
        KLMockManager.cleanAll()

        KLSystemNetworkManager.cleanAll()
        KLSJSCronScheduler.shared.cancelAll()
        KLSJSEventManager.shared.stopObserving()
        KLSJSScriptManager.shared.stopRemoteUpdateCheck()
        KLSJSScriptManager.shared.cleanAll()

        // Rules and policies are cleared only after tunnels have been asked to close, since open
        // tunnels may still reference them.
        KLRuleManager.cleanAll()
        KLPolicyManager.cleanAll()
        KLDNSManager.stopDNSServer()
        KLDNSManager.cleanAll()

        KLUDPTunnelManager.stop()
        KLDirectUDPAdapter.sharedInstance.closeAllSessions()

        KLFakeDNSManager.cleanAll()
        KLPingManager.resetICMPProvider()
        // Cleared near the end, so getCurrentConfiguration still succeeds while the earlier
        // teardown steps run.
        currentConfigurationInternal = null
        // Restores every mirrored field to its default; through the optimisticDNS setter this also
        // resets the DNS manager's flag to true.
        resetRuntimeConfiguration()
        synchronized(tailscaleReapplyLock) {
            tailscaleTailnetDomains = emptyList()
            tailscaleAdvertisedSubnetRoutes = emptyList()
        }
        KLServerInfoRedactor.persistRegistryToPath(null)
        // Stopped, every item counts zero: observers (the app's licence banner) see the clear.
        refreshLicenseInactiveItems()
        // Orderly shutdown, so a normal stop is not mistaken for a crash.
        KLCrashMarker.endRunCleanly()
    }

    // ============================================================
    // MARK: - Configuration Helpers
    // ============================================================

    /** Downloads the configuration from its URL and reloads it when it changed. */
    private fun checkAndUpdateConfig(configuration: KLConfiguration) {
        // A profile without a config URL is never fetched.
        val urlStr = configuration.configUrl ?: return
        // Serialize config updates so parallel reloads don't race.
        synchronized(configUpdateLock) {
            val content = try {
                KLUtils.downloadContent(urlStr)
            } catch (e: Exception) {
                // Strict profiles log failures as warnings and others only at developer level;
                // both record a failure with the reason.
                if (configuration.configStrict) {
                    KLLogWarning { "ConfigUpdate: download failed: $e" }
                } else {
                    KLLogDeveloper { "ConfigUpdate: download failed: $e" }
                }
                KLReportManager.recordConfigUpdateFailure(mapOf("url" to urlStr, "failureReason" to "download"))
                return
            }
            if (content.isNullOrBlank()) {
                if (configuration.configStrict) {
                    KLLogWarning { "ConfigUpdate: empty content" }
                } else {
                    KLLogDeveloper { "ConfigUpdate: empty content" }
                }
                KLReportManager.recordConfigUpdateFailure(mapOf("url" to urlStr, "failureReason" to "download"))
                return
            }
            val format = KLConfigImportFormatDetector.detectFormatForContent(content, null)
            // A non-native profile is rejected with a warning but records no failure entry.
            if (format != KLConfigImportFormat.NATIVE) {
                KLLogWarning { "ConfigUpdate: remote profile is not a native profile" }
                KLLogDeveloper {
                    "ConfigUpdate: $format cannot be safely parsed by KLConfiguration for $urlStr. " +
                        "Provide a native profile URL."
                }
                return
            }
            val newConfig: KLConfiguration
            try {
                // The text carries no DNS port, so the running profile's port is copied over to
                // keep the comparison and the reload from moving the DNS server.
                newConfig = KLConfiguration(content = content).apply { dnsPort = configuration.dnsPort }
            } catch (e: Exception) {
                if (configuration.configStrict) {
                    KLLogWarning { "ConfigUpdate: KLConfiguration parse failed: $e" }
                } else {
                    KLLogDeveloper { "ConfigUpdate: KLConfiguration parse failed: $e" }
                }
                KLReportManager.recordConfigUpdateFailure(mapOf("url" to urlStr, "failureReason" to "parse"))
                return
            }
            try {
                synchronized(this) {
                    val current = currentConfigurationInternal
                    // Only apply if running and the config hasn't been replaced by something else.
                    if (!running || current == null || current.configUrl != urlStr) {
                        KLLogDeveloper { "ConfigUpdate: config no longer matches running instance, skipping" }
                        return
                    }
                    // Identical SHA-1 values count as a successful check without reloading.
                    if (newConfig.SHA1Value() == current.SHA1Value()) {
                        KLReportManager.recordConfigUpdateSuccess(urlStr)
                        return
                    }
                    // reloadAccepting returns false only for invalid candidates, which is reported
                    // with the reason "parse".
                    if (!reloadAccepting(newConfig)) {
                        KLLogWarning { "ConfigUpdate: accepted-reload reported failure" }
                        KLReportManager.recordConfigUpdateFailure(mapOf("url" to urlStr, "failureReason" to "parse"))
                        return
                    }
                    KLReportManager.recordConfigUpdateSuccess(urlStr)
                }
            } catch (e: Exception) {
                // An exception thrown during the reload is logged only; no failure is recorded for
                // it.
                KLLogWarning { "ConfigUpdate: reload interrupted: $e" }
            }
        }
    }

    // ============================================================
    // MARK: - Settings
    // ============================================================

    // MARK: - LAN Access

    /**
     * Current effective LAN reachability: true when any listener serves a
     * non-loopback interface.
     */
    fun lanAccessServing(): Boolean {
        val interfaces = listOf(
            KLProxyServerManager.httpInterface(),
            KLProxyServerManager.socksInterface(),
        )
        return interfaces.any { it.isNotEmpty() && !KLRunManager.isLoopbackInterface(it) }
    }

    /**
     * The requested LAN intent, independent of what is currently serving:
     * a session override wins, otherwise the configured interfaces are consulted.
     */
    fun lanAccessRequested(): Boolean {
        // A session override wins outright. Otherwise the configured interfaces are checked
        // without the licence gate, so this can be true while lanAccessServing is false.
        val lanAccessOverride = this.lanAccessOverride
        if (lanAccessOverride != null) return lanAccessOverride
        val configuration = currentConfigurationInternal ?: return false
        return !isLoopbackInterface(
            requestedListenInterface(configuration.httpInterface, configuration.allowWifiAccess),
        ) || !isLoopbackInterface(
            requestedListenInterface(configuration.socksInterface, configuration.allowWifiAccess),
        )
    }
    /**
     * Null means follow the configuration. It is cleared by start and by every accepted reload.
     */
    @Volatile
    private var lanAccessOverride: Boolean? = null
    /**
     * Kept only while the override enables LAN access; it replaces the configured credentials for
     * rebinds in this session.
     */
    @Volatile
    private var lanAccessAuth: List<String>? = null

    /**
     * Session lifetime only: the persisted configuration stays authoritative for the next start/reload.
     * The override applies to both the HTTP and SOCKS5 listeners.
     */
    @Synchronized
    fun setLanAccess(enabled: Boolean, auth: List<String>? = null) {
        lanAccessOverride = enabled
        lanAccessAuth = if (enabled) auth else null
        val configuration = currentConfigurationInternal
        if (running && configuration != null) {
            // Session credentials take precedence; otherwise the configured list is used.
            val authArray = lanAccessAuth ?: configuration.authArray
            val httpTarget = listenInterface(configuration.httpInterface, configuration.allowWifiAccess, enabled)
            if (
                KLProxyServerManager.isHTTPProxyServerRunning() &&
                (httpTarget != KLProxyServerManager.httpInterface() || auth != null)
            ) {
                KLProxyServerManager.tryStartHTTPProxyServerWithInterface(
                    httpTarget,
                    configuration.httpPort,
                    authArray,
                )
            }
            val socksTarget = listenInterface(configuration.socksInterface, configuration.allowWifiAccess, enabled)
            if (
                KLProxyServerManager.isSOCKS5ProxyServerRunning() &&
                (socksTarget != KLProxyServerManager.socksInterface() || auth != null)
            ) {
                KLProxyServerManager.tryStartSOCKS5ProxyServerWithInterface(
                    socksTarget,
                    configuration.socksPort,
                    authArray,
                )
            }
            syncProxyServerRuntimePorts()
            KLLogNotify { "KLRunManager: session LAN rebind enabled=$enabled http=$httpTarget socks=$socksTarget" }
        }
        // Runs even when stopped, so observers see the new lanProxy state.
        refreshLicenseInactiveItems()
    }


    // MARK: - Outbound Mode

    @Synchronized
    fun setOutboundMode(mode: KLOutboundMode) {
        // Setting the current mode again is a no-op.
        val previousMode = KLPolicyManager.outboundMode
        if (previousMode == mode) return
        KLPolicyManager.outboundMode = mode
        // Without interruption, the new mode affects only new connections; otherwise every TCP and
        // UDP tunnel is closed.
        if (!interruptExistConnections) return
        KLLogVerbose { "OutboundMode changed from $previousMode to $mode" }
        KLTunnelManager.closeAll()
        KLUDPTunnelManager.closeAll()
    }

    // MARK: - Network State

    val networkGeneration: Long
        get() = networkGenerationInternal

    /**
     * Starts at 1 and increases by one per networkChanged while running; the increment happens
     * under the object lock.
     */
    @Volatile
    private var networkGenerationInternal: Long = 1L

    @Synchronized
    fun networkChanged() {
        KLLogDeveloper { "KLRunManager: networkChanged triggered" }
        // Ignored while stopped, so the generation does not advance before a start.
        if (!running) return
        KLOfflineGuard.networkPathChanged()

        // The generation advances before pools, muxes and carriers are told, so anything reading
        // it during their retirement already sees the new value.
        networkGenerationInternal += 1L
        KLConnectionPoolManager.networkPathChanged()
        KLXHTTPMuxManager.retireAll()
        KLMonoH1Carrier.closeIdleConnections()
        KLMonoUDPAdapter.networkPathChanged()

        KLSystemNetwork.refreshAddressFamilies()
        KLNotificationCenter.post("KLPhysicalEgressChangedNotification", emptyMap())

        KLTailscaleEngine.networkChangedAll()

        KLSystemNetworkManager.refreshNetworkState()

        KLTunnelManager.networkChanged()

        // Flush accumulators against the old egress.
        KLReportManager.resetAllAccumulators()

        KLPathBlackholeDetector.networkPathChanged()

        KLAddressFamilyHealth.networkPathChanged()

        // Probes the egress IP last, after every pool and detector has been reset for the new
        // path.
        KLEgressIPDetector.probeAndReportIfChanged()
    }

    // ============================================================
    // MARK: - Accessors
    // ============================================================

    val redactServerInfo: Boolean
        get() = KLConfiguration.redactServerInfo

    fun setRedactServerInfo(redact: Boolean) {
        // A static flag on KLConfiguration, shared by every configuration instance.
        KLConfiguration.redactServerInfo = redact
    }

    fun cleanHistoryLimit(maxRecords: Int) {
        // Delegates to KLRecordManager.trimClosed with the record limit.
        KLRecordManager.trimClosed(maxRecords)
    }

    fun getAppName(): String = appName
    fun getAppVersion(): String = appVersion

    /** SHA-1 of the active engine context's configuration, or empty when there is none. */
    fun getActiveConfigurationSHA1(): String = activeContext?.configurationSHA1 ?: ""

    /** Current engine-context generation; zero means there is no active context. */
    fun getActiveGeneration(): Long = activeContext?.generation ?: 0L

    /**
     * Enable or disable a configured external access service (external-access or external-http-controller).
     */
    fun setExternalAccessEnabled(enabled: Boolean): Boolean {
        // Disabling stops both servers even when the engine is stopped and always reports true.
        if (!enabled) {
            KLControllerServer.stop()
            KLComServerManager.stop()
            externalAccessEnabled = false
            externalAccessAddress = ""
            return true
        }
        // Enabling needs a current profile. The result is the flag left by the two start helpers,
        // and the communication helper, running second, overwrites the controller's outcome when
        // external-access is set.
        val config = currentConfigurationInternal ?: return false
        startControllerIfNeeded(config)
        startCommunicationIfNeeded(config)
        return externalAccessEnabled
    }

    /**
     * The test hooks below write fields whose setters are otherwise private, bypassing the start
     * and reload paths.
     */
    internal fun setRunningForTesting(running: Boolean) {
        this.running = running
    }

    internal fun setOptimisticDNSForTesting(value: Boolean) {
        optimisticDNS = value
    }

    internal fun setSniffingEnabledForTesting(sniffingEnabled: Boolean) {
        this.sniffingEnabled = sniffingEnabled
    }

    internal fun setInterruptExistConnectionsForTesting(interruptExistConnections: Boolean) {
        this.interruptExistConnections = interruptExistConnections
    }

    fun setAppName(name: String) {
        appName = name
    }

    fun setAppVersion(version: String) {
        appVersion = version
    }

    /**
     * Toggle MITM at runtime. Returns true when the manager reports the requested state afterwards.
     */
    fun setMitMEnabled(value: Boolean): Boolean {
        // Returns false when the MITM manager does not end up in the requested state.
        KLMITMManager.enabled = value
        return KLMITMManager.enabled == value
    }

    val mitmEnabled: Boolean
        get() = KLMITMManager.enabled

    fun setRecordTrafficEnabled(enabled: Boolean): Boolean {
        // The dump manager decides the outcome. recordTraffic mirrors its resulting state, and the
        // record manager follows that state, so all three agree even when the request was refused.
        val applied = KLDumpManager.setEnabled(enabled)
        recordTraffic = KLDumpManager.enabled
        KLRecordManager.setRecordTrafficEnabled(recordTraffic)
        return applied && recordTraffic == enabled
    }

    /**
     * Injects runtime-only rules for the Tailscale subsystem. The full candidate list is
     * built first, then the injected rules are replaced in one step.
     */
    @Synchronized
    fun injectTailscaleRulesIfNeeded() {
        // Candidate rules are built only when Tailscale routing is on and a Tailscale policy
        // exists; otherwise the empty list removes all runtime-injected rules.
        val candidates = if (tailscaleEnabled && KLPolicyManager.tailscaleRegistered) {
            ensureTailscaleObservers()
            val candidate = mutableListOf<String>()
            // Canonicalised and de-duplicated. For example tailnet domains [" Corp.TS.net. ",
            // "ts.net"] yield "ts.net" and "corp.ts.net", each becoming one DOMAIN-SUFFIX rule.
            val domains = (listOf("ts.net") + tailscaleTailnetDomains)
                .mapNotNull(::canonicalTailnetDomain)
                .distinct()
            for (domain in domains) {
                candidate += "DOMAIN-SUFFIX,$domain,TAILSCALE"
            }
            // Two fixed address ranges, one IPv4 and one IPv6, always route to the TAILSCALE
            // policy without resolving hostnames.
            candidate += listOf(
                "IP-CIDR,100.64.0.0/10,TAILSCALE,no-resolve",
                "IP-CIDR6,fd7a:115c:a1e0::/48,TAILSCALE,no-resolve",
            )
            // Advertised subnets become rules only if some Tailscale policy accepts routes; a
            // colon selects IP-CIDR6, so "fd00:1::/64" becomes an IP-CIDR6 rule.
            if (anyTailscalePolicyAcceptsRoutes()) {
                for (route in tailscaleAdvertisedSubnetRoutes) {
                    val type = if (route.contains(':')) "IP-CIDR6" else "IP-CIDR"
                    candidate += "$type,$route,TAILSCALE,no-resolve"
                }
            }
            // A line KLRule cannot parse is dropped silently rather than failing the whole set;
            // the survivors are flagged as runtime-injected.
            candidate.mapNotNull { runCatching { KLRule(it) }.getOrNull() }
                .onEach { it.runtimeInjected = true }
        } else {
            emptyList()
        }
        // The replacement happens in one call, so matching never sees a half-built Tailscale rule
        // set.
        KLRuleManager.replaceRuntimeInjectedRules(candidates)
    }

    /**
     * Registers for Tailscale route-change and DNS-domain notifications.
     */
    private fun ensureTailscaleObservers() {
        // Registers the route and domain observers the first time rules are injected with
        // Tailscale active; nothing here unregisters them.
        if (tailscaleObserversRegistered) return
        KLNotificationCenter.register(
            "KLTailscaleSubnetRoutesDidChangeNotification",
            this,
        )
        KLNotificationCenter.register(
            "KLTailscaleDNSDomainsDidChangeNotification",
            this,
        )
        tailscaleObserversRegistered = true
    }

    private fun anyTailscalePolicyAcceptsRoutes(): Boolean = KLPolicyManager.anyTailscaleAcceptsRoutes()

    private fun canonicalTailnetDomain(value: String): String? {
        // Trims whitespace, lowercases with the root locale and strips dots at both ends, so
        // "..Corp.Example.." becomes "corp.example".
        val domain = value.trim().lowercase(Locale.ROOT).trim('.')
        // Empty names, names over 253 characters, and any comma or whitespace are rejected, since
        // the name is spliced into a comma-separated rule line.
        if (domain.isEmpty() || domain.length > 253 || domain.any { it == ',' || it.isWhitespace() }) {
            return null
        }
        return domain.takeIf {
            // Each label must be 1 to 63 characters of letters, digits or hyphens, neither
            // starting nor ending with a hyphen. "a..b" fails on the empty label and "-x.net" on
            // the leading hyphen; isLetterOrDigit also accepts non-ASCII letters.
            it.split('.').all { label ->
                label.isNotEmpty() && label.length <= 63 &&
                    label.first() != '-' && label.last() != '-' &&
                    label.all { character -> character.isLetterOrDigit() || character == '-' }
            }
        }
    }

    private fun completeTailscaleStartup() {
        // Setting running and consuming the pending flag happen in one step under the reapply
        // lock; the injection then runs outside that lock.
        val shouldReapply = synchronized(tailscaleReapplyLock) {
            running = true
            tailscaleReapplyPending.also { tailscaleReapplyPending = false }
        }
        if (shouldReapply) {
            tailscaleReapplyCountForTesting += 1
            injectTailscaleRulesIfNeeded()
        }
    }

    internal fun resetTailscaleReapplyForTesting() {
        // Clears the same state as a start, plus the cached routes and domains.
        synchronized(tailscaleReapplyLock) {
            running = false
            tailscaleReapplyPending = false
            tailscaleReapplyCountForTesting = 0
            tailscaleTailnetDomains = emptyList()
            tailscaleAdvertisedSubnetRoutes = emptyList()
        }
    }

    internal fun completeTailscaleStartupForTesting() = completeTailscaleStartup()

    @Synchronized
    fun updateTailscaleExitNode(exitNode: String?): Boolean {
        val configuration = currentConfigurationInternal ?: return false
        val tailscaleSection = configuration.tailscaleSection ?: return false
        // Blank or whitespace-only input clears the exit node.
        val normalized = exitNode?.trim()?.takeIf { it.isNotEmpty() }
        val factory: KLTailscaleAdapterFactory = KLPolicyManager.activeTailscaleFactory() ?: return false
        return runCatching {
            // The factory is updated first. The section is written back only if the same factory
            // instance is still active afterwards; otherwise this returns false.
            factory.updateRouteOptionsWithExitNode(normalized)
            if (KLPolicyManager.activeTailscaleFactory() === factory) {
                // A copied map replaces the section instead of mutating it, so existing holders of
                // the old map keep the old view. A later reload whose profile lacks this exit node
                // sees a changed Tailscale section and rebuilds policies and rules.
                val section = LinkedHashMap(tailscaleSection)
                if (normalized == null) section.remove("exit-node") else section["exit-node"] = normalized
                configuration.tailscaleSection = section
                true
            } else {
                false
            }
        }.getOrElse { error ->
            KLLogWarning { "Tailscale exit-node update failed: $error" }
            false
        }
    }

    @Synchronized
    fun currentTUNRuntimeConfig(): KLTUNRuntimeConfig = KLTUNRuntimeConfig(
        ipv6Enabled = ipv6Enabled,
        tunIpv4Address = tunIpv4Address,
        tunIpv4Netmask = tunIpv4Netmask,
        hijackDNS = hijackDNS,
        alwaysRealIPs = alwaysRealIPs,
        tunExcludedRoutesV4 = tunExcludedRoutesV4,
        tunExcludedRoutesV6 = tunExcludedRoutesV6,
        tunIncludedRoutesV4 = tunIncludedRoutesV4,
        tunIncludedRoutesV6 = tunIncludedRoutesV6,
        skipProxy = skipProxy,
        sniffingEnabled = sniffingEnabled,
        sniffingTimeoutSeconds = sniffingTimeout.toFloat(),
    )

    fun refreshLicenseInactiveItems() {
        // The casts rely on licenseInactiveItems always filling every key with an Int or a
        // Boolean.
        val inactive = licenseInactiveItems()
        val scripts = inactive["scripts"] as Int
        val scriptRules = inactive["scriptRules"] as Int
        val dnsScripts = inactive["dnsScripts"] as Int
        val rewrites = inactive["rewrites"] as Int
        val mapLocals = inactive["mapLocals"] as Int
        val mitm = inactive["mitm"] as Boolean
        val bodyCapture = inactive["bodyCapture"] as Boolean
        val lanProxy = inactive["lanProxy"] as Boolean
        // Logs only when something is inactive, but always posts the full map, including
        // "licensed" and "exitNode", to observers.
        if (scripts != 0 || scriptRules != 0 || dnsScripts != 0 || rewrites != 0 || mapLocals != 0 ||
            mitm || bodyCapture || lanProxy
        ) {
            KLLogNotify {
                "KLRunManager: license-inactive items scripts=$scripts scriptRules=$scriptRules " +
                    "dnsScripts=$dnsScripts rewrites=$rewrites mapLocals=$mapLocals mitm=$mitm " +
                    "bodyCapture=$bodyCapture lanProxy=$lanProxy"
            }
        }
        KLNotificationCenter.post("KLLicenseInactiveItemsDidChangeNotification", inactive)
    }

    @Synchronized
    fun licenseStateDidChange() {
        val configuration = currentConfigurationInternal
        if (running && configuration != null) {
            val override = lanAccessOverride
            val authArray = lanAccessAuth ?: configuration.authArray
            val httpTarget = listenInterface(configuration.httpInterface, configuration.allowWifiAccess, override)
            if (
                KLProxyServerManager.isHTTPProxyServerRunning() &&
                httpTarget != KLProxyServerManager.httpInterface()
            ) {
                KLProxyServerManager.tryStartHTTPProxyServerWithInterface(
                    httpTarget,
                    configuration.httpPort,
                    authArray,
                )
            }
            val socksTarget = listenInterface(configuration.socksInterface, configuration.allowWifiAccess, override)
            if (
                KLProxyServerManager.isSOCKS5ProxyServerRunning() &&
                socksTarget != KLProxyServerManager.socksInterface()
            ) {
                KLProxyServerManager.tryStartSOCKS5ProxyServerWithInterface(
                    socksTarget,
                    configuration.socksPort,
                    authArray,
                )
            }
            syncProxyServerRuntimePorts()
        }
        refreshLicenseInactiveItems()
    }

    /** Counts the configured features that are inactive without a license. */
    fun licenseInactiveItems(): Map<String, Any> {
        // The licensed flag is derived from the object's identity hash, a thread-derived value and
        // the material returned by KLVerifyState; every other result depends on it.
        val seedRotated = System.identityHashCode(this).toLong().rotateLeft(13)
        val seedKey = seedRotated xor 0x9e3779b97f4a7c15uL.toLong()
        val entropy = StringHelper.rotatedThreadId(29)
        val entropyKey = entropy xor 0x243f6a8885a308d3L
        val bindingRotated = 1263291474L.rotateLeft(43)
        val bindingKey = bindingRotated xor 0xc90fdaa4c60de2b6uL.toLong()
        val material = KLVerifyState.material(seedKey, entropyKey, bindingKey)
        var licensed = false
        // Fewer than four material entries leaves licensed false.
        if (material.size >= 4) {
            val first = (seedRotated xor 0xba081331fae974c6uL.toLong()).rotateLeft(7) xor
                0xc90fdaa4c60de2b6uL.toLong() xor material[0]
            val second = material[1] xor
                ((entropy xor 0xed30b02c43aeea65uL.toLong()).rotateLeft(23) xor 0x9e3779b97f4a7c15uL.toLong())
            val third = (bindingRotated xor 0x5738a31db9479ea3L).rotateLeft(41) xor
                0x243f6a8885a308d3L xor material[2]
            val combined = first xor second
            // Licensed also needs the third value to match the expected value and the proof
            // combined with the fourth entry to be non-zero.
            if ((combined xor 0x9e3779b97f4a7c15uL.toLong()) != 0L) {
                val expected = (combined xor 0xba081331fae974c6uL.toLong()).rotateLeft(17) xor
                    0xc90fdaa4c60de2b6uL.toLong()
                val proof = (second xor entropyKey).rotateLeft(19) xor (first xor seedKey).rotateLeft(5) xor
                    (third xor bindingKey).rotateLeft(37)
                licensed = expected == third && (material[3] xor proof) != 0L
            }
        }
        // The configuration is present only while running and unlicensed, so a licensed or stopped
        // engine reports all zeros and false.
        val configuration = if (running && !licensed) currentConfigurationInternal else null
        val scripts = if (configuration != null) KLSJSScriptManager.shared.currentScripts().count { it.enabled } else 0
        val scriptRules = if (configuration != null) KLRuleManager.currentRulesSnapshot().count { it.type == KLRuleType.Script } else 0
        val dnsScripts = if (configuration != null) KLDNSManager.scriptHostCount() else 0
        val rewrites = if (configuration != null && rewriteEnabled) {
            KLURLRewriteManager.rewriteCount() +
                KLHeaderRewriteManager.rewriteCount() +
                KLBodyRewriteManager.rewriteCount()
        } else {
            0
        }
        val mapLocals = if (configuration != null && rewriteEnabled) KLMockManager.mockCount() else 0
        // MITM counts only when it is enabled and has at least one host.
        val mitm = configuration != null && mitmEnabled && KLMITMManager.currentHosts().isNotEmpty()
        val bodyCapture = configuration != null && recordTraffic
        val override = lanAccessOverride
        // Uses the requested interfaces rather than the gated ones, so this reports LAN intent
        // that the licence gate is holding back.
        val lanProxy = configuration != null && (
            !isLoopbackInterface(
                requestedListenInterface(configuration.httpInterface, configuration.allowWifiAccess, override),
            ) || !isLoopbackInterface(
                requestedListenInterface(configuration.socksInterface, configuration.allowWifiAccess, override),
            )
            )
        // "exitNode" is always false here.
        return mapOf(
            "licensed" to licensed,
            "scripts" to scripts,
            "scriptRules" to scriptRules,
            "dnsScripts" to dnsScripts,
            "rewrites" to rewrites,
            "mapLocals" to mapLocals,
            "mitm" to mitm,
            "bodyCapture" to bodyCapture,
            "lanProxy" to lanProxy,
            "exitNode" to false,
        )
    }

    fun runId(): String {
        // The first 8 characters of the active SHA-1, or "unknown" when there is no active context
        // or the SHA-1 is empty.
        val configurationId = getActiveConfigurationSHA1().takeIf { it.isNotEmpty() } ?: return "unknown"
        return configurationId.take(8)
    }

    private fun reinjectRuntimeRules(configuration: KLConfiguration) {
        // Bypass-system adds a plain DIRECT rule for one fixed IPv4 range through add, in addition
        // to the profile rules.
        if (configuration.bypassSystem) {
            KLRuleManager.add(KLRule("IP-CIDR, 17.0.0.0/8, DIRECT, no-resolve"))
        }
        injectTailscaleRulesIfNeeded()
        // Module rules are reapplied last, after the Tailscale rules.
        KLModuleManager.reapplyRules()
    }

    private fun profileFolder(configuration: KLConfiguration): String? {
        // An explicit base path wins over an inherited folder, empty strings count as absent, and
        // the result is null when neither is set.
        configuration.includeBasePath?.takeIf { it.isNotEmpty() }?.let { return it }
        configuration.inheritedProfileFolder?.takeIf { it.isNotEmpty() }?.let { return it }
        return null
    }

    /** Carries the previous profile folder over when the new configuration has no base path. */
    private fun inheritProfileFolder(configuration: KLConfiguration, previous: KLConfiguration) {
        // Only a profile without its own base path inherits; the new configuration object itself
        // is mutated.
        if (!configuration.includeBasePath.isNullOrEmpty()) return
        val folder = profileFolder(previous)
        if (folder != null) {
            configuration.inheritedProfileFolder = folder
        }
    }

    /**
     * Round-trips through the Internal export into a new object, so callers may mutate the result
     * freely. The inherited folder and the DNS port, which the text lacks, are copied alongside it.
     */
    private fun snapshot(configuration: KLConfiguration): KLConfiguration {
        // Runs on every publish and every shadowConfiguration call.
        val copy = KLConfiguration(
            content = configuration.generateConfigurationString(KLConfigurationExportMode.Internal),
            filePath = configuration.includeBasePath,
        )
        copy.inheritedProfileFolder = configuration.inheritedProfileFolder
        copy.dnsPort = configuration.dnsPort
        return copy
    }

    private fun prepareGlobalPath() {
        // Without a global path, nothing is prepared and the databases stay in whatever state they
        // were.
        val path = globalPath ?: return
        path.ensureDirectories()
        KLICONManager.setICONFolderPath(path.iconFolder())
        openDatabase(
            path.geoipCandidatePaths(),
            "GEOIP",
            { KLGEOIP.loaded },
            { KLGEOIP.openDB(it) },
        )
        // At most one IP-ASN path is tried, while GeoIP tries each candidate in order.
        openDatabase(
            listOfNotNull(path.ipasnPath()),
            "IP-ASN",
            { KLASN.reader != null },
            { KLASN.openDB(it) },
        )
    }

    /** Opens the first usable database among the candidate paths and returns its path. */
    internal fun openDatabase(
        databasePaths: List<String>,
        label: String,
        stillOpen: () -> Boolean = { false },
        open: (String) -> Boolean,
    ): String? {
        // Returns the first candidate whose open callback succeeds.
        if (databasePaths.isEmpty()) {
            KLLogWarning { "$label path is not configured" }
            return null
        }
        var sawExistingCandidate = false
        for (path in databasePaths) {
            val file = File(path)
            // Missing files are skipped silently and directories with a warning; neither counts as
            // an existing candidate.
            if (!file.exists()) continue
            if (file.isDirectory) {
                KLLogWarning { "$label database is a directory: $path" }
                continue
            }
            sawExistingCandidate = true
            if (open(path)) return path
        }
        KLLogWarning {
            // For example ["/a/geo.mmdb" (missing), "/b/geo.mmdb" (present, open fails)] with
            // stillOpen false warns "candidate open failed" and returns null; with stillOpen true
            // it reports an invalid format instead.
            val reason = when {
                sawExistingCandidate && stillOpen() -> "candidate format is invalid"
                sawExistingCandidate -> "candidate open failed"
                else -> "no local candidate exists"
            }
            "$label database unavailable: $reason (${databasePaths.joinToString()})"
        }
        return null
    }

    private fun loadModules(configuration: KLConfiguration) {
        for (module in configuration.modules) {
            val url = KLConfiguration.moduleURL(module)
            // A module whose URL cannot be built is logged and skipped; the others still load in
            // configured order.
            if (url == null) {
                KLLogWarning { "Module URL is invalid: $module" }
                continue
            }
            KLModuleManager.loadModuleFromURL(url)
        }
    }

    private fun loadScriptsAndModules(configuration: KLConfiguration) {
        KLSJSScriptManager.shared.reloadWithScripts(configuration.scripts)
        loadModules(configuration)
        // Scheduling after loadModules lets cron pick up the scripts as they stand after modules
        // loaded.
        KLSJSCronScheduler.shared.scheduleScripts(KLSJSScriptManager.shared.currentScripts())
        KLSJSEventManager.shared.startObserving()
        KLSJSScriptManager.shared.startRemoteUpdateCheck()
    }

    private fun defaultDNSPort(): Int {
        // An os.name containing "mac" selects 1277; every other OS uses 53.
        val os = System.getProperty("os.name").lowercase(Locale.ROOT)
        return when {
            os.contains("mac") -> 1277
            else -> 53
        }
    }

    /** Resolves the listen interface; a non-loopback interface needs a valid license, else loopback is used. */
    private fun listenInterface(
        configured: String,
        allowWifiAccess: Boolean,
        enabledOverride: Boolean? = null,
    ): String {
        // A loopback request returns immediately without the licence check.
        val selected = requestedListenInterface(configured, allowWifiAccess, enabledOverride)
        if (isLoopbackInterface(selected)) return selected
        val seedRotated = System.identityHashCode(this).toLong().rotateLeft(13)
        val seedKey = seedRotated xor 0x9e3779b97f4a7c15uL.toLong()
        val entropy = StringHelper.rotatedThreadId(29)
        val entropyKey = entropy xor 0x243f6a8885a308d3L
        val bindingRotated = 1263291465L.rotateLeft(43)
        val bindingKey = bindingRotated xor 0xc90fdaa4c60de2b6uL.toLong()
        val material = KLVerifyState.material(seedKey, entropyKey, bindingKey)
        // Same derivation as in licenseInactiveItems; the selected interface survives only when
        // every check passes.
        if (material.size >= 4) {
            val first = (seedRotated xor 0xba081331fae974c6uL.toLong()).rotateLeft(7) xor
                0xc90fdaa4c60de2b6uL.toLong() xor material[0]
            val second = material[1] xor
                ((entropy xor 0xed30b02c43aeea65uL.toLong()).rotateLeft(23) xor 0x9e3779b97f4a7c15uL.toLong())
            val third = material[2] xor
                ((bindingRotated xor 0x5738a31db9479ea3L).rotateLeft(41) xor 0x243f6a8885a308d3L)
            val combined = first xor second
            if ((combined xor 0x9e3779b97f4a7c15uL.toLong()) != 0L) {
                val expected = (combined xor 0xba081331fae974c6uL.toLong()).rotateLeft(17) xor
                    0xc90fdaa4c60de2b6uL.toLong()
                val proof = (first xor seedKey).rotateLeft(5) xor (second xor entropyKey).rotateLeft(19) xor
                    (third xor bindingKey).rotateLeft(37)
                if (expected == third && (proof xor material[3]) != 0L) {
                    return selected
                }
            }
        }
        return "127.0.0.1"
    }

    internal fun listenInterfaceForTesting(interfaceName: String, allowWifiAccess: Boolean): String =
        listenInterface(interfaceName, allowWifiAccess)

    private fun requestedListenInterface(
        configured: String,
        allowWifiAccess: Boolean,
        enabledOverride: Boolean? = null,
    ): String = when (enabledOverride) {
        true -> "0.0.0.0"
        false -> "127.0.0.1"
        null -> if (allowWifiAccess) "0.0.0.0" else configured
    }

    fun requestManagedConfigurationUpdate(): Boolean {
        // Reads the configuration under the lock; the download then runs on a daemon thread.
        val current = synchronized(this) { currentConfigurationInternal }
        if (running && current != null) {
            if (!current.configUrl.isNullOrEmpty()) {
                Thread(
                    { checkAndUpdateConfig(current) },
                    "KL.ConfigUpdate.Request",
                ).apply {
                    isDaemon = true
                    start()
                }
                // True means the update thread started, not that the profile changed or the update
                // succeeded.
                return true
            }
            KLLogWarning { "Cannot start config update: no config URL is configured" }
            return false
        }
        KLLogWarning { "Cannot start config update: engine is not running" }
        return false
    }

    /** Password part of the controller URL's user info. */
    private fun controllerPassword(endpoint: URL): String? =
        endpoint.userInfo?.takeIf { it.isNotBlank() }?.let { it.substringAfter(":", it) }?.takeIf { it.isNotBlank() }

    // ============================================================
    // MARK: - Private Helpers
    // ============================================================

    private fun startCommunicationIfNeeded(config: KLConfiguration, startRemote: Boolean = true) {
        val remoteValue = config.externalAccess
        // The password is the user-info part after the first colon, or the whole user info when
        // there is no colon. So "user:pw" gives "pw", "token" gives "token", and "user:" gives
        // null.
        val remotePassword = remoteValue?.let { controllerPassword(it) }
        if (remoteValue != null) {
            val host = remoteValue.host.takeIf { it.isNotBlank() } ?: "127.0.0.1"
            val port = if (remoteValue.port > 0) remoteValue.port else 8222
            try {
                // A reload passes startRemote as whether controller settings changed, so an
                // unchanged profile restarts the remote listener only when it is not already
                // enabled.
                if (startRemote || !KLComServerManager.remoteEnabled) {
                    KLComServerManager.startWithAddress(host, port, remotePassword)
                }
                if (KLComServerManager.remoteEnabled) {
                    externalAccessEnabled = true
                    // The advertised address uses the port the communication server reports, which
                    // may differ from the requested one.
                    externalAccessAddress = "$host:${KLComServerManager.remotePort}"
                } else {
                    externalAccessEnabled = false
                    externalAccessAddress = ""
                }
            } catch (error: Exception) {
                externalAccessEnabled = false
                externalAccessAddress = ""
                KLLogWarning { "external-access listener failed for $host:$port: $error" }
            }
        }
        // The local socket starts whenever enabled, regardless of startRemote; a null path falls
        // back to the communication path, and a fixed literal token is passed.
        if (config.controllerLocalSocket) {
            // An unset path falls back to the default communication path.
            KLComServerManager.startLocalWithSocketPath(
                config.controllerLocalSocketPath ?: globalPath?.communicationPath(),
                "ee942d79815e756fa333d8701c7ea10f",
            )
        }
        // USB starts only when startRemote is set. It uses the external-access password, or the
        // same fixed literal token when there is none.
        if (config.controllerUSB && startRemote) {
            try {
                KLComServerManager.startUSBWithPort(
                    config.controllerUSBPort,
                    remotePassword ?: "ee942d79815e756fa333d8701c7ea10f",
                )
            } catch (error: Exception) {
                KLLogWarning {
                    "external-controller-usb listener failed for ${config.controllerAPI} port ${config.controllerUSBPort}: $error"
                }
            }
        }
    }

    private fun startControllerIfNeeded(config: KLConfiguration) {
        // Nothing starts unless an external-http-controller is declared or the controller API is
        // "http" or "both", compared without case.
        if (
            config.externalHTTPController == null &&
            !config.controllerAPI.equals("http", ignoreCase = true) &&
            !config.controllerAPI.equals("both", ignoreCase = true)
        ) return
        // A declared controller supplies its own endpoint and secret. Otherwise the
        // external-access URL is used and its password becomes the secret.
        val endpoint = config.externalHTTPController ?: config.externalAccess ?: return
        val declaredController = config.externalHTTPController != null
        val secret = if (declaredController) {
            config.externalHTTPSecret?.takeIf { it.isNotBlank() }
        } else {
            controllerPassword(endpoint)
        }
        // A declared controller whose port is not positive, and which is declared in the source
        // profile, is disabled rather than given the default port.
        if (
            declaredController &&
            endpoint.port <= 0 &&
            config.externalHTTPControllerDeclaredInSource
        ) {
            externalAccessEnabled = false
            externalAccessAddress = ""
            // An explicitly declared port 0 disables the controller.
            KLLogWarning { "external-port set to 0,external-controller disabled." }
            return
        }
        val selectedInterface = endpoint.host.ifBlank { "127.0.0.1" }
            .let { if (it == "*") "0.0.0.0" else it }
        val loopbackHost = isLoopbackHost(selectedInterface)
        // A declared external-http-controller on a non-loopback host requires a real secret.
        val hasStrongAuth = secret != null && !KLControllerServer.isAnonymousSecret(secret)
        if (declaredController && !loopbackHost && !hasStrongAuth) {
            externalAccessEnabled = false
            externalAccessAddress = ""
            KLLogWarning {
                "external-http-controller refused on interface $selectedInterface " +
                    "without secret; controller not started."
            }
            return
        }
        if (!declaredController && !config.allowWifiAccess && !loopbackHost) {
            // The legacy controller falls back to loopback unless Wi-Fi access is allowed.
            KLLogWarning {
                "external-controller-access refused on interface $selectedInterface " +
                    "without allowWifiAccess; falling back to 127.0.0.1."
            }
        }
        val bindHost = selectedInterface.takeIf { declaredController || config.allowWifiAccess || loopbackHost } ?: "127.0.0.1"

        // A URL without a port (-1) or with port 0 gets 6170.
        val port = if (endpoint.port > 0) endpoint.port else 6170
        try {
            KLControllerServer.start(
                bindHost,
                port,
                secret,
                config.externalHTTPUI,
                config.externalHTTPCORS,
            )
            externalAccessEnabled = true
            // On success the advertised address is whatever the controller server reports.
            externalAccessAddress = KLControllerServer.address
        } catch (error: Exception) {
            externalAccessEnabled = false
            externalAccessAddress = ""
            val key = if (declaredController) "external-http-controller" else "external-controller-access"
            KLLogWarning { "$key listener failed for $bindHost:$port: $error" }
            return
        }
    }

    private fun isLoopbackInterface(interfaceAddress: String): Boolean =
        when (interfaceAddress.trim().lowercase(Locale.ROOT)) {
            "127.0.0.1", "localhost", "::1" -> true
            else -> interfaceAddress.trim().lowercase(Locale.ROOT).startsWith("127.")
        }

    private fun isLoopbackHost(host: String): Boolean = when (host) {
        "localhost", "127.0.0.1", "::1" -> true
        else -> runCatching { InetAddress.getByName(host).isLoopbackAddress }.getOrDefault(false)
    }

    /**
     * Match a Tailscale notification to the active policy's control server so another
     * profile's advertisement is ignored. A missing or empty identity is accepted.
     */
    private fun isNotificationForActiveTailscale(userInfo: Map<String, Any?>): Boolean {
        // A non-string or absent identity is accepted, as is an empty one on either side;
        // otherwise canonical identities must match.
        val advertised = userInfo["controlServer"] as? String ?: return true
        val active = KLPolicyManager.activeTailscaleControlServer()
        if (advertised.isEmpty() || active.isEmpty()) return true
        return KLTailscaleKey.canonicalControlServerIdentity(advertised) ==
            KLTailscaleKey.canonicalControlServerIdentity(active)
    }

    private fun syncProxyServerRuntimePorts() {
        // Copies the ports the proxy manager reports after a (re)start.
        httpPort = KLProxyServerManager.httpPort()
        socksPort = KLProxyServerManager.socksPort()
    }

    /**
     * Used only by stop as the tunnel drain bound.
     */
    private fun tunnelDrainTimeoutMillis(): Long = if (isAndroidRuntime()) 2_000L else 3_000L

    private fun isAndroidRuntime(): Boolean {
        // Detected from the java.vendor and java.vm.name system properties; a missing property
        // counts as an empty string.
        val vendor = System.getProperty("java.vendor")?.lowercase(Locale.ROOT).orEmpty()
        val vm = System.getProperty("java.vm.name")?.lowercase(Locale.ROOT).orEmpty()
        return "android" in vendor || "android" in vm || "dalvik" in vm
    }

    private fun resetRuntimeConfiguration() {
        // Defaults matching the field initialisers. pingSupport, rewriteEnabled, globalPath and
        // serviceStartTime are left alone.
        ipv6Enabled = false
        networkFrameworkEnabled = false
        optimisticDNS = true
        httpInterface = "127.0.0.1"
        httpPort = 8118
        socksInterface = "127.0.0.1"
        socksPort = 8119
        skipProxy = emptyList()
        hijackDNS = emptyList()
        alwaysRealIPs = emptyList()
        tunExcludedRoutesV4 = emptyList()
        tunExcludedRoutesV6 = emptyList()
        tunIncludedRoutesV4 = emptyList()
        tunIncludedRoutesV6 = emptyList()
        tunIpv4Address = "198.18.0.4"
        tunIpv4Netmask = "255.254.0.0"
        sniffingEnabled = false
        icmpAutoReply = true
        sniffingTimeout = 0.1
        excludeSimpleHostnames = false
        allowWifiAccess = false
        recordTraffic = false
        showErrorPageForReject = false
        showSpeedOnMenubar = false
        externalAccessEnabled = false
        externalAccessAddress = ""
        interruptExistConnections = false
    }

    private fun applyRuntimeConfiguration(configuration: KLConfiguration) {
        ipv6Enabled = configuration.IPv6Enabled
        networkFrameworkEnabled = configuration.networkFrameworkEnabled
        optimisticDNS = configuration.optimisticDNS
        httpInterface = configuration.httpInterface
        httpPort = configuration.httpPort
        socksInterface = configuration.socksInterface
        socksPort = configuration.socksPort
        hijackDNS = configuration.hijackDNS
        alwaysRealIPs = configuration.alwaysRealIPs
        excludeSimpleHostnames = configuration.excludeSimpleHostnames
        allowWifiAccess = configuration.allowWifiAccess
        recordTraffic = configuration.recordTraffic
        showErrorPageForReject = configuration.showErrorPageForReject
        showSpeedOnMenubar = configuration.showSpeedOnMenubar
        // Copied here, but a reload decides on interruption from the new configuration directly.
        interruptExistConnections = configuration.interruptExistConnections

        skipProxy = buildSkipProxy(configuration)
        // Skip-proxy entries join the TUN exclusions, so IP ranges that skip the proxy also bypass
        // the TUN; hostnames are filtered out.
        tunExcludedRoutesV4 = splitRoutesByIPVersion(
            configuration.tunExcludedRoutes + configuration.bypassTUN + configuration.skipProxy,
            4,
        )
        tunExcludedRoutesV6 = splitRoutesByIPVersion(
            configuration.tunExcludedRoutes + configuration.bypassTUN + configuration.skipProxy,
            6,
        )
        tunIncludedRoutesV4 = splitRoutesByIPVersion(configuration.tunIncludedRoutes, 4)
        tunIncludedRoutesV6 = splitRoutesByIPVersion(configuration.tunIncludedRoutes, 6)
        tunIpv4Address = configuration.tunIpv4Address
        tunIpv4Netmask = configuration.tunIpv4Netmask
        sniffingEnabled = configuration.sniffingEnabled
        icmpAutoReply = configuration.icmpAutoReply
        sniffingTimeout = configuration.sniffingTimeout
        // Set from whether an access entry exists. The start helpers later overwrite it with the
        // real listener outcome, but a reload that does not rerun them keeps this value.
        externalAccessEnabled = configuration.externalAccess != null ||
            configuration.externalHTTPController != null
    }

    private fun buildSkipProxy(configuration: KLConfiguration): List<String> {
        val hosts = configuration.skipProxy.toMutableList()
        if (configuration.bypassSystem) {
            // The fixed system host list is appended only with bypass-system on.
            hosts.addAll(systemBypassHosts)
        }
        // distinct keeps the first occurrence, so configured entries keep their position.
        return hosts.distinct()
    }

    @Synchronized
    private fun reloadAccepting(configuration: KLConfiguration): Boolean {
        val accepted = reloadAcceptingCandidate(configuration)
        // The licence counts are refreshed only after an accepted reload.
        if (accepted) refreshLicenseInactiveItems()
        return accepted
    }

    @Synchronized
    private fun reloadAcceptingCandidate(configuration: KLConfiguration): Boolean {
        val oldConfig = currentConfigurationInternal
        // With no current profile, a reload becomes a full start and is always accepted.
        if (oldConfig == null) {
            startWithConfiguration(configuration)
            return true
        }
        // The generation here serves validation only; the real publish below takes the next
        // counter value itself.
        val candidate = KLEngineContextBuilder.prepareCandidate(
            configuration,
            getActiveGeneration() + 1L,
            "reload",
        )
        // An invalid candidate is recorded with engine health, its problems are logged, and it
        // changes nothing.
        if (!candidate.isValid) {
            KLEngineHealth.recordRejection(KLResourceKind.EngineContext, KLResourceRejectReason.InvalidInput)
            KLLogWarning { "Configuration is invalid: ${candidate.problems.size} problem(s)" }
            candidate.problems.forEach { problem -> KLLogWarning { problem } }
            return false
        }

        // Inheriting before the comparisons below keeps an unchanged folder from looking like a
        // rule change.
        inheritProfileFolder(configuration, oldConfig)
        // Captured before applyRuntimeConfiguration overwrites recordTraffic, so a runtime toggle
        // survives a reload that leaves the profile's setting alone. For example profile false to
        // false with capture toggled on keeps capture on.
        val captureConfigEnabled = KLDumpManager.enabled
        // Changed modules are cleared now and fully reloaded near the end; that is why each
        // per-section reapply below is skipped when modules changed.
        val modulesChanged = !listEquals(oldConfig.modules, configuration.modules)
        if (modulesChanged) {
            KLModuleManager.cleanAll()
        }

        applyRuntimeConfiguration(configuration)
        if (oldConfig.recordTraffic == configuration.recordTraffic) {
            recordTraffic = captureConfigEnabled
        }
        KLRecordManager.setRecordTrafficEnabled(recordTraffic)

        val oldDns = effectiveDNSServers(oldConfig)
        val newDns = effectiveDNSServers(configuration)
        // Any of these differences expires cached records afterwards. SVCB, system-hosts and
        // follow-outbound changes are applied without expiring the cache.
        val dnsChanged = oldDns != newDns ||
            oldConfig.dohServices != configuration.dohServices ||
            oldConfig.dotServices != configuration.dotServices ||
            oldConfig.doh3Services != configuration.doh3Services ||
            oldConfig.doqServers != configuration.doqServers ||
            oldConfig.directDNSServers != configuration.directDNSServers ||
            oldConfig.fallbackDNSServers != configuration.fallbackDNSServers ||
            oldConfig.proxyDNSServers != configuration.proxyDNSServers ||
            oldConfig.alwaysRealIPs != configuration.alwaysRealIPs ||
            oldConfig.IPv6Enabled != configuration.IPv6Enabled
        // Each resolver setting is pushed only when its own part changed, so unchanged resolvers
        // keep their state.
        if (oldDns != newDns) {
            if (configuresNoResolver(configuration)) {
                KLLogWarning { "No DNS servers or encrypted DNS resolvers configured; system DNS will be used" }
            }
            KLDNSManager.setDNSServers(newDns)
        }
        if (oldConfig.dohServices != configuration.dohServices) {
            KLDNSManager.setDoHServices(configuration.dohServices)
        }
        if (oldConfig.dotServices != configuration.dotServices) {
            KLDNSManager.setDoTServices(configuration.dotServices)
        }
        if (oldConfig.doh3Services != configuration.doh3Services) {
            KLDNSManager.setDoH3Services(configuration.doh3Services)
        }
        if (oldConfig.doqServers != configuration.doqServers) {
            KLDNSManager.setDoQServices(configuration.doqServers)
        }
        if (oldConfig.directDNSServers != configuration.directDNSServers) {
            KLDNSManager.directDNSServers = configuration.directDNSServers
        }
        if (oldConfig.fallbackDNSServers != configuration.fallbackDNSServers) {
            KLDNSManager.fallbackDNSServers = configuration.fallbackDNSServers
        }
        if (oldConfig.proxyDNSServers != configuration.proxyDNSServers) {
            KLDNSManager.proxyDNSServers = configuration.proxyDNSServers
        }
        if (oldConfig.allowDNSSVCB != configuration.allowDNSSVCB) {
            KLDNSManager.allowDNSSVCB = configuration.allowDNSSVCB
        }
        if (oldConfig.encryptedDNSFollowOutboundMode != configuration.encryptedDNSFollowOutboundMode) {
            KLDNSManager.encryptedDNSFollowOutboundMode = configuration.encryptedDNSFollowOutboundMode
        }
        if (oldConfig.readSystemHosts != configuration.readSystemHosts) {
            KLDNSManager.readSystemHosts = configuration.readSystemHosts
        }
        if (oldConfig.alwaysRealIPs != configuration.alwaysRealIPs) {
            KLFakeDNSManager.alwaysRealIPs = configuration.alwaysRealIPs
        }
        if (oldConfig.IPv6Enabled != configuration.IPv6Enabled) {
            KLDNSManager.isIPv6Enable = configuration.IPv6Enabled
        }
        if (dnsChanged) {
            KLDNSManager.expireRecords()
        }
        if (!modulesChanged) {
            // Module general settings are reapplied on top of the new runtime fields when the
            // modules themselves did not change.
            KLModuleManager.reapplyGeneral()
        }

        if (!listEquals(oldConfig.hosts, configuration.hosts)) {
            KLDNSManager.replaceHosts(configuration.hosts)
            if (!modulesChanged) {
                KLModuleManager.reapplyHosts()
            }
        }

        // A Tailscale section change counts both as a topology change and as a rule change, since
        // injected rules depend on it.
        val tailscaleSectionUnchanged = oldConfig.tailscaleSection == configuration.tailscaleSection
        val policySectionsUnchanged = tailscaleSectionUnchanged &&
            oldConfig.globalUnderlyingProxy.trim() == configuration.globalUnderlyingProxy.trim()
        val wireGuardChanged = oldConfig.wireGuardSections != configuration.wireGuardSections ||
            oldConfig.wireGuardSectionKinds != configuration.wireGuardSectionKinds ||
            oldConfig.globalClientFingerprint != configuration.globalClientFingerprint ||
            oldConfig.proxyTestURL != configuration.proxyTestURL ||
            oldConfig.testTimeout != configuration.testTimeout
        val topologyChanged = !listEquals(oldConfig.policies, configuration.policies) ||
            !listEquals(oldConfig.policyGroups, configuration.policyGroups) ||
            !listEquals(oldConfig.proxyProviders, configuration.proxyProviders) ||
            !policySectionsUnchanged || wireGuardChanged
        // A topology change retires muxes and idle carriers built on old adapters before policies
        // reload.
        if (topologyChanged) {
            KLXHTTPMuxManager.retireAll()
            KLMonoH1Carrier.closeIdleConnections()
            KLPolicyManager.globalUnderlyingProxy =
                configuration.globalUnderlyingProxy.ifBlank { null }
            KLPolicyManager.reloadWithPolicies(
                configuration.policies,
                configuration.policyGroups,
                configuration.proxyProviders,
                configuration.tailscaleSection,
            )
        }
        // These three flags are always reapplied because they are cheap.
        KLPolicyManager.blockQUIC = configuration.blockQUIC
        KLPolicyManager.udpUnsupportedPolicyFallsBackToDirect =
            configuration.udpPolicyNotSupportedBehaviour == "DIRECT"
        KLDNSManager.encryptedDNSSkipCertVerification = configuration.encryptedDNSSkipCertVerification

        val sameProfileFolder = profileFolder(oldConfig) == profileFolder(configuration)
        // Rules reload on rule or provider changes, a bypass-system flip, a profile folder change
        // or a Tailscale section change.
        val rulesChanged = !listEquals(oldConfig.rules, configuration.rules) ||
            !listEquals(oldConfig.ruleProviders, configuration.ruleProviders) ||
            oldConfig.bypassSystem != configuration.bypassSystem ||
            !sameProfileFolder || !tailscaleSectionUnchanged
        if (rulesChanged) {
            KLRuleManager.localFileBaseFolder = profileFolder(configuration)
            KLRuleManager.reloadWithRules(
                configuration.rules,
                configuration.ruleProviders,
            )
            reinjectRuntimeRules(configuration)
            warnIfGeoIPRulesCannotMatch()
        } else if (topologyChanged) {
            // Rules keep references to the replaced adapters; repoint them at the new ones.
            KLRuleManager.repointDirectionFactories()
        }
        // Returns the names of rule groups replaced at runtime; the listed groups are rebuilt
        // below even when the profile's lists are equal.
        val replacedRuntimeGroups = KLRuntimeRuleOverrides.take()

        if (!listEquals(oldConfig.URLRewrites, configuration.URLRewrites) || "url-rewrite" in replacedRuntimeGroups) {
            KLURLRewriteManager.cleanAll()
            for (rule in configuration.URLRewrites) {
                KLURLRewriteManager.addURLRewrite(rule)
            }
            if (!modulesChanged) {
                KLModuleManager.reapplyURLRewrites()
            }
        }
        if (!listEquals(oldConfig.headerRewrites, configuration.headerRewrites) || "header-rewrite" in replacedRuntimeGroups) {
            KLHeaderRewriteManager.cleanAll()
            for (rule in configuration.headerRewrites) {
                KLHeaderRewriteManager.addHeaderRewrite(rule)
            }
            if (!modulesChanged) {
                KLModuleManager.reapplyHeaderRewrites()
            }
        }
        if (!listEquals(oldConfig.bodyRewrites, configuration.bodyRewrites) || "body-rewrite" in replacedRuntimeGroups) {
            KLBodyRewriteManager.cleanAll()
            for (rule in configuration.bodyRewrites) {
                KLBodyRewriteManager.addBodyRewrite(rule)
            }
            if (!modulesChanged) {
                KLModuleManager.reapplyBodyRewrites()
            }
        }
        if (!listEquals(oldConfig.mocks, configuration.mocks) || "mock" in replacedRuntimeGroups) {
            KLMockManager.cleanAll()
            for (rule in configuration.mocks) {
                KLMockManager.addMock(rule)
            }
            if (!modulesChanged) {
                KLModuleManager.reapplyMocks()
            }
        }
        if (!listEquals(oldConfig.suspends, configuration.suspends)) {
            KLSystemNetworkManager.cleanAll()
            for (rule in configuration.suspends) {
                KLSystemNetworkManager.addSSIDSuspend(rule)
            }
            KLSystemNetworkManager.refreshNetworkState()
        }

        // Cron jobs are cancelled before scripts reload so none fires against a removed script.
        val scriptsChanged = !listEquals(oldConfig.scripts, configuration.scripts)
        if (scriptsChanged) {
            KLSJSCronScheduler.shared.cancelAll()
            KLSJSScriptManager.shared.reloadWithScripts(configuration.scripts)
            if (!modulesChanged) {
                KLModuleManager.reapplyScripts()
            }
        }
        // Any change in these MITM settings, or a runtime replacement of the mitm group, restarts
        // MITM with the new profile.
        if (
            oldConfig.mitm_Enabled != configuration.mitm_Enabled ||
            oldConfig.mitm_P12 != configuration.mitm_P12 ||
            oldConfig.mitm_Pass != configuration.mitm_Pass ||
            oldConfig.mitm_Hosts != configuration.mitm_Hosts ||
            oldConfig.mitm_SkipCertVerify != configuration.mitm_SkipCertVerify ||
            oldConfig.mitm_H2Enabled != configuration.mitm_H2Enabled ||
            oldConfig.mitm_AutoQUICBlock != configuration.mitm_AutoQUICBlock ||
            oldConfig.mitm_HostnameDisabled != configuration.mitm_HostnameDisabled ||
            "mitm" in replacedRuntimeGroups
        ) {
            KLMITMManager.stop()
            KLMITMManager.start(configuration)
            if (!modulesChanged) {
                KLModuleManager.reapplyMitmHosts()
            }
        }
        if (modulesChanged) {
            loadModules(configuration)
        }
        // Scheduling, event observing and remote update checks restart after modules load so
        // module scripts are included.
        if (scriptsChanged || modulesChanged) {
            KLSJSCronScheduler.shared.cancelAll()
            KLSJSCronScheduler.shared.scheduleScripts(KLSJSScriptManager.shared.currentScripts())
            KLSJSEventManager.shared.startObserving()
            KLSJSScriptManager.shared.startRemoteUpdateCheck()
        }
        KLLogManager.setLogLevel(configuration.logLevel)
        KLLogManager.setLogSection(configuration.logSection)

        // A capture restart uses the runtime recordTraffic value computed above, not the profile
        // value.
        val captureConfigChanged = oldConfig.recordTraffic != configuration.recordTraffic ||
            oldConfig.hideAppleRequest != configuration.hideAppleRequest ||
            oldConfig.hideCrashlyticsRequest != configuration.hideCrashlyticsRequest ||
            oldConfig.keywordFilter != configuration.keywordFilter ||
            oldConfig.keywords != configuration.keywords ||
            oldConfig.keywordFilterType != configuration.keywordFilterType
        if (captureConfigChanged) {
            KLDumpManager.start(
                globalPath?.dumpDataFolder(),
                recordTraffic,
                configuration.hideAppleRequest,
                configuration.hideCrashlyticsRequest,
                configuration.keywordFilter,
                configuration.keywords,
                configuration.keywordFilterType == "blacklist",
            )
        }

        val authUnchanged = oldConfig.authArray == configuration.authArray
        // A reload drops any session override; having had one counts as a Wi-Fi change so the
        // listeners rebind to the configured interfaces.
        val hadLanOverride = lanAccessOverride != null
        lanAccessOverride = null
        lanAccessAuth = null
        val wifiChanged = oldConfig.allowWifiAccess != configuration.allowWifiAccess || hadLanOverride
        // The HTTP listener restarts only when its interface, port, credentials or LAN state
        // changed.
        if (oldConfig.httpInterface != configuration.httpInterface ||
            oldConfig.httpPort != configuration.httpPort ||
            !authUnchanged || wifiChanged
        ) {
            KLProxyServerManager.tryStartHTTPProxyServerWithInterface(
                listenInterface(configuration.httpInterface, configuration.allowWifiAccess),
                configuration.httpPort,
                configuration.authArray,
            )
        }
        if (oldConfig.socksInterface != configuration.socksInterface ||
            oldConfig.socksPort != configuration.socksPort ||
            !authUnchanged || wifiChanged
        ) {
            KLProxyServerManager.tryStartSOCKS5ProxyServerWithInterface(
                listenInterface(configuration.socksInterface, configuration.allowWifiAccess),
                configuration.socksPort,
                configuration.authArray,
            )
        }

        // Restart the DNS server when its interface or port changed.
        val newDnsPort = configuration.dnsPort.takeIf { it > 0 } ?: defaultDNSPort()
        // The DNS server shares the HTTP interface, so it restarts on an HTTP interface or LAN
        // change, or when the resolved port differs from the last one started.
        if (
            oldConfig.httpInterface != configuration.httpInterface ||
            wifiChanged ||
            KLDNSManager.lastStartedDNSPort != newDnsPort
        ) {
            KLDNSManager.stopDNSServer()
            KLDNSManager.startServerWithDNSPort(
                newDnsPort,
                listenInterface(configuration.httpInterface, configuration.allowWifiAccess),
            )
        }

        syncProxyServerRuntimePorts()
        // Any controller-related change restarts the communication server. Only HTTP-controller
        // fields restart the controller, and a controller found not running is always retried.
        val controllerChanged = oldConfig.externalAccess != configuration.externalAccess ||
            oldConfig.externalHTTPController != configuration.externalHTTPController ||
            oldConfig.externalHTTPSecret != configuration.externalHTTPSecret ||
            oldConfig.externalHTTPUI != configuration.externalHTTPUI ||
            oldConfig.externalHTTPCORS != configuration.externalHTTPCORS ||
            oldConfig.controllerAPI != configuration.controllerAPI ||
            oldConfig.controllerLocalSocket != configuration.controllerLocalSocket ||
            oldConfig.controllerLocalSocketPath != configuration.controllerLocalSocketPath ||
            oldConfig.controllerUSB != configuration.controllerUSB ||
            oldConfig.controllerUSBPort != configuration.controllerUSBPort
        val externalControllerChanged = oldConfig.externalHTTPController != configuration.externalHTTPController ||
            oldConfig.externalHTTPSecret != configuration.externalHTTPSecret ||
            oldConfig.externalHTTPUI != configuration.externalHTTPUI ||
            oldConfig.externalHTTPCORS != configuration.externalHTTPCORS
        if (controllerChanged || externalControllerChanged || !KLControllerServer.running) {
            if (externalControllerChanged) {
                KLControllerServer.stop()
            }
            if (controllerChanged) {
                KLComServerManager.stop()
            }
            startControllerIfNeeded(configuration)
            startCommunicationIfNeeded(configuration, controllerChanged)
        }
        if (oldConfig.externalMCPServer != configuration.externalMCPServer ||
            oldConfig.externalHTTPSecret != configuration.externalHTTPSecret
        ) {
            KLMCPServer.reloadWithConfiguration(configuration)
        }
        // The new profile becomes current only here, so methods reading
        // currentConfigurationInternal during the steps above still saw the old one.
        publishContextForConfiguration(configuration, "reload")

        // Existing tunnels are closed only when the new profile asks for it and something
        // affecting routing changed.
        if (configuration.interruptExistConnections) {
            val hostsChanged = !listEquals(oldConfig.hosts, configuration.hosts)
            if (dnsChanged || topologyChanged || rulesChanged || hostsChanged) {
                KLLogVerbose { "Interrupting existing connections after reload" }
                KLTunnelManager.closeAll()
                KLUDPTunnelManager.closeAll()
            }
        }

        // Both flags are true when the URL is absent. The timer stops when the old profile had a
        // URL and the new one lacks it or the interval changed, and starts when a URL appears or
        // the interval changes with a URL on both sides. A changed URL alone keeps the timer,
        // which reads the current profile on every tick.
        val oldRemote = oldConfig.configUrl.isNullOrEmpty()
        val newRemote = configuration.configUrl.isNullOrEmpty()
        val intervalChanged = oldConfig.configInterval != configuration.configInterval
        if (!oldRemote && (newRemote || intervalChanged)) {
            stopConfigAutoUpdate()
        }
        if ((oldRemote && !newRemote) || (!oldRemote && !newRemote && intervalChanged)) {
            startConfigAutoUpdate(configuration)
        }

        KLLogNotify { "Configuration changed" }
        // Accumulators are reset and the profile-reloaded event fires only after an accepted
        // reload.
        KLReportManager.resetAllAccumulators()
        KLSJSEventManager.shared.fireEventNamed("profile-reloaded")
        return true
    }

    private fun configuresNoResolver(configuration: KLConfiguration): Boolean =
        configuration.dnsServers.isEmpty() &&
            configuration.dohServices.isEmpty() &&
            configuration.dotServices.isEmpty() &&
            configuration.doh3Services.isEmpty() &&
            configuration.doqServers.isEmpty()

    private fun effectiveDNSServers(configuration: KLConfiguration): List<String> =
        if (configuresNoResolver(configuration)) listOf("system") else configuration.dnsServers

    private fun warnIfGeoIPRulesCannotMatch() {
        // Warns only when no GeoIP database is open and some rule inspects GeoIP.
        if (KLGEOIP.loaded || !KLRuleManager.rulesInspectGeoIP()) return
        val candidates = globalPath?.geoipCandidatePaths()?.joinToString(" or ")
            ?: "no content folder is configured"
        KLLogWarning {
            "GEOIP/GEOIP6 rules are configured but no GeoIP database is open. " +
                "Expected $candidates."
        }
    }

    private fun listEquals(lhs: List<*>, rhs: List<*>): Boolean {
        // Identical lists short-circuit, different sizes fail, and otherwise entries are compared
        // pairwise in order.
        if (lhs === rhs) return true
        if (lhs.size != rhs.size) return false
        for (index in lhs.indices) {
            if (!sameEntry(lhs[index], rhs[index])) return false
        }
        return true
    }

    private fun sameEntry(lhs: Any?, rhs: Any?): Boolean {
        // Equal values match first. Otherwise both must share a class: providers compare by text
        // and their policy lists, lines and body rewrites by text alone, and every other unequal
        // type counts as different.
        if (lhs == rhs) return true
        if (lhs == null || rhs == null || lhs.javaClass != rhs.javaClass) return false
        return when (lhs) {
            is KLProxyProvider -> lhs.toString() == rhs.toString() &&
                listEquals(lhs.policies, (rhs as KLProxyProvider).policies)
            is KLLine -> lhs.toString() == rhs.toString()
            is KLBodyRewrite -> lhs.toString() == rhs.toString()
            else -> false
        }
    }

    private fun splitRoutesByIPVersion(routes: List<String>, version: Int): List<String> {
        // The text before "/", or the whole entry when there is none, must be a literal of the
        // requested version; any version other than 4 or 6 yields an empty list.
        return routes.filter { route ->
            val ip = route.substringBefore("/", route)
            version == 4 && KLUtils.isIPv4(ip) || version == 6 && KLUtils.isIPv6(ip)
        }
    }

    private fun ensureFactoryChangeObserver() {
        if (factoryChangeObserverRegistered) return
        KLNotificationCenter.register(
            "kFactoryPrimaryAdapterChange",
            this,
        )
        factoryChangeObserverRegistered = true
    }

    /**
     * The new context is marked active before the old one drains. Example: with generation 3
     * active and 2 draining, publishing 4 leaves 4 active, 3 draining and 2 retired.
     */
    @Synchronized
    private fun publishContextForConfiguration(
        configuration: KLConfiguration,
        reason: String,
    ): KLEngineContext {
        val snapshot = snapshot(configuration)
        val generation = generationCounter + 1L
        val candidate = KLEngineContextBuilder.prepareCandidate(
            snapshot,
            generation,
            reason,
        )
        // An invalid candidate is still published, only logged at developer level, and a plain
        // context is built from the snapshot instead.
        if (!candidate.isValid) {
            KLLogWarning { "EngineContext candidate for $reason is invalid: ${candidate.problems.size} problem(s)" }
            candidate.problems.forEach { problem -> KLLogDeveloper { problem } }
        }
        generationCounter += 1L
        val previousActive = activeContext
        // The fallback context gets an empty SHA-1 if hashing throws, plus a random identifier.
        val context = candidate.context
            ?: KLEngineContext(
                generationCounter,
                snapshot,
                runCatching { snapshot.SHA1Value() }.getOrDefault(""),
                UUID.randomUUID().toString(),
                reason,
            )
        context.markActive()
        activeContext = context
        val previousContext = drainingContext
        drainingContext = previousActive
        currentConfigurationInternal = context.configuration
        // Failures while registering server info are swallowed so publishing always completes.
        runCatching { context.configuration.registerServerInfo() }
        // The previous active context drains only after its successor is active.
        previousActive?.markDraining()
        if (previousContext != null) {
            previousContext.markRetired()
            KLLogDeveloper {
                "EngineContext ${previousContext.generation} moved from draining to retired before ${context.generation}"
            }
        }
        KLLogDeveloper {
            "EngineContext previous=${previousActive?.generation ?: 0L} next=${context.generation} reason=$reason"
        }
        return context
    }

    @Synchronized
    private fun retireActiveContext(reason: String) {
        val active = activeContext
        val draining = drainingContext
        activeContext = null
        drainingContext = null
        // A stop still moves live -> draining -> retired.
        active?.markDraining()
        active?.markRetired()
        draining?.markRetired()
        active?.let {
            KLLogDeveloper { "EngineContext ${it.generation} retired: $reason" }
        }
    }

    /**
     * Counting tunnels happens outside the lock so a timer tick never holds the object monitor
     * during the query.
     */
    private fun retireDrainedContexts() {
        val context: KLEngineContext?
        synchronized(this) {
            context = drainingContext
        }
        val retiring = context ?: return
        val liveCount = KLTunnelManager.liveTunnelCountsByGeneration()[retiring.generation] ?: 0
        // If draining never recorded a start time, the context's creation time is used instead.
        val drainStartedAt = retiring.drainStartedNanos.takeIf { it > 0L } ?: retiring.createdAtNanos
        val elapsed = (System.nanoTime() - drainStartedAt).toDouble() / 1_000_000_000.0
        // A draining context is retired once its tunnels are gone or the deadline passed.
        if (liveCount > 0 && elapsed < ENGINE_CONTEXT_DRAIN_DEADLINE_SEC) return
        synchronized(this) {
            // The context is cleared only if it is still the draining one; a publish in between
            // has already retired it.
            if (drainingContext === retiring) {
                drainingContext = null
            }
        }
        retiring.markRetired()
        KLLogDeveloper {
            "EngineContext ${retiring.generation} retired: liveTunnels=$liveCount age=${elapsed}s"
        }
    }

    /**
     * Seconds a draining context may keep live tunnels before it is retired regardless.
     */
    private const val ENGINE_CONTEXT_DRAIN_DEADLINE_SEC = 300.0

    private fun startConfigAutoUpdate(configuration: KLConfiguration) {
        // Cancelling first keeps at most one auto-update timer alive.
        stopConfigAutoUpdate()
        configuration.configUrl ?: return
        // The interval is in seconds and defaults to 86400 when not positive. With 3600 the first
        // check runs 3,600,000 ms after scheduling and then hourly.
        val interval = if (configuration.configInterval > 0) {
            configuration.configInterval
        } else {
            86_400
        }
        val firstDelay = interval * 1_000L
        configUpdateDueAtMillis = System.currentTimeMillis() + firstDelay
        // A daemon timer thread, so it never keeps the process alive.
        val timer = Timer("KL.ConfigAutoUpdate", true)
        timer.schedule(object : TimerTask() {
            override fun run() {
                // Each tick uses the current profile, so a reload that changed only the URL is
                // picked up without rescheduling.
                currentConfigurationInternal?.let { checkAndUpdateConfig(it) }
            }
        }, firstDelay, firstDelay)
        configUpdateTimer = timer
    }

    private fun stopConfigAutoUpdate() {
        // Clearing the due time to 0 marks that no check is scheduled.
        configUpdateTimer?.cancel()
        configUpdateTimer = null
        configUpdateDueAtMillis = 0L
    }

    /** Epoch-millisecond due time of the next scheduled config update check (0 = none). */
    internal fun configAutoUpdateDueAtMillisForTesting(): Long = configUpdateDueAtMillis

    @Synchronized
    private fun reapplyProxyProvidersFromCache() {
        val configuration = currentConfigurationInternal ?: return
        if (!running) return
        val globalUnderlyingProxy = configuration.globalUnderlyingProxy
        KLPolicyManager.globalUnderlyingProxy =
            if (globalUnderlyingProxy.isBlank()) null else globalUnderlyingProxy
        KLPolicyManager.reloadWithPolicies(
            configuration.policies,
            configuration.policyGroups,
            configuration.proxyProviders,
            configuration.tailscaleSection,
        )
        KLPolicyManager.blockQUIC = configuration.blockQUIC
        KLPolicyManager.udpUnsupportedPolicyFallsBackToDirect =
            configuration.udpPolicyNotSupportedBehaviour == "DIRECT"
        KLDNSManager.encryptedDNSSkipCertVerification = configuration.encryptedDNSSkipCertVerification
        // Rules keep their parsed form and are pointed at the freshly built policy adapters.
        KLRuleManager.repointDirectionFactories()
    }
}
