/*
 * Runs the local SOCKS and HTTP proxy mode as an Android service. onStartCommand first updates the
 * stored "left on" flag from the intent action, then either forwards a command to
 * ProxyCommandProcessor, stops, or goes to the foreground and runs startProxy on the gate's scope.
 * startProxy opens a session, applies the selected configuration with a listener address and
 * credentials chosen from the LAN setting, waits for the SOCKS port to accept connections, reports
 * RUNNING, and calls watch to register the network, SSID-suspend and report listeners. Stopping,
 * failing and destroying lead to endSession, which finishes the session, drops those listeners and
 * the wifi lock, and releases the core only when this run marked it. The flags started, stopped,
 * starting and running, together with proxyGate.stopping, keep late callbacks from acting on a run
 * that has ended.
 */
package com.calreza.chute.vpn

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.Network
import android.net.wifi.WifiManager
import android.os.IBinder
import android.os.SystemClock
import android.util.Log
import com.CalreZa.KLNEKit.Manager.KLNetworkProtectManager
import com.CalreZa.KLNEKit.Manager.KLProxyServerManager
import com.CalreZa.KLNEKit.Manager.KLRecordManager
import com.CalreZa.KLNEKit.Manager.KLReportManager
import com.CalreZa.KLNEKit.Manager.KLRunManager
import com.CalreZa.KLNEKit.Utils.Notification.KLNotificationCenter
import com.calreza.chute.ChuteApplication
import com.calreza.chute.R
import app.chute.core.ChuteCoreManager
import app.chute.core.LocalProxyEndpoints
import app.chute.core.TrafficState
import app.diagnostics.AppDiagnostics
import app.diagnostics.NetworkAddressFinder
import app.diagnostics.NetworkUtils
import com.CalreZa.KLNEKit.Manager.KLSystemNetworkManager
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import app.language.LocaleSettings
import config.ProxyMode
import config.SettingsStore
import app.transport.ConfigurationRepository
import app.session.ChuteSession
import app.session.SessionStore
import util.StartModeResolver
import app.callbacks2.VpnStatus
import app.callbacks2.ProxyServiceController
import app.callbacks2.VpnController
import app.callbacks2.VpnNotificationManager
import app.callbacks2.ChuteVpnSnapshot
import app.callbacks2.ChuteBackgroundTask
import app.callbacks2.NetworkMonitor
import app.callbacks2.SsidSuspendVerdict
import app.callbacks2.SsidSuspendWatcher
import connectivity.NetworkRegistry
import notifications.EventNotifier

class ChuteLocalProxyService : Service() {
    /**
     * Owns the coroutine scope and the stopping flag for this run; startProxy and waitForSocksPort
     * call its checkActive between steps, and requestStop carries the stop work.
     */
    private val proxyGate = ProxyServiceController("chute-local-proxy")
    private val scope = proxyGate.scope
    private lateinit var notificationManager: VpnNotificationManager
    /**
     * Set once a stop has finished in applyStatus or in the foreground-rejection path; it makes
     * later applyStatus calls return early.
     */
    @Volatile private var stopped = false
    /**
     * Set when a start command passes the plan checks; together with stopped it decides whether
     * STOPPING is published before a stop. Both flags are volatile because the main thread and
     * scope coroutines read them.
     */
    @Volatile private var started = false

    internal lateinit var settings: SettingsStore
    private lateinit var runtimeLogStore: AppDiagnostics
    /**
     * The first use runs ensureReady and clears the startup runtime directories, so that work
     * happens on the first session start or finish, not in onCreate.
     */
    private val sessionStore: SessionStore by lazy {
        ChuteRuntimeDoctor.ensureReady(this)
        SessionStore(this)
            .also { it.cleanupStartupRuntimeDirs() }
    }
    private var wifiLock: WifiManager.WifiLock? = null

    private var proxyEndpoints: LocalProxyEndpoints? = null
    @Volatile private var session: ChuteSession? = null
    /**
     * starting and running reject a second start while one is in progress or live; endSession
     * clears both.
     */
    private var starting = false
    private var running = false
    /**
     * True from just before markSession until endSession releases the core, so the core is
     * released only by the run that marked it.
     */
    private var sessionOwned = false
    /**
     * The final snapshot of the run; onDestroy publishes it again when it is FAILED, so the error
     * outlives the service.
     */
    private var lastStatus: ChuteVpnSnapshot? = null
    /**
     * Registered in watch and unregistered in endSession.
     */
    private var networks: NetworkRegistry? = null
    /** The SSID (or selector) the listeners are closed for; null while not suspended. */
    private var suspendedSsid: String? = null

    /**
     * Wraps the base context so that every getString in this service uses the chosen app language.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleSettings.createLocalizedContext(newBase))
    }

    override fun onCreate() {
        super.onCreate()
        // Notification id 12 is the same id that applySsidSuspend posts to and clears.
        notificationManager = VpnNotificationManager(this, 12)
        settings = SettingsStore(this)
        runtimeLogStore = AppDiagnostics(this, 0)
        // Readiness work runs on the gate's scope so onCreate does not block on it.
        scope.launch { ChuteRuntimeDoctor.ensureReadyBackground(this@ChuteLocalProxyService) }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        // Marking notifications closed first stops any late status post from bringing the
        // notification back.
        notificationManager.closed = true
        // STOPPING is published only for an accepted start that no stop has finished yet.
        if (started && !stopped) {
            VpnController.setState(ChuteVpnSnapshot(status = VpnStatus.STOPPING, serviceMode = ProxyMode.LOCAL_PROXY))
        }
        proxyGate.requestStop {
            // The session is finished with reason "service_destroyed" and an empty error text.
            endSession("service_destroyed", "")
        }
        // The run's last state (FAILED with its error, else STOPPED) reaches the controller once
        // the service is gone, so a new start is accepted again.
        VpnController.setState(
            lastStatus?.takeIf { it.status == VpnStatus.FAILED }
                ?: ChuteVpnSnapshot(status = VpnStatus.STOPPED, serviceMode = ProxyMode.LOCAL_PROXY)
        )
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val action = intent?.action
        scope.launch {
            ChuteRuntimeDoctor.ensureEssentialBackground(this@ChuteLocalProxyService)
        }
        // The persisted flag is resolved from the action before dispatch, and it is written only
        // when it changes, so even command actions can update it.
        val previousIntent = settings.prefs.getBoolean("local_proxy_left_on", false)
        val nextIntent = StartModeResolver.resolveLeftOn(action, previousIntent)
        if (nextIntent != previousIntent) {
            settings.prefs.edit().putBoolean("local_proxy_left_on", nextIntent).apply()
        }
        when (action) {
            // A null action, as on a sticky restart by the system, falls through to plan
            // resolution just like START_VPN.
            null -> Unit
            "com.calreza.chute.STOP_VPN" -> {
                notificationManager.closed = true
                if (started && !stopped) {
                    VpnController.setState(ChuteVpnSnapshot(status = VpnStatus.STOPPING, serviceMode = ProxyMode.LOCAL_PROXY))
                }
                proxyGate.requestStop {
                    // reportStopped goes through applyStatus, which ends the session, drops the
                    // foreground state and stops the service.
                    reportStopped()
                }
                return START_NOT_STICKY
            }
            "com.calreza.chute.START_VPN" -> Unit
            "com.calreza.chute.CLOSE_TUNNEL" -> {
                // Command actions keep the service sticky and leave its run state unchanged.
                scope.launch { ProxyCommandProcessor.processCommand(this@ChuteLocalProxyService, CoreCommand.CloseAllTunnel) }
                return START_STICKY
            }
            "com.calreza.chute.RELOAD_CONFIGURATION" -> {
                scope.launch { ProxyCommandProcessor.processCommand(this@ChuteLocalProxyService, CoreCommand.ReloadConfiguration) }
                return START_STICKY
            }
            "com.calreza.chute.CYCLE_MODE" -> {
                scope.launch { ProxyCommandProcessor.processCommand(this@ChuteLocalProxyService, CoreCommand.CycleProxyMode) }
                return START_STICKY
            }
            else -> return START_NOT_STICKY
        }
        val ssidAccessRequested = intent?.getBooleanExtra("com.calreza.chute.extra.SSID_ACCESS_REQUESTED", false) == true
        val plan = StartModeResolver.resolvePlan(
            action,
            ssidAccessRequested,
            settings.prefs.getBoolean("local_proxy_left_on", false)
        )
        // Without a plan there is nothing to start, so the current status is described and only
        // this start id is stopped.
        if (plan == null) {
            scope.launch { ProxyCommandProcessor.processCommand(this@ChuteLocalProxyService, CoreCommand.DescribeStatus) }
            stopSelf(startId)
            return START_NOT_STICKY
        }
        // A plan that requires LOCAL_PROXY to be the active mode is dropped when another mode is
        // active.
        if (plan.requiresActiveMode && !VpnController.isModeActive(ProxyMode.LOCAL_PROXY)) {
            scope.launch { ProxyCommandProcessor.processCommand(this@ChuteLocalProxyService, CoreCommand.DescribeStatus) }
            stopSelf(startId)
            return START_NOT_STICKY
        }
        if (plan.switchesMode) {
            scope.launch { ProxyCommandProcessor.processCommand(this@ChuteLocalProxyService, CoreCommand.SwitchProxyMode) }
        }
        // From here on, onDestroy and applyStatus publish STOPPING before they report the final
        // state.
        started = true
        try {
            val gate = proxyGate
            val startTask = { startProxy(plan.allowSsidAccess) }
            // Only go to the foreground and start when the gate is not already stopping.
            if (!gate.stopping) {
                // startForeground may throw a RuntimeException when promotion is refused, and the
                // catch below handles it.
                notificationManager.startForeground(
                    this,
                    getString(R.string.app_name),
                    getString(R.string.notif_local_starting_text),
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
                )
                // startProxy blocks on a latch, socket connects and sleeps, so it runs on the
                // gate's scope and not on the main thread.
                gate.scope.launch { startTask() }
                return START_STICKY
            }
            stopSelf(startId)
            return START_NOT_STICKY
        } catch (e: RuntimeException) {
            Log.w("ChuteLocalProxyService", "Foreground promotion rejected", e)
            proxyGate.stopping = true
            notificationManager.closed = true
            stopped = true
            val message = e.message ?: e.toString()
            lastStatus = ChuteVpnSnapshot(status = VpnStatus.FAILED, error = message, serviceMode = ProxyMode.LOCAL_PROXY)
            VpnController.setState(ChuteVpnSnapshot(status = VpnStatus.STOPPING, serviceMode = ProxyMode.LOCAL_PROXY))
            stopSelf(startId)
            return START_NOT_STICKY
        }
    }

    private fun reportStopped() {
        applyStatus(ChuteVpnSnapshot(status = VpnStatus.STOPPED, serviceMode = ProxyMode.LOCAL_PROXY))
    }

    /**
     * Runs in order: latch wait, session start, configuration, record store lookup, port wait,
     * endpoint setup, then RUNNING and watch. A CancellationException ends the run as STOPPED, and
     * any other throwable ends it as FAILED.
     */
    private fun startProxy(allowSsidAccess: Boolean) {
        proxyGate.checkActive()
        // A second start is only logged; the one already in progress or running is kept.
        if (starting || running) {
            runtimeLogStore.logMessage("Local proxy start ignored because it is already starting or running", null)
            return
        }
        starting = true
        VpnController.setState(ChuteVpnSnapshot(status = VpnStatus.STARTING, serviceMode = ProxyMode.LOCAL_PROXY))
        notificationManager.postStatus(VpnStatus.STARTING, getString(R.string.app_name), getString(R.string.notif_local_starting_text))

        try {
            try {
                // An interrupt restores the thread's interrupt flag and the start goes on without
                // waiting.
                ChuteApplication.startLatch.await()
            } catch (e: InterruptedException) {
                Thread.currentThread().interrupt()
                Log.w("ChuteApplication", "Interrupted while waiting for Trojan TLS migration", e)
            }
            proxyGate.checkActive()
            // Both protect hooks are cleared before the engine is configured.
            KLNetworkProtectManager.setProtectSocket(null)
            KLNetworkProtectManager.setProtectDatagramSocket(null)

            val repository = ConfigurationRepository(this)
            val document = repository.loadSelectedConfiguration()
            // requireValidSelection can throw, which ends the start as FAILED; a null document
            // only changes the logged file name to "--".
            val configuration = repository.requireValidSelection()
            val session = sessionStore.startSession(document?.fileName ?: "--")
            this.session = session
            runtimeLogStore.logMessage("Session started runId=${session.runId} configuration=${document?.fileName ?: "--"} (local proxy)", session.runId)
            if (allowSsidAccess) {
                KLSystemNetworkManager.SSID()?.let { ssid ->
                    runtimeLogStore.logMessage("SSID access allowed ssid=$ssid", session.runId)
                }
            }
            proxyGate.checkActive()
            // Set before markSession, so a failure from here on still makes endSession release the
            // core.
            sessionOwned = true
            ChuteCoreManager.markSession(this, session.runId)

            val lanAllowed = settings.prefs.getBoolean("allow_lan_access", false)
            val bindAddr = if (lanAllowed) "0.0.0.0" else "127.0.0.1"
            configuration.socksInterface = bindAddr
            configuration.httpInterface = bindAddr
            configuration.allowWifiAccess = lanAllowed
            val username = settings.localProxyUsername
            // Listeners open to the LAN ask for the stored credentials; loopback-only ones ask for none.
            configuration.authArray = if (lanAllowed) listOf("$username:${settings.localProxyPassword}") else emptyList()
            val fallbackPolicy = settings.selectedGlobalPolicyShownName
            // A blank selected policy name falls back to the shown name, and the shown name is
            // also passed as the fallback.
            val policy = settings.selectedGlobalPolicyName.ifBlank { fallbackPolicy }

            proxyGate.checkActive()
            ChuteCoreManager.applyConfiguration(configuration, policy, fallbackPolicy, settings.outboundMode)
            // The session learns where the running engine keeps its records.
            KLRecordManager.recordStoreInfo().let { store ->
                sessionStore.writeSession(session.copy(recordBackend = store["backend"] as String, recordPath = store["path"] as String, recordPersistent = store["persistent"] == true))
            }

            proxyGate.checkActive()
            // From here, core callbacks redraw the running notification.
            ChuteCoreManager.registerCallback { refreshNotification() }
            // The listener must accept a loopback connection before the run counts as RUNNING.
            waitForSocksPort(KLProxyServerManager.socksPort())
            proxyGate.checkActive()

            // The LAN address is advertised only when LAN access is allowed and the core reports
            // SSID access as active; otherwise the host is 127.0.0.1. The credentials still follow
            // lanAllowed alone.
            val advertiseLan = lanAllowed && ChuteCoreManager.isSsidAccessActive()
            val socksHost = if (advertiseLan) NetworkAddressFinder.getLocalIpAddress() else null
            // Credentials are advertised whenever the listeners ask for them.
            proxyEndpoints = LocalProxyEndpoints(
                socksHost ?: "127.0.0.1",
                KLProxyServerManager.socksPort(),
                KLProxyServerManager.httpPort(),
                if (lanAllowed) settings.localProxyUsername else null,
                if (lanAllowed) settings.localProxyPassword else null,
            )
            // The auth flag is logged as true only when both the username and the password are
            // non-blank.
            runtimeLogStore.logMessage(
                "Local proxy running socks=${proxyEndpoints!!.socksAddress} " +
                    "http=${proxyEndpoints!!.httpAddress} lan=$advertiseLan " +
                    "auth=${!proxyEndpoints!!.username.isNullOrBlank() && !proxyEndpoints!!.password.isNullOrBlank()}",
                session.runId
            )
            if (advertiseLan) {
                // The wifi lock is taken only when the proxy is advertised on the LAN.
                acquireWifiLock()
            }

            // running is set before watch, so the guards in the listeners registered there let
            // events through.
            running = true
            VpnController.setState(ChuteVpnSnapshot(
                status = VpnStatus.RUNNING,
                serviceMode = ProxyMode.LOCAL_PROXY,
                connectedSince = SystemClock.elapsedRealtime()
            ))
            notificationManager.postStatus(VpnStatus.RUNNING, buildNotificationTitle(), buildNotificationText(TrafficState()))
            watch()
        } catch (e: CancellationException) {
            // A cancelled start, as when the gate stops, is reported as STOPPED rather than
            // FAILED.
            reportStopped()
        } catch (e: Throwable) {
            Log.e("ChuteLocalProxyService", "Start local proxy failed", e)
            runtimeLogStore.logMessage("Local proxy start failed error=${e.message ?: e}", null)
            val message = e.message ?: e.toString()
            applyStatus(ChuteVpnSnapshot(status = VpnStatus.FAILED, error = message, serviceMode = ProxyMode.LOCAL_PROXY))
        } finally {
            // starting is cleared on success, on cancellation and on failure.
            starting = false
        }
    }

    /**
     * Finishes a run with the given final status. The stopping flag and the closed notification
     * flag are set even on repeat calls, while the rest runs only once.
     */
    private fun applyStatus(status: ChuteVpnSnapshot) {
        proxyGate.stopping = true
        notificationManager.closed = true
        if (stopped) {
            return
        }
        if (started) {
            VpnController.setState(ChuteVpnSnapshot(status = VpnStatus.STOPPING, serviceMode = ProxyMode.LOCAL_PROXY))
        }
        // The session reason is the lower-cased status name, e.g. FAILED gives "failed".
        endSession(status.status.name.lowercase(), status.error)
        // A failure to leave the foreground is ignored so the stop still completes.
        try { stopForeground(STOP_FOREGROUND_REMOVE) } catch (e: Throwable) { }
        // The failure notice appears only for FAILED runs while notification_shows_errors is on
        // (it defaults to on); a blank error uses the generic stopped text.
        val showFailedTooltip = status.status == VpnStatus.FAILED && settings.prefs.getBoolean("notification_shows_errors", true)
        val tooltipTitle = if (showFailedTooltip) getString(R.string.notif_local_failed_title) else null
        val tooltipText = if (showFailedTooltip) {
            status.error?.takeIf { it.isNotBlank() } ?: getString(R.string.notif_vpn_stopped_error_text)
        } else {
            null
        }
        notificationManager.closed = true
        if (tooltipTitle != null && tooltipText != null) {
            notificationManager.postTerminalStop(tooltipTitle, tooltipText)
        }
        // lastStatus is stored before stopSelf, so onDestroy can publish a FAILED result.
        lastStatus = status
        stopped = true
        stopSelf()
    }

    internal fun log(message: String) {
        // Tags the message with the current run id, or null when no session is open.
        runtimeLogStore.logMessage(message, session?.runId)
    }

    /**
     * While running, as the system VPN does: a lost default network pauses the run (the engine is
     * told of every change), the engine's SSID-suspend state closes and opens the listeners, and its
     * report events post notifications as their notify_* switches allow.
     */
    private fun watch() {
        // The monitor hands over a network or null, and each change is handled on the scope.
        val monitor = NetworkMonitor(scope) { network -> scope.launch { onNetworkChanged(network as Network?) } }
        // Registry events refresh the engine's network state only while the run is live.
        networks = NetworkRegistry(this, monitor) { scope.launch { if (running) KLSystemNetworkManager.refreshNetworkState() } }
            .also { it.register() }
        SsidSuspendWatcher.listener = { verdict -> scope.launch { applySsidSuspend(verdict) } }
        // The watcher is registered with the notification center once per process; later runs only
        // replace its listener.
        if (SsidSuspendWatcher.registered.compareAndSet(false, true)) {
            KLNotificationCenter.register("KLSSIDSuspendStateChangedNotification", SsidSuspendWatcher)
        }
        // The notifier reads monitor.noNetwork to learn whether any network is present.
        val notifier = EventNotifier(this, settings, notificationManager, { log(it) }) { monitor.noNetwork }
        KLReportManager.listener = { event ->
            scope.launch { ChuteBackgroundTask(0, proxyGate, notifier, event).run(this) }
        }
        // The current suspend state is applied once, so a run that starts on a suspending network
        // closes its listeners right away.
        applySsidSuspend(SsidSuspendWatcher.getSuspendState())
    }

    private fun onNetworkChanged(network: Network?) {
        // Changes are ignored while stopping or before the run is live.
        if (proxyGate.stopping || !running) return
        log("Underlying network changed network=" + (network?.toString() ?: "none"))
        KLRunManager.networkChanged()
        // A null network sets pausedByNetwork to true; any other network sets it to false.
        VpnController.setState(VpnController.stateStore.value.copy(pausedByNetwork = network == null))
    }

    /** On a network the SSID settings suspend on, the listeners close; leaving it opens them again. */
    private fun applySsidSuspend(verdict: SsidSuspendVerdict) {
        // Only transitions act: an active verdict while already suspended, or an inactive one
        // while not suspended, changes nothing.
        if (proxyGate.stopping || !running) return
        val ssid = suspendedSsid
        if (verdict.active && ssid == null) {
            val selector = verdict.selector.orEmpty()
            // A null selector is stored as "", which is still non-null, so a later inactive
            // verdict resumes the listeners.
            suspendedSsid = selector
            KLProxyServerManager.stopHTTPProxyServer()
            KLProxyServerManager.stopSOCKS5ProxyServer()
            log("Local proxy suspended: on " + selector.ifBlank { "a suspending network" })
            VpnController.setState(VpnController.stateStore.value.copy(suspendedBySsid = selector))
            notificationManager.postNotification(12, getString(R.string.app_name), getString(R.string.main_suspended_by_ssid, selector))
        } else if (!verdict.active && ssid != null) {
            suspendedSsid = null
            log("Local proxy resumed: left " + ssid.ifBlank { "the suspended network" })
            notificationManager.postAction(12)
            // Listeners reopen in the reverse order of their closing, HTTP first.
            KLProxyServerManager.tryStartHTTPProxyServer()
            KLProxyServerManager.tryStartSOCKS5ProxyServer()
            VpnController.setState(VpnController.stateStore.value.copy(suspendedBySsid = null))
        }
    }

    /**
     * Runs the selected configuration again with this run's listener settings; a configuration
     * that cannot be read leaves the running one in place.
     */
    internal fun reloadConfiguration() {
        // The listener address and auth follow the same rules as startProxy, read from the current
        // settings; failures are only logged.
        if (!running) return
        runCatching {
            val configuration = ConfigurationRepository(this).requireValidSelection()
            val lanAllowed = settings.prefs.getBoolean("allow_lan_access", false)
            val bindAddr = if (lanAllowed) "0.0.0.0" else "127.0.0.1"
            configuration.socksInterface = bindAddr
            configuration.httpInterface = bindAddr
            configuration.allowWifiAccess = lanAllowed
            configuration.authArray = if (lanAllowed) listOf("${settings.localProxyUsername}:${settings.localProxyPassword}") else emptyList()
            val fallbackPolicy = settings.selectedGlobalPolicyShownName
            val policy = settings.selectedGlobalPolicyName.ifBlank { fallbackPolicy }
            ChuteCoreManager.applyConfiguration(configuration, policy, fallbackPolicy, settings.outboundMode)
        }.onSuccess { log("Local proxy reloaded the selected configuration") }
            .onFailure { log("Local proxy reload failed error=${it.message ?: it}") }
    }

    /** Redraws the running notification, e.g. after the core selected another policy. */
    private fun refreshNotification() {
        // Does nothing once the run is not live or has stopped.
        if (!running || stopped) return
        notificationManager.postStatus(VpnStatus.RUNNING, buildNotificationTitle(), buildNotificationText(VpnController.stateStore.value.traffic))
    }

    private fun buildNotificationTitle(): String {
        if (!settings.prefs.getBoolean("notification_shows_policy", true)) {
            return getString(R.string.app_name)
        }
        // The policy shown comes from the core's current policy, then the selected name, then the
        // shown name, then "--".
        val policy = ChuteCoreManager.currentPolicyName()
            ?: settings.selectedGlobalPolicyName.ifBlank { settings.selectedGlobalPolicyShownName.ifBlank { "--" } }
        return getString(R.string.notif_local_title_with_policy, policy)
    }

    private fun buildNotificationText(traffic: TrafficState): String {
        val endpoints = proxyEndpoints
        // Before the endpoints exist, the starting text stands in for the addresses.
        val addressText = if (endpoints == null) {
            getString(R.string.notif_local_starting_text)
        } else {
            getString(R.string.notif_local_running_addresses, endpoints.socksAddress, endpoints.httpAddress)
        }
        // When traffic display is off, only the address line is shown; otherwise the traffic line
        // is added below it.
        if (!settings.prefs.getBoolean("notification_shows_traffic", true)) return addressText
        val rxSpeed = formatTraffic(traffic.rxSpeed, perSecond = true)
        val txSpeed = formatTraffic(traffic.txSpeed, perSecond = true)
        val rxTotal = formatTraffic(traffic.rxTotal, perSecond = false)
        val txTotal = formatTraffic(traffic.txTotal, perSecond = false)
        val trafficText = getString(R.string.notif_traffic_format, rxSpeed, txSpeed, rxTotal, txTotal)
        return "$addressText\n$trafficText"
    }

    /**
     * Polls the loopback port until a connection succeeds or 20 seconds pass. Each try takes up to
     * 200 ms to connect plus a 250 ms sleep, so about 44 tries fit; on timeout it throws with the
     * last connect error as the cause.
     */
    private fun waitForSocksPort(port: Int) {
        val deadline = System.currentTimeMillis() + 20_000
        var lastError: Exception? = null
        while (System.currentTimeMillis() < deadline) {
            proxyGate.checkActive()
            try {
                Socket().use { socket ->
                    socket.connect(InetSocketAddress("127.0.0.1", port), 200)
                }
                return
            } catch (e: Exception) {
                lastError = e
            }
            Thread.sleep(250)
        }
        throw IllegalStateException(getString(R.string.notif_local_socks_not_ready, port), lastError)
    }

    /**
     * formatBytes returns the number and the unit as separate entries; speeds get "/s", e.g. "1.2
     * MB/s", while totals are trimmed.
     */
    private fun formatTraffic(value: Long, perSecond: Boolean): String {
        val scaled = NetworkUtils.formatBytes(value, perSecond)
        return if (perSecond) {
            "${scaled[0]} ${scaled[1]}/s"
        } else {
            "${scaled[0].trim()} ${scaled[1]}".trim()
        }
    }

    private fun acquireWifiLock() {
        // The lock is taken once per run; failures are only logged.
        if (wifiLock != null) return
        runCatching {
            val wifi = applicationContext.getSystemService(WIFI_SERVICE) as WifiManager
            wifiLock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "Chute:localProxy")
                .apply {
                    // Without reference counting, the single release in releaseWifiLock frees the
                    // lock.
                    setReferenceCounted(false)
                    acquire()
                }
            Log.i("ChuteLocalProxyService", "wifi lock acquired for LAN access")
        }.onFailure {
            Log.w("ChuteLocalProxyService", "Unable to acquire wifi lock: ${it.message}")
        }
    }

    private fun releaseWifiLock() {
        wifiLock?.runCatching {
            if (isHeld) release()
        }?.onFailure {
            Log.w("ChuteLocalProxyService", "Unable to release wifi lock: ${it.message}")
        }
        // The field is cleared even when the release fails, so the next run creates a new lock.
        wifiLock = null
    }

    /**
     * A failed session finish is logged and not thrown, so the cleanup below always runs. It
     * clears the listeners, the SSID suspension and the wifi lock, and releases the core only when
     * this run owns it.
     */
    private fun endSession(status: String, errorMessage: String?) {
        runCatching {
            sessionStore.finishSession(session?.runId, status, errorMessage)
        }.onFailure {
            Log.w("ChuteLocalProxyService", "Could not finish session", it)
        }
        session = null
        starting = false
        running = false
        proxyEndpoints = null
        networks?.unregister()
        networks = null
        SsidSuspendWatcher.listener = null
        KLReportManager.listener = null
        suspendedSsid = null
        releaseWifiLock()
        if (sessionOwned) {
            sessionOwned = false
            ChuteCoreManager.release()
        }
    }

    private companion object {
    }
}
