package com.calreza.chute.vpn

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.wifi.WifiManager
import android.os.IBinder
import android.os.SystemClock
import android.util.Log
import callbacks.WeakObjectRef
import com.CalreZa.KLNEKit.Manager.KLNetworkProtectManager
import com.CalreZa.KLNEKit.Manager.KLProxyServerManager
import com.calreza.chute.ChuteApplication
import com.calreza.chute.R
import core.ChuteCore
import core.ProxyEndpoints
import app.chute.core.TrafficState
import app.diagnostics.AppDiagnostics
import app.diagnostics.NetworkAddressFinder
import diagnostics.OwnerAction
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch
import locale.LocaleContextWrapper
import preferences.AppSettings
import preferences.ProxyMode
import app.transport.ConfigurationRepository
import app.session.SessionInfo
import app.session.SessionStore
import util.ProxyConfigFactory
import app.util2.SsidAccessNotifier
import util.StartModeResolver
import app.callbacks2.McpRunState
import app.callbacks2.ProxyServiceController
import app.callbacks2.VpnController
import app.callbacks2.VpnNotificationManager
import app.callbacks2.VpnSnapshot

/**
 * Foreground service that runs the core as a local SOCKS and HTTP proxy and publishes its state
 * under ProxyMode.LOCAL_PROXY. Start work runs on the gate scope, and every stop path ends in
 * endSession.
 */
class ChuteLocalProxyService : Service() {
    private val proxyGate = ProxyServiceController("chute-local-proxy")
    private val scope = proxyGate.scope
    private lateinit var notificationManager: VpnNotificationManager
    @Volatile private var stopped = false
    @Volatile private var started = false

    private lateinit var settings: AppSettings
    private lateinit var runtimeLogStore: AppDiagnostics
    /**
     * The first access runs ensureReady and clears the startup runtime directories. endSession
     * touches this too, so a destroy without a start still does that work.
     */
    private val sessionStore: SessionStore by lazy {
        ChuteRuntimeDoctor.ensureReady(this)
        SessionStore(this)
            .also { it.cleanupStartupRuntimeDirs() }
    }
    private var wifiLock: WifiManager.WifiLock? = null

    private var proxyEndpoints: ProxyEndpoints? = null
    @Volatile private var session: SessionInfo? = null
    private var starting = false
    private var running = false
    private var sessionOwned = false
    private var lastStatus: VpnSnapshot? = null

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleContextWrapper.wrap(newBase))
    }

    override fun onCreate() {
        super.onCreate()
        notificationManager = VpnNotificationManager(this, 12)
        settings = AppSettings(this)
        runtimeLogStore = AppDiagnostics(this)
        scope.launch { ChuteRuntimeDoctor.ensureReadyBackground(this@ChuteLocalProxyService) }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        notificationManager.shuttingDown = true
        if (started && !stopped) {
            VpnController.setState(VpnSnapshot(status = McpRunState.STOPPING, serviceMode = ProxyMode.LOCAL_PROXY))
        }
        proxyGate.shutdown {
            endSession("service_destroyed", "")
        }
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val action = intent?.action
        scope.launch {
            ChuteRuntimeDoctor.ensureEssentialBackground(this@ChuteLocalProxyService)
        }
        // The left-on flag is updated before dispatch, so STOP and the command actions also change
        // it. It is only written when the resolved value differs.
        val previousIntent = settings.preferences.getBoolean("local_proxy_left_on", false)
        val nextIntent = StartModeResolver.resolveLeftOn(action, previousIntent)
        if (nextIntent != previousIntent) {
            settings.preferences.edit().putBoolean("local_proxy_left_on", nextIntent).apply()
        }
        when (action) {
            // A null action falls through to plan resolution like START_VPN, which then relies on
            // the stored left-on flag.
            null -> Unit
            "com.calreza.chute.STOP_VPN" -> {
                notificationManager.shuttingDown = true
                if (started && !stopped) {
                    VpnController.setState(VpnSnapshot(status = McpRunState.STOPPING, serviceMode = ProxyMode.LOCAL_PROXY))
                }
                proxyGate.stopAndWait {
                    reportStopped()
                }
                return START_NOT_STICKY
            }
            "com.calreza.chute.START_VPN" -> Unit
            "com.calreza.chute.CLOSE_TUNNEL" -> {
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
            settings.preferences.getBoolean("local_proxy_left_on", false)
        )
        // No plan means nothing should start. The status is described and only this start id is
        // stopped, so other pending starts are unaffected.
        if (plan == null) {
            scope.launch { ProxyCommandProcessor.processCommand(this@ChuteLocalProxyService, CoreCommand.DescribeStatus) }
            stopSelf(startId)
            return START_NOT_STICKY
        }
        if (plan.requiresActiveMode && !VpnController.isModeActive(ProxyMode.LOCAL_PROXY)) {
            scope.launch { ProxyCommandProcessor.processCommand(this@ChuteLocalProxyService, CoreCommand.DescribeStatus) }
            stopSelf(startId)
            return START_NOT_STICKY
        }
        if (plan.switchesMode) {
            scope.launch { ProxyCommandProcessor.processCommand(this@ChuteLocalProxyService, CoreCommand.SwitchProxyMode) }
        }
        // Set before foreground promotion so that onDestroy and applyStatus publish STOPPING for
        // this run.
        started = true
        try {
            val gate = proxyGate
            val startTask = { startProxy(plan.allowSsidAccess) }
            // Only go to the foreground and start when the gate is not already stopping.
            if (!gate.stopping) {
                // Promotion can throw a RuntimeException when the platform refuses it. The catch
                // below then marks the run stopped without ever starting the proxy.
                notificationManager.startForeground(
                    this,
                    getString(R.string.app_name),
                    getString(R.string.notif_local_starting_text),
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
                )
                // startProxy blocks on the latch, socket connects and sleeps, so it runs off the
                // main thread.
                gate.scope.launch { startTask() }
                return START_STICKY
            }
            stopSelf(startId)
            return START_NOT_STICKY
        } catch (e: RuntimeException) {
            Log.w("ChuteLocalProxyService", "Foreground promotion rejected", e)
            // stopped is set here, so a later applyStatus returns early. lastStatus keeps FAILED
            // while listeners only see STOPPING.
            proxyGate.stopping = true
            notificationManager.shuttingDown = true
            stopped = true
            val message = e.message ?: e.toString()
            lastStatus = VpnSnapshot(status = McpRunState.FAILED, error = message, serviceMode = ProxyMode.LOCAL_PROXY)
            VpnController.setState(VpnSnapshot(status = McpRunState.STOPPING, serviceMode = ProxyMode.LOCAL_PROXY))
            stopSelf(startId)
            return START_NOT_STICKY
        }
    }

    private fun reportStopped() {
        applyStatus(VpnSnapshot(status = McpRunState.STOPPED, serviceMode = ProxyMode.LOCAL_PROXY))
    }

    private fun startProxy(allowSsidAccess: Boolean) {
        // The checkNotStopping calls between steps let a stop request end the start before the
        // next side effect.
        proxyGate.checkNotStopping()
        // Duplicate starts are dropped. Both flags are cleared in the finally block and in
        // endSession.
        if (starting || running) {
            runtimeLogStore.logMessage("Local proxy start ignored because it is already starting or running", null)
            return
        }
        starting = true
        VpnController.setState(VpnSnapshot(status = McpRunState.STARTING, serviceMode = ProxyMode.LOCAL_PROXY))
        notificationManager.notifyStatus(McpRunState.STARTING, getString(R.string.app_name), getString(R.string.notif_local_starting_text))

        try {
            try {
                // An interrupt restores the thread flag and carries on rather than aborting the
                // start.
                ChuteApplication.startLatch.await()
            } catch (e: InterruptedException) {
                Thread.currentThread().interrupt()
                Log.w("ChuteApplication", "Interrupted while waiting for Trojan TLS migration", e)
            }
            proxyGate.checkNotStopping()
            KLNetworkProtectManager.setProtectSocket(null)
            KLNetworkProtectManager.setProtectDatagramSocket(null)

            val repository = ConfigurationRepository(this)
            val document = repository.loadDocument()
            val c = repository.loadConfiguration()
            val session = sessionStore.startSession(document?.fileName ?: "--")
            this.session = session
            runtimeLogStore.logMessage("Session started runId=${session.id} configuration=${document?.fileName ?: "--"} (local proxy)", session.id)
            SsidAccessNotifier.notifySsidAccess(this, document, settings, notificationManager, allowSsidAccess) { access ->
                runtimeLogStore.logMessage("SSID access allowed ssid=${access.ssid}", session.id)
            }
            proxyGate.checkNotStopping()
            // Set only after the session exists. endSession releases the core only while this is
            // true.
            sessionOwned = true
            ChuteCore.markSession(this, session.id)

            val lanAllowed = settings.preferences.getBoolean("allow_lan_access", false)
            // Without LAN access both listeners bind to loopback only. With it they bind to all
            // interfaces.
            val bindAddr = if (lanAllowed) "0.0.0.0" else "127.0.0.1"
            c.setSocksInterface(bindAddr)
            c.setHttpInterface(bindAddr)
            c.setAllowWifiAccess(lanAllowed)
            val username = settings.proxyUser()
            c.setAuthArray(ProxyConfigFactory.authArray(username, settings.proxyPassword(), lanAllowed))
            val fallbackPolicy = settings.fallbackPolicy()
            // A blank stored policy falls back to the fallback policy.
            val policy = settings.policyName().ifBlank { fallbackPolicy }

            proxyGate.checkNotStopping()
            ChuteCore.applyConfiguration(c, fallbackPolicy, policy, settings.dnsMode())

            proxyGate.checkNotStopping()
            ChuteCore.registerCallback(WeakObjectRef(19, this))
            // RUNNING is not reported until the SOCKS port accepts a local connection.
            waitForSocksPort(KLProxyServerManager.socksPort())
            proxyGate.checkNotStopping()

            // The LAN address is advertised only when LAN access is allowed and SSID access is
            // active. Otherwise the host is passed as null.
            val advertiseLan = lanAllowed && ChuteCore.isSsidAccessActive()
            val socksHost = if (advertiseLan) NetworkAddressFinder.getLocalIpAddress() else null
            proxyEndpoints = ProxyConfigFactory.endpoints(
                KLProxyServerManager.socksPort(),
                KLProxyServerManager.httpPort(),
                socksHost,
                settings.proxyUser(),
                settings.proxyPassword(),
                advertiseLan
            ).also {
                it.socksEndpoint()
                it.httpEndpoint()
            }
            val dnsMode = settings.dnsMode()
            runtimeLogStore.logMessage(
                "Local proxy running socks=${proxyEndpoints!!.socksEndpoint()} " +
                    "http=${proxyEndpoints!!.httpEndpoint()} lan=$advertiseLan " +
                    "auth=${!proxyEndpoints!!.username.isNullOrBlank() && !proxyEndpoints!!.password.isNullOrBlank()}",
                session.id
            )
            if (advertiseLan) {
                acquireWifiLock()
            }

            // running is set before RUNNING is published, so a second start during publication is
            // ignored.
            running = true
            VpnController.setState(VpnSnapshot(
                status = McpRunState.RUNNING,
                serviceMode = ProxyMode.LOCAL_PROXY,
                connectedSince = SystemClock.elapsedRealtime()
            ))
            notificationManager.notifyStatus(McpRunState.RUNNING, buildNotificationTitle(), buildNotificationText(TrafficState()))
        } catch (e: CancellationException) {
            reportStopped()
        } catch (e: Throwable) {
            Log.e("ChuteLocalProxyService", "Start local proxy failed", e)
            runtimeLogStore.logMessage("Local proxy start failed error=${e.message ?: e}", null)
            val message = e.message ?: e.toString()
            // A null exception message falls back to toString so the FAILED state always carries
            // text.
            applyStatus(VpnSnapshot(status = McpRunState.FAILED, error = message, serviceMode = ProxyMode.LOCAL_PROXY))
        } finally {
            starting = false
        }
    }

    private fun applyStatus(status: VpnSnapshot) {
        // Setting stopping first makes an in-flight startProxy abort at its next check. The
        // stopped guard makes the rest run at most once.
        proxyGate.stopping = true
        notificationManager.shuttingDown = true
        if (stopped) {
            return
        }
        if (started) {
            VpnController.setState(VpnSnapshot(status = McpRunState.STOPPING, serviceMode = ProxyMode.LOCAL_PROXY))
        }
        // The lowercased state name becomes the session end status, for example "failed" or
        // "stopped".
        endSession(status.status.name.lowercase(), status.error)
        try { stopForeground(STOP_FOREGROUND_REMOVE) } catch (e: Throwable) { }
        // The failure notice appears only for FAILED and only while the preference (default on)
        // allows it. A blank error uses the generic text.
        val showFailedTooltip = status.status == McpRunState.FAILED && settings.preferences.getBoolean("notification_shows_errors", true)
        val tooltipTitle = if (showFailedTooltip) getString(R.string.notif_local_failed_title) else null
        val tooltipText = if (showFailedTooltip) {
            status.error?.takeIf { it.isNotBlank() } ?: getString(R.string.notif_vpn_stopped_error_text)
        } else {
            null
        }
        notificationManager.shuttingDown = true
        if (tooltipTitle != null && tooltipText != null) {
            notificationManager.handler.post { notificationManager.notifyTerminalStop(tooltipTitle, tooltipText) }
        }
        lastStatus = status
        stopped = true
        // stopSelf without an id stops the service even if later start requests are pending.
        stopSelf()
    }

    private fun buildNotificationTitle(): String {
        if (!settings.preferences.getBoolean("notification_shows_policy", true)) {
            return getString(R.string.app_name)
        }
        // Fallback order is the core's current policy, the stored policy, the fallback policy,
        // then "--".
        val policy = ChuteCore.currentPolicyName()
            ?: settings.policyName().ifBlank { settings.fallbackPolicy().ifBlank { "--" } }
        return getString(R.string.notif_local_title_with_policy, policy)
    }

    private fun buildNotificationText(traffic: TrafficState): String {
        val endpoints = proxyEndpoints
        // Endpoints are null until startup finishes and again after endSession, so the starting
        // text is shown then.
        val addressText = if (endpoints == null) {
            getString(R.string.notif_local_starting_text)
        } else {
            getString(R.string.notif_local_running_addresses, endpoints.socksEndpoint(), endpoints.httpEndpoint())
        }
        if (!settings.preferences.getBoolean("notification_shows_traffic", true)) return addressText
        val rxSpeed = formatTraffic(traffic.rxSpeed, perSecond = true)
        val txSpeed = formatTraffic(traffic.txSpeed, perSecond = true)
        val rxTotal = formatTraffic(traffic.rxTotal, perSecond = false)
        val txTotal = formatTraffic(traffic.txTotal, perSecond = false)
        val trafficText = getString(R.string.notif_traffic_format, rxSpeed, txSpeed, rxTotal, txTotal)
        return "$addressText\n$trafficText"
    }

    /**
     * Polls for up to 20 s, with 200 ms connect timeouts and 250 ms pauses. That is at most about
     * 80 tries when refusals are instant, or 44 when every connect times out. On timeout it throws
     * with the last connect error as the cause.
     */
    private fun waitForSocksPort(port: Int) {
        val deadline = System.currentTimeMillis() + 20_000
        var lastError: Exception? = null
        while (System.currentTimeMillis() < deadline) {
            proxyGate.checkNotStopping()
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

    private fun formatTraffic(value: Long, perSecond: Boolean): String {
        val scaled = OwnerAction.formatParts(value, perSecond)
        // scaled[0] is the number and scaled[1] the unit. Rates render as "number unit/s", and
        // totals are trimmed.
        return if (perSecond) {
            "${scaled[0]} ${scaled[1]}/s"
        } else {
            "${scaled[0].trim()} ${scaled[1]}".trim()
        }
    }

    private fun acquireWifiLock() {
        // Idempotent. The lock is not reference counted, so a single release frees it.
        if (wifiLock != null) return
        runCatching {
            val wifi = applicationContext.getSystemService(WIFI_SERVICE) as WifiManager
            wifiLock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "Chute:localProxy")
                .apply {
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
        // Cleared even if release failed, so the next acquire creates a fresh lock.
        wifiLock = null
    }

    private fun endSession(status: String, errorMessage: String?) {
        // A failure to finish the session is only logged so the remaining cleanup still runs. The
        // id is null when no session was started.
        runCatching {
            sessionStore.finishSession(session?.id, status, errorMessage)
        }.onFailure {
            Log.w("ChuteLocalProxyService", "Could not finish session", it)
        }
        session = null
        starting = false
        running = false
        proxyEndpoints = null
        releaseWifiLock()
        // Cleared before release so the core is released once per owned session.
        if (sessionOwned) {
            sessionOwned = false
            ChuteCore.release()
        }
    }

    private companion object {
    }
}
