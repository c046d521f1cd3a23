package com.calreza.chute.vpn

import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.IpPrefix
import android.net.Network
import android.net.VpnService
import android.os.Build
import android.os.IBinder
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import android.util.Log
import app.callbacks2.AndroidTunPacketIO
import app.callbacks2.CachedConnectionMetadataResolver
import app.callbacks2.ChuteBackgroundTask
import app.callbacks2.ChuteVpnSnapshot
import app.callbacks2.NetworkMonitor
import app.callbacks2.RouteFilter
import app.callbacks2.ServiceActionCoroutine
import app.callbacks2.SsidSuspendWatcher
import app.callbacks2.TunManagerRuntime
import app.callbacks2.TunManagerRuntimeSnapshot
import app.callbacks2.VpnController
import app.callbacks2.VpnNotificationManager
import app.callbacks2.VpnServiceCallback
import app.callbacks2.VpnStatus
import app.chute.core.ChuteCoreManager
import app.chute.core.ChuteConfigurationDocument
import app.chute.core.SocketProtector
import app.chute.core.TrafficState
import app.diagnostics.AppDiagnostics
import app.diagnostics.NetworkUtils
import app.language.LocaleSettings
import app.session.ChuteSession
import app.session.SessionStore
import app.transport.ConfigurationRepository
import app.vpn2.TunPlatformAdapter
import com.CalreZa.KLNEKit.Manager.KLNetworkProtectManager
import com.CalreZa.KLNEKit.Manager.KLRecordManager
import com.CalreZa.KLNEKit.Manager.KLReportManager
import com.CalreZa.KLNEKit.Manager.KLRunManager
import com.CalreZa.KLNEKit.Manager.KLSystemNetworkManager
import com.CalreZa.KLNEKit.Utils.Notification.KLNotificationCenter
import com.CalreZa.KLNEKit.TUN.Core.KLTUNRuntimeConfig
import com.CalreZa.KLNEKit.TUN.Platform.KLSocketProtector
import com.CalreZa.KLNEKit.Tunnel.KLTunnelManager
import com.calreza.chute.ChuteApplication
import com.calreza.chute.R
import config.AppListMode
import config.ProxyMode
import config.SettingsStore
import connectivity.NetworkRegistry
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.Socket
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import notifications.EventNotifier

/**
 * The system VPN (proxy mode SYSTEM_VPN): runs the core like the local proxy does, establishes the
 * TUN interface and hands it to the engine's TUN manager. Start work runs on the gate scope, and
 * every stop path ends in [endSession].
 */
class ChuteVpnService : VpnService() {
    internal val serviceGate = app.callbacks2.ProxyServiceController("chute-vpn")
    internal val scope = serviceGate.scope
    internal lateinit var notificationManager: VpnNotificationManager
    internal lateinit var settings: SettingsStore
    internal lateinit var runtimeLogStore: AppDiagnostics
    @Volatile private var stopped = false
    @Volatile private var started = false

    /** Opens the engine's paths and clears a previous process's scratch files on first use. */
    private val sessionStore: SessionStore by lazy {
        ChuteRuntimeDoctor.ensureReady(this)
        SessionStore(this).also { it.cleanupStartupRuntimeDirs() }
    }

    @Volatile internal var session: ChuteSession? = null
    internal var activeConfig: ChuteConfigurationDocument? = null
    internal var tunRuntime: TunManagerRuntime? = null
    /** The SSID (or selector) this run is suspended on; null while not suspended. */
    @Volatile internal var suspendedSsid: String? = null
    private var networks: NetworkRegistry? = null
    private var starting = false
    private var running = false
    private var sessionOwned = false
    private var lastStatus: ChuteVpnSnapshot? = null

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleSettings.createLocalizedContext(newBase))
    }

    override fun onCreate() {
        super.onCreate()
        notificationManager = VpnNotificationManager(this, 2)
        settings = SettingsStore(this)
        runtimeLogStore = AppDiagnostics(this, 0)
        scope.launch { ChuteRuntimeDoctor.ensureReadyBackground(this@ChuteVpnService) }
    }

    /** The system binds with the VpnService action; nothing else binds to this service. */
    override fun onBind(intent: Intent?): IBinder? =
        if (intent?.action == SERVICE_INTERFACE) super.onBind(intent) else null

    /** The user revoked the VPN, or another VPN took over: the run ends as a stop. */
    override fun onRevoke() {
        log("VPN permission revoked; stopping")
        settings.prefs.edit().putBoolean("tunnel_left_on", false).apply()
        notificationManager.closed = true
        serviceGate.requestStop { reportStopped() }
    }

    override fun onDestroy() {
        notificationManager.closed = true
        if (started && !stopped) {
            VpnController.setState(ChuteVpnSnapshot(status = VpnStatus.STOPPING, serviceMode = ProxyMode.SYSTEM_VPN))
        }
        serviceGate.requestStop {
            endSession("service_destroyed", "")
        }
        // The run's last state (FAILED with its error, else STOPPED) reaches the controller once
        // the service is gone, so a new start is accepted again.
        VpnController.setState(
            lastStatus?.takeIf { it.status == VpnStatus.FAILED }
                ?: ChuteVpnSnapshot(status = VpnStatus.STOPPED, serviceMode = ProxyMode.SYSTEM_VPN)
        )
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val action = intent?.action
        // The left-on flag follows START and STOP, so a restart by the system knows what the user
        // wanted.
        when (action) {
            ACTION_START -> settings.prefs.edit().putBoolean("tunnel_left_on", true).apply()
            ACTION_STOP -> settings.prefs.edit().putBoolean("tunnel_left_on", false).apply()
        }
        when (action) {
            ACTION_STOP -> {
                notificationManager.closed = true
                if (started && !stopped) {
                    VpnController.setState(ChuteVpnSnapshot(status = VpnStatus.STOPPING, serviceMode = ProxyMode.SYSTEM_VPN))
                }
                serviceGate.requestStop { reportStopped() }
                return START_NOT_STICKY
            }
            ACTION_CLOSE_TUNNEL -> {
                val id = intent.getLongExtra("com.calreza.chute.extra.TUNNEL_ID", -1L)
                scope.launch {
                    if (id >= 0) KLTunnelManager.closeTunnel(id.toInt()) else KLTunnelManager.closeAll()
                }
                return START_STICKY
            }
            ACTION_RELOAD_CONFIGURATION -> {
                scope.launch { reloadConfiguration() }
                return START_STICKY
            }
            ACTION_CYCLE_MODE -> {
                scope.launch(block = ServiceActionCoroutine(this, 1))
                return START_STICKY
            }
            // A null action is Always-on VPN or the system restarting the service.
            ACTION_START, null -> Unit
            else -> return START_NOT_STICKY
        }
        if (action == null) {
            // The system restarted the service; it runs again only when the user left it on and
            // the VPN permission still holds.
            val leftOn = settings.prefs.getBoolean("tunnel_left_on", false)
            if (!leftOn || prepare(this) != null) {
                scope.launch(block = ServiceActionCoroutine(this, if (leftOn) 4 else 3))
                stopSelf(startId)
                return START_NOT_STICKY
            }
            if (VpnController.isModeActive(ProxyMode.SYSTEM_VPN)) {
                scope.launch(block = ServiceActionCoroutine(this, 5))
                return START_STICKY
            }
            scope.launch(block = ServiceActionCoroutine(this, 7))
            VpnController.setState(ChuteVpnSnapshot(status = VpnStatus.STARTING, serviceMode = ProxyMode.SYSTEM_VPN))
        }
        val ssidAccessRequested = intent?.getBooleanExtra("com.calreza.chute.extra.SSID_ACCESS_REQUESTED", false) == true
        // Set before foreground promotion so that onDestroy and applyStatus publish STOPPING for
        // this run.
        started = true
        try {
            if (serviceGate.stopping) {
                stopSelf(startId)
                return START_NOT_STICKY
            }
            notificationManager.startForeground(
                this,
                getString(R.string.app_name),
                getString(R.string.notif_vpn_starting_text),
                ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE,
            )
            // startTunnel blocks on the latch and the TUN set-up, so it runs off the main thread.
            scope.launch { startTunnel(ssidAccessRequested) }
            return START_STICKY
        } catch (e: RuntimeException) {
            Log.w("ChuteVpnService", "Foreground promotion rejected", e)
            serviceGate.stopping = true
            notificationManager.closed = true
            stopped = true
            val message = e.message ?: e.toString()
            lastStatus = ChuteVpnSnapshot(status = VpnStatus.FAILED, error = message, serviceMode = ProxyMode.SYSTEM_VPN)
            VpnController.setState(ChuteVpnSnapshot(status = VpnStatus.STOPPING, serviceMode = ProxyMode.SYSTEM_VPN))
            stopSelf(startId)
            return START_NOT_STICKY
        }
    }

    internal fun reportStopped() {
        applyStatus(ChuteVpnSnapshot(status = VpnStatus.STOPPED, serviceMode = ProxyMode.SYSTEM_VPN))
    }

    internal fun startTunnel(allowSsidAccess: Boolean) {
        serviceGate.checkActive()
        if (starting || running) {
            log("VPN start ignored because it is already starting or running")
            return
        }
        starting = true
        VpnController.setState(ChuteVpnSnapshot(status = VpnStatus.STARTING, serviceMode = ProxyMode.SYSTEM_VPN))
        notificationManager.postStatus(VpnStatus.STARTING, getString(R.string.app_name), getString(R.string.notif_vpn_starting_text))
        try {
            try {
                ChuteApplication.startLatch.await()
            } catch (e: InterruptedException) {
                Thread.currentThread().interrupt()
                Log.w("ChuteApplication", "Interrupted while waiting for Trojan TLS migration", e)
            }
            serviceGate.checkActive()
            // Sockets the engine opens to its upstreams must bypass this VPN.
            val tcpProtector = SocketProtector(this, 0)
            val udpProtector = SocketProtector(this, 1)
            KLNetworkProtectManager.setProtectSocket(tcpProtector)
            KLNetworkProtectManager.setProtectDatagramSocket(udpProtector)

            val repository = ConfigurationRepository(this)
            val document = repository.loadSelectedConfiguration()
            val configuration = repository.requireValidSelection()
            activeConfig = document
            val session = sessionStore.startSession(document?.fileName ?: "--")
            this.session = session
            log("Session started runId=${session.runId} configuration=${document?.fileName ?: "--"} (system VPN)")
            if (allowSsidAccess) {
                com.CalreZa.KLNEKit.Manager.KLSystemNetworkManager.SSID()?.let { log("SSID access allowed ssid=$it") }
            }
            serviceGate.checkActive()
            sessionOwned = true
            ChuteCoreManager.markSession(this, session.runId)
            val fallbackPolicy = settings.selectedGlobalPolicyShownName
            val policy = settings.selectedGlobalPolicyName.ifBlank { fallbackPolicy }
            ChuteCoreManager.applyConfiguration(configuration, policy, fallbackPolicy, settings.outboundMode)
            // The session learns where the running engine keeps its records.
            KLRecordManager.recordStoreInfo().let { store ->
                sessionStore.writeSession(session.copy(recordBackend = store["backend"] as String, recordPath = store["path"] as String, recordPersistent = store["persistent"] == true))
            }
            ChuteCoreManager.registerCallback { refreshNotification() }

            serviceGate.checkActive()
            val tunConfig = KLRunManager.currentTUNRuntimeConfig()
            val runtime = startRuntime(tunConfig)
            serviceGate.checkActive()

            running = true
            VpnController.setState(ChuteVpnSnapshot(
                status = VpnStatus.RUNNING,
                serviceMode = ProxyMode.SYSTEM_VPN,
                connectedSince = SystemClock.elapsedRealtime(),
                nativeTunSnapshot = runtime.snapshot(),
            ))
            log("VPN running address=${tunConfig.tunIpv4Address}")
            notificationManager.postStatus(VpnStatus.RUNNING, buildNotificationTitle(), buildNotificationText(TrafficState()))
            watch()
        } catch (e: CancellationException) {
            reportStopped()
        } catch (e: Throwable) {
            Log.e("ChuteVpnService", "Start VPN failed", e)
            log("VPN start failed error=${e.message ?: e}")
            applyStatus(ChuteVpnSnapshot(status = VpnStatus.FAILED, error = e.message ?: e.toString(), serviceMode = ProxyMode.SYSTEM_VPN))
        } finally {
            starting = false
        }
    }

    /**
     * Establishes the TUN and hands it, with socket protection and the connection-owner lookup, to
     * the engine's TUN manager.
     */
    private fun startRuntime(tunConfig: KLTUNRuntimeConfig): TunManagerRuntime {
        val tun = establishTun(tunConfig, activeConfig?.fileName ?: getString(R.string.app_name))
            ?: throw IllegalStateException(getString(R.string.notif_vpn_establish_failed))
        val io = AndroidTunPacketIO(tun, TUN_MTU)
        val tcpProtector = SocketProtector(this, 0)
        val udpProtector = SocketProtector(this, 1)
        val protector = object : KLSocketProtector {
            override fun protectTcp(socket: Socket): Boolean = tcpProtector(socket)
            override fun protectUdp(socket: DatagramSocket): Boolean = udpProtector(socket)
        }
        val runtime = TunManagerRuntime()
        tunRuntime = runtime
        runtime.start(TunPlatformAdapter(io, protector, CachedConnectionMetadataResolver(this)), tunConfig, io, applicationInfo.nativeLibraryDir)
        return runtime
    }

    /**
     * While running: the default and Wi-Fi networks are watched (a loss pauses, a change rebinds),
     * the engine's SSID-suspend state reaches [ServiceActionCoroutine], and its report events post
     * notifications as their notify_* switches allow.
     */
    private fun watch() {
        val monitor = NetworkMonitor(scope, VpnServiceCallback(this, 1))
        val wifi = VpnServiceCallback(this, 2)
        networks = NetworkRegistry(this, monitor) { wifi(it) }.also { it.register() }
        SsidSuspendWatcher.listener = { VpnServiceCallback(this, 4)(null) }
        if (SsidSuspendWatcher.registered.compareAndSet(false, true)) {
            KLNotificationCenter.register("KLSSIDSuspendStateChangedNotification", SsidSuspendWatcher)
        }
        val notifier = EventNotifier(this, settings, notificationManager, { log(it) }) { monitor.noNetwork }
        KLReportManager.listener = { event ->
            scope.launch { ChuteBackgroundTask(0, serviceGate, notifier, event).run(this) }
        }
        // The network may already be a suspending one.
        if (SsidSuspendWatcher.getSuspendState().active) scope.launch(block = ServiceActionCoroutine(this, 0))
    }

    /**
     * The underlying network changed (null: there is none). The VPN follows it, the engine rebinds,
     * the run shows whether it is paused for want of a network, and notify_network_changed may
     * post a notice.
     */
    internal fun onUnderlyingNetworkChanged(activeNetwork: Network?) {
        if (!serviceGate.stopping && VpnController.stateStore.value.status == VpnStatus.RUNNING) {
            log("Underlying network changed network=" + (activeNetwork?.toString() ?: "none"))
            // A failure here is only logged, so KLRunManager.networkChanged still runs.
            runCatching {
                // A null network gives null rather than an empty array. On Android, null makes
                // the VPN follow the system default network.
                setUnderlyingNetworks(activeNetwork?.let { arrayOf(it) })
            }.onFailure {
                Log.w("ChuteVpnService", "setUnderlyingNetworks failed", it)
            }
            KLRunManager.networkChanged()
            VpnController.setState(VpnController.stateStore.value.copy(pausedByNetwork = activeNetwork == null))
            // The notification is opt-in and defaults to off.
            if (settings.prefs.getBoolean("notify_network_changed", false)) {
                notificationManager.postNotification(
                    10,
                    getString(R.string.notif_network_changed_title),
                    if (activeNetwork == null) {
                        getString(R.string.notif_network_unreachable_text)
                    } else {
                        getString(R.string.notif_network_rebound_text)
                    },
                )
            }
        }
    }

    /** Wi-Fi came or went: the engine checks the network's SSID settings again. */
    internal fun onWifiChanged(on: Boolean) {
        if (serviceGate.stopping) return
        log("Wi-Fi ${if (on) "available" else "lost"}")
        KLSystemNetworkManager.refreshNetworkState()
    }

    /**
     * On a network the configuration's SSID settings suspend on, the TUN goes (traffic leaves the
     * VPN) while the engine keeps running and watching the network; the run shows the SSID.
     */
    internal fun suspendForSsid(selector: String?) {
        if (!running || suspendedSsid != null) return
        val ssid = selector.orEmpty()
        suspendedSsid = ssid
        tunRuntime?.let { runCatching { it.stop() } }
        tunRuntime = null
        log("VPN suspended: on " + ssid.ifBlank { "a suspending network" })
        VpnController.setState(VpnController.stateStore.value.copy(suspendedBySsid = ssid, nativeTunSnapshot = null))
        notificationManager.postNotification(12, getString(R.string.app_name), getString(R.string.main_suspended_by_ssid, ssid))
    }

    /** Leaving the suspending network: the TUN is established again for the running engine. */
    internal fun resumeTunnel() {
        serviceGate.checkActive()
        val runtime = startRuntime(KLRunManager.currentTUNRuntimeConfig())
        VpnController.setState(VpnController.stateStore.value.copy(suspendedBySsid = null, nativeTunSnapshot = runtime.snapshot()))
        refreshNotification()
    }

    /**
     * Builds the interface from the engine's TUN settings: its IPv4 address, a DNS server inside
     * the TUN network (the engine answers every query there), the default route less the
     * configuration's excluded routes, and the app list. This app's own traffic never enters it.
     * Addresses are given as InetAddress (numeric text only, so nothing is looked up).
     */
    private fun establishTun(tunConfig: KLTUNRuntimeConfig, sessionName: String): ParcelFileDescriptor? {
        val prefix = netmaskPrefix(tunConfig.tunIpv4Netmask)
        val builder = Builder()
            .setSession(sessionName)
            .setMtu(TUN_MTU)
            .addAddress(InetAddress.getByName(tunConfig.tunIpv4Address), prefix)
            .addDnsServer(InetAddress.getByName(dnsServerFor(tunConfig.tunIpv4Address)))
        val diagnostics = ArrayList<String>()
        builder.addRoute(InetAddress.getByName(RouteFilter.defaultIpv4.address), RouteFilter.defaultIpv4.prefixLength)
        RouteFilter.includeRoutes(diagnostics, tunConfig.tunIncludedRoutesV4, false)
            .forEach { builder.addRoute(InetAddress.getByName(it.address), it.prefixLength) }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            RouteFilter.excludeRoutes(diagnostics, tunConfig.tunExcludedRoutesV4, false).forEach {
                builder.excludeRoute(IpPrefix(InetAddress.getByName(it.address), it.prefixLength))
            }
        } else if (tunConfig.tunExcludedRoutesV4.isNotEmpty()) {
            diagnostics.add("tun-excluded-routes need Android 13; the default route carries them")
        }
        if (tunConfig.ipv6Enabled) {
            builder.addAddress(InetAddress.getByName(tunConfig.tunIpv6Address), 64)
            builder.addRoute(InetAddress.getByName(RouteFilter.defaultIpv6.address), RouteFilter.defaultIpv6.prefixLength)
        }
        diagnostics.forEach { log(it) }
        applyAppList(builder)
        return builder.establish()
    }

    private fun applyAppList(builder: Builder) {
        when (settings.appProxyMode) {
            AppListMode.ALL_APPS -> disallow(builder, packageName)
            // Only the selected apps use the VPN; this app is never among them.
            AppListMode.ONLY_SELECTED -> {
                var allowedAny = false
                settings.proxySelectedPackages.filter { it != packageName }.forEach { pkg ->
                    runCatching { builder.addAllowedApplication(pkg) }
                        .onSuccess { allowedAny = true }
                        .onFailure { Log.w("VpnAppFilter", "VPN app filter failed to allow $pkg", it) }
                }
                // With no allowed app the builder routes every app, so this app is left out explicitly.
                if (!allowedAny) disallow(builder, packageName)
            }
            AppListMode.EXCLUDE_SELECTED -> (settings.proxySelectedPackages + packageName).forEach { disallow(builder, it) }
        }
    }

    // addDisallowedApplication throws for a package that is not installed; that package is logged
    // and the others are still applied.
    private fun disallow(builder: Builder, pkg: String) {
        runCatching { builder.addDisallowedApplication(pkg) }
            .onFailure { Log.w("VpnAppFilter", "VPN app filter failed to disallow $pkg", it) }
    }

    /** Runs the selected configuration again; a configuration that cannot be read leaves the running one in place. */
    internal fun reloadConfiguration() {
        if (!running) return
        runCatching {
            val configuration = ConfigurationRepository(this).requireValidSelection()
            val fallbackPolicy = settings.selectedGlobalPolicyShownName
            val policy = settings.selectedGlobalPolicyName.ifBlank { fallbackPolicy }
            ChuteCoreManager.applyConfiguration(configuration, policy, fallbackPolicy, settings.outboundMode)
        }.onSuccess { log("VPN reloaded the active configuration") }
            .onFailure { log("VPN reload failed error=${it.message ?: it}") }
    }

    internal fun applyStatus(status: ChuteVpnSnapshot) {
        // Setting stopping first makes an in-flight start abort at its next check. The stopped
        // guard makes the rest run at most once.
        serviceGate.stopping = true
        notificationManager.closed = true
        if (stopped) return
        if (started) {
            VpnController.setState(ChuteVpnSnapshot(status = VpnStatus.STOPPING, serviceMode = ProxyMode.SYSTEM_VPN))
        }
        endSession(status.status.name.lowercase(), status.error)
        try { stopForeground(STOP_FOREGROUND_REMOVE) } catch (e: Throwable) { }
        val showFailed = status.status == VpnStatus.FAILED && settings.prefs.getBoolean("notification_shows_errors", true)
        if (showFailed) {
            notificationManager.postTerminalStop(
                getString(R.string.notif_vpn_failed_title),
                status.error?.takeIf { it.isNotBlank() } ?: getString(R.string.notif_vpn_stopped_error_text),
            )
        }
        lastStatus = status
        stopped = true
        stopSelf()
    }

    internal fun log(message: String) {
        runtimeLogStore.logMessage(message, session?.runId)
    }

    internal fun refreshNotification() {
        if (!running || stopped) return
        notificationManager.postStatus(VpnStatus.RUNNING, buildNotificationTitle(), buildNotificationText(VpnController.stateStore.value.traffic))
    }

    private fun buildNotificationTitle(): String {
        if (!settings.prefs.getBoolean("notification_shows_policy", true)) return getString(R.string.app_name)
        val policy = ChuteCoreManager.currentPolicyName()
            ?: settings.selectedGlobalPolicyName.ifBlank { settings.selectedGlobalPolicyShownName.ifBlank { "--" } }
        return getString(R.string.notif_vpn_title_with_policy, policy)
    }

    private fun buildNotificationText(traffic: TrafficState): String {
        val configText = getString(if (running) R.string.notif_vpn_running_text else R.string.notif_vpn_starting_text)
        if (!settings.prefs.getBoolean("notification_shows_traffic", true)) return configText
        val trafficText = getString(
            R.string.notif_traffic_format,
            formatTraffic(traffic.rxSpeed, perSecond = true),
            formatTraffic(traffic.txSpeed, perSecond = true),
            formatTraffic(traffic.rxTotal, perSecond = false),
            formatTraffic(traffic.txTotal, perSecond = false),
        )
        return "$configText\n$trafficText"
    }

    private fun endSession(status: String, errorMessage: String?) {
        runCatching { sessionStore.finishSession(session?.runId, status, errorMessage) }
            .onFailure { Log.w("ChuteVpnService", "Could not finish session", it) }
        session = null
        starting = false
        running = false
        activeConfig = null
        networks?.unregister()
        networks = null
        SsidSuspendWatcher.listener = null
        KLReportManager.listener = null
        suspendedSsid = null
        // The TUN goes before the core, so no packet reaches a stopped engine.
        tunRuntime?.let { runCatching { it.stop() } }
        tunRuntime = null
        KLNetworkProtectManager.setProtectSocket(null)
        KLNetworkProtectManager.setProtectDatagramSocket(null)
        if (sessionOwned) {
            sessionOwned = false
            ChuteCoreManager.release()
        }
    }

    companion object {
        const val ACTION_START = "com.calreza.chute.START_VPN"
        const val ACTION_STOP = "com.calreza.chute.STOP_VPN"
        const val ACTION_RELOAD_CONFIGURATION = "com.calreza.chute.RELOAD_CONFIGURATION"
        const val ACTION_CLOSE_TUNNEL = "com.calreza.chute.CLOSE_TUNNEL"
        const val ACTION_CYCLE_MODE = "com.calreza.chute.CYCLE_MODE"
        private const val TUN_MTU = 1500

        /** Publishes the TUN runtime's snapshot with the current run state; null clears it. */
        fun publishTunSnapshot(snapshot: TunManagerRuntimeSnapshot?) {
            val current = VpnController.stateStore.value
            VpnController.setState(current.copy(nativeTunSnapshot = snapshot))
        }

        /** A rate as "number unit/s", a total trimmed. */
        fun formatTraffic(value: Long, perSecond: Boolean): String {
            val scaled = NetworkUtils.formatBytes(value, perSecond)
            return if (perSecond) "${scaled[0]} ${scaled[1]}/s" else "${scaled[0].trim()} ${scaled[1]}".trim()
        }

        /** 255.254.0.0 gives 15. */
        fun netmaskPrefix(netmask: String): Int =
            InetAddress.getByName(netmask).address.sumOf { Integer.bitCount(it.toInt() and 0xff) }

        /** The address after the TUN's own one (198.18.0.4 gives 198.18.0.5), inside its network. */
        fun dnsServerFor(tunAddress: String): String {
            val bytes = InetAddress.getByName(tunAddress).address
            bytes[bytes.size - 1] = (bytes[bytes.size - 1] + 1).toByte()
            return InetAddress.getByAddress(bytes).hostAddress ?: tunAddress
        }
    }
}
