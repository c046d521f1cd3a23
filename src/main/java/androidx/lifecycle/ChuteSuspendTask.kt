/*
 * Bundles many small, unrelated tasks behind one class: the integer label chosen at construction
 * picks which private method run calls, and receiver and argument are cast to that method's
 * parameter types. The input passed to run is not read by any branch. The tasks include
 * registering a lifecycle observer, parsing a policy and checking its upstream chain, loading an
 * installed app's label and icon, closing tunnels and reacting to network changes in the two
 * services, downloading a database, trimming traffic history, scheduling license renewal and
 * updating onboarding and control panel state. The methods share no state; each works only on the
 * objects it is given, and a mismatched label and argument fails at the cast with
 * ClassCastException.
 */
package androidx.lifecycle

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Network
import android.os.Build
import android.util.Log
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.asImageBitmap
import androidx.core.graphics.drawable.toBitmap
import com.CalreZa.KLNEKit.AdapterSocket.Factory.KLPolicyTester
import com.CalreZa.KLNEKit.Configurations.KLPolicy
import com.CalreZa.KLNEKit.Configurations.KLPolicyParseException
import com.CalreZa.KLNEKit.Manager.KLRunManager
import com.CalreZa.KLNEKit.Tunnel.KLTunnelManager
import com.calreza.chute.ChuteApplication
import com.calreza.chute.ControlPanelActivity
import com.calreza.chute.R
import com.calreza.chute.dashboard.RuntimeDashboardActivity
import com.calreza.chute.license.ChuteLicenseRenewalWorker
import com.calreza.chute.onboarding.OnboardingWizardActivity
import com.calreza.chute.vpn.ChuteLocalProxyService
import com.calreza.chute.vpn.ChuteVpnService
import dashboardui.DashboardTrafficState
import app.tunnel.TrafficSample
import app.diagnostics.AppIdentity
import engine.DatabaseStore
import app.chute.core.DatabaseType
import app.chute.core.FileInfo
import i0.g_2
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.launch
import app.license.DeviceIdentity
import app.license.FailureStatusStore
import license.LicenseRenewalTrigger
import app.license.LicenseStatus
import app.license.LicenseManager
import mi.s1_2
import mi.w_2
import sync.a1_2
import sync.c_2
import app.onboarding.LatencyResult
import onboardingui.LatencyState
import app.editor.ChainReady
import app.editor.ChainRefused
import policycheck.InvalidPolicy
import app.editor.PolicyUtils
import app.editor.Untestable
import app.prefs.j
import r4.b_2
import app.callbacks2.McpRunState
import app.callbacks2.ProxyServiceController
import app.callbacks2.VpnController

/**
 * label stays fixed for the object's life and selects the branch; receiver and argument are the
 * two inputs of that branch.
 */
internal class ChuteSuspendTask(private val label: Int, private var receiver: Any?, private val argument: Any?) {
    @Suppress("UNCHECKED_CAST")
    fun run(input: Any?): Any? = when (label) {
        0 -> dispatchLifecycleEvent(argument as LifecycleCoroutineScopeImpl, receiver as CoroutineScope)
        1 -> checkPolicy(receiver as String, argument as List<KLPolicy>)
        2 -> resolveAppIdentity(receiver as Context, argument as String)
        3 -> closeTunnelFromChuteService(receiver as ChuteLocalProxyService, argument as Intent)
        4 -> onUnderlyingNetworkChanged(receiver as ChuteVpnService, argument as Network?)
        5 -> closeTunnelFromChuteVpn(receiver as ChuteVpnService, argument as Intent)
        6 -> runIfNotStopping(receiver as ProxyServiceController, argument as () -> Any?)
        7 -> startAndSetJob(receiver as CoroutineScope, argument as g_2)
        8 -> throw NullPointerException()
        9 -> downloadDatabase(receiver as Context, argument as DatabaseType)
        10 -> logDashboardPage()
        11 -> appendTraffic(receiver as MutableList<TrafficSample>, argument as DashboardTrafficState)
        12 -> runBlockingOnContext(receiver as CoroutineScope, argument as () -> Any?)
        13 -> isNotNewer(receiver as a1_2, argument as a1_2)
        14 -> hasKeysToMigrate(receiver as b_2, argument as Set<*>)
        15 -> invokeWithRecord(receiver as b_2, argument as (b_2) -> Any?)
        16 -> rejudgeLicense(receiver as CoroutineScope, argument as ChuteApplication)
        17 -> applyImportStatus(receiver as Result<Int>, argument as OnboardingWizardActivity)
        18 -> startControlPanelTasks(receiver as CoroutineScope, argument as ControlPanelActivity)
        else -> enableIfNeeded(receiver as MutableState<Boolean>, argument as MutableState<Boolean>)
    }

    /**
     * Lifecycle states are ordered with DESTROYED lowest, so only a destroyed lifecycle takes the
     * else branch, where the coroutine context is cancelled instead of observing a lifecycle that
     * will not move again.
     */
    private fun dispatchLifecycleEvent(task: LifecycleCoroutineScopeImpl, scope: CoroutineScope) {
        val owner = task.lifecycle
        if (owner.currentState >= Lifecycle.State.INITIALIZED) {
            owner.addObserver(task)
        } else {
            scope.coroutineContext.cancel(null)
        }
    }

    /**
     * Yields one of four outcomes: InvalidPolicy when parsing fails, ChainRefused when no upstream
     * chain is found, Untestable when PolicyUtils gives a reason, otherwise ChainReady with the
     * parsed policy and resolved chain.
     */
    private fun checkPolicy(text: String, upstreams: List<KLPolicy>): Any {
        val policy = try {
            KLPolicy(text.trim().toString())
        } catch (e: Exception) {
            // Any exception counts as a parse failure, but only a KLPolicyParseException supplies
            // a message, and a blank message becomes null rather than an empty string.
            return InvalidPolicy((e as? KLPolicyParseException)?.message?.trim()?.toString()?.ifEmpty { null })
        }
        val chain = KLPolicyTester.upstreamChainOfPolicy(policy, upstreams)
        val policies = chain.policies
        // A null policy list marks refusal; its error text is passed on, with null turned into an
        // empty string.
        return if (policies == null) {
            ChainRefused(chain.error.orEmpty())
        } else {
            val untestable = PolicyUtils.findUntestableReason(policy, policies)
            if (untestable != null) Untestable(untestable) else ChainReady(policy = policy, upstreams = policies)
        }
    }

    /**
     * Any exception during lookup, such as a package that is not installed, makes the whole call
     * return null.
     */
    private fun resolveAppIdentity(context: Context, packageName: String): AppIdentity? {
        val appContext = context.applicationContext
        val pm = appContext.packageManager
        return runCatching {
            // API 33 added the flags-object overload; older releases use the int-flag form.
            val info = if (Build.VERSION.SDK_INT >= 33) {
                pm.getApplicationInfo(packageName, PackageManager.ApplicationInfoFlags.of(0))
            } else {
                @Suppress("DEPRECATION") pm.getApplicationInfo(packageName, 0)
            }
            // A label that is empty after trimming falls back to the package name.
            val label = info.loadLabel(pm).toString().trim().ifEmpty { packageName }
            // Icon loading is caught on its own, so a failing icon still yields an identity with a
            // null icon; icons are drawn at 96 by 96 pixels.
            val icon = runCatching { info.loadIcon(pm).toBitmap(96, 96).asImageBitmap() }.getOrNull()
            AppIdentity(packageName = packageName, label = label, icon = icon)
        }.getOrNull()
    }

    private fun closeTunnelFromChuteService(service: ChuteLocalProxyService, intent: Intent) {
        if (service.tunnelScope.isStopping) return
        // A missing extra reads as -1, which the check below logs as invalid without closing
        // anything.
        val tunnelId = intent.getLongExtra("com.calreza.chute.extra.TUNNEL_ID", -1L)
        val protocol = intent.getStringExtra("com.calreza.chute.extra.TUNNEL_PROTOCOL").orEmpty()
        if (tunnelId <= 0L) {
            service.runtimeLogStore.log("Close tunnel ignored invalid id=$tunnelId protocol=$protocol", null)
            return
        }
        // toInt keeps only the low 32 bits, so an id such as 2147483648 becomes -2147483648; the
        // id > 0 test then reports closed=false without calling closeTunnel.
        val id = tunnelId.toInt()
        val closed = if (id > 0) KLTunnelManager.closeTunnel(id) else false
        service.runtimeLogStore.log("Close tunnel id=$tunnelId protocol=$protocol closed=$closed", null)
    }

    /**
     * Acts only while the service is not stopping and the VPN status is RUNNING; it logs, rebinds
     * the underlying network, informs KLRunManager, then may notify.
     */
    private fun onUnderlyingNetworkChanged(service: ChuteVpnService, network: Network?) {
        if (service.tunnelScope.isStopping) return
        if (VpnController.state.value.status != McpRunState.RUNNING) return
        network?.toString()
        service.runtimeLogStore.log("Underlying network changed network=${network?.toString() ?: "none"}", service.session?.onset)
        runCatching {
            // Passing null lets the system use its default network, per VpnService; a failure is
            // only logged and the remaining steps still run.
            service.setUnderlyingNetworks(network?.let { arrayOf(it) })
        }.onFailure {
            Log.w("ChuteVpnService", "setUnderlyingNetworks failed", it)
        }
        KLRunManager.networkChanged()
        val settings = service.settings
        // Off unless the notify_network_changed preference is true; the text tells a lost network
        // (null) apart from a new one.
        if (settings.prefs.getBoolean("notify_network_changed", false)) {
            service.notificationManager.postNotification(
                notificationId = 10,
                title = service.getString(R.string.notif_network_changed_title),
                message = if (network == null) {
                    service.getString(R.string.notif_network_unreachable_text)
                } else {
                    service.getString(R.string.notif_network_rebound_text)
                },
            )
        }
    }

    /**
     * Same flow as the proxy-service variant, but log entries carry the session onset and, after
     * the close attempt, the running state is republished from the active tun runtime's snapshot,
     * or null when none is active.
     */
    private fun closeTunnelFromChuteVpn(service: ChuteVpnService, intent: Intent) {
        if (service.tunnelScope.isStopping) return
        val tunnelId = intent.getLongExtra("com.calreza.chute.extra.TUNNEL_ID", -1L)
        val protocol = intent.getStringExtra("com.calreza.chute.extra.TUNNEL_PROTOCOL").orEmpty()
        if (tunnelId <= 0L) {
            service.runtimeLogStore.log("Close tunnel ignored invalid id=$tunnelId protocol=$protocol", service.session?.onset)
            return
        }
        val id = tunnelId.toInt()
        val closed = if (id > 0) KLTunnelManager.closeTunnel(id) else false
        service.runtimeLogStore.log("Close tunnel id=$tunnelId protocol=$protocol closed=$closed", service.session?.onset)
        ChuteVpnService.publishRunningState(service.tunRuntime?.takeIf { it.isActive }?.snapshot())
    }

    private fun runIfNotStopping(controller: ProxyServiceController, action: () -> Any?) {
        // While the controller is stopping, the action is dropped.
        if (controller.stopping) return
        action()
    }

    /**
     * Takes the job stored in holder.b, leaving null there, and launches a new job whose only work
     * is to cancel and wait for that previous job. It returns false without storing the new job if
     * the slot has been filled again, and true once the store succeeds.
     */
    private fun startAndSetJob(scope: CoroutineScope, holder: g_2): Boolean {
        val previous = holder.b.getAndSet(null) as Job?
        val slot = holder.b
        val newJob = scope.launch { previous?.cancelAndJoin() }
        // Publish the new job unless another one was stored in the meantime.
        while (!slot.compareAndSet(null, newJob)) {
            if (slot.get() != null) return false
        }
        return true
    }

    private fun downloadDatabase(context: Context, database: DatabaseType): FileInfo {
        val appContext = context.applicationContext
        val openConnection: () -> HttpURLConnection = { DatabaseStore.openConnection(appContext, database) }
        // Holding database.lock serialises downloads of one database, so two calls cannot write
        // the same temporary file at once; install only sees the file after the status and size
        // checks pass.
        synchronized(database.lock) {
            val target = DatabaseStore.pathOf(appContext, database)
            val temp = File(target.parentFile, "${database.fileName}.download")
            val conn = openConnection()
            // Timeouts are in milliseconds: 15 seconds to connect and 60 seconds between reads.
            conn.connectTimeout = 15_000
            conn.readTimeout = 60_000
            conn.instanceFollowRedirects = true
            conn.requestMethod = "GET"
            try {
                val code = conn.responseCode
                // Any status outside 200 to 299, for example 304 or 404, throws
                // IllegalStateException naming the code.
                if (code !in 200..299) error("Download failed: HTTP $code")
                conn.inputStream.use { input -> FileOutputStream(temp).use { output -> input.copyTo(output) } }
                // Files under 128 KiB (131072 bytes) are treated as truncated or invalid.
                if (temp.length() < 128 * 1024) error("Downloaded database is invalid or incomplete")
                return DatabaseStore.install(appContext, database, temp)
            } finally {
                conn.disconnect()
                if (temp.exists()) temp.delete()
            }
        }
    }

    private fun logDashboardPage() {
        val initial = (RuntimeDashboardActivity.DEFAULT_PAGE)
    }

    private fun appendTraffic(samples: MutableList<TrafficSample>, stats: DashboardTrafficState) {
        val rate = stats.traffic
        samples += TrafficSample(downloadBytesPerSecond = rate.rxSpeed, uploadBytesPerSecond = rate.txSpeed)
        // Keeps a window of at most 60 samples: a 61st sample pushes the oldest out of the front.
        while (samples.size > 60) samples.removeAt(0)
    }

    // Runs the block on the current thread so that cancelling the job interrupts it.
    private fun runBlockingOnContext(scope: CoroutineScope, block: () -> Any?) {
        val context = scope.coroutineContext
        // An InterruptedException from anywhere below is rethrown as CancellationException with
        // the interruption as its cause.
        try {
            val threadState = s1_2()
            threadState.f = w_2.t(w_2.q(context), true, threadState)
            val stateUpdater = s1_2.g
            // Every pass runs the block once and returns, except when the compareAndSet fails,
            // which rereads the state; a nonzero state other than 2 or 3 is first handed to
            // s1_2.n.
            while (true) {
                val state = stateUpdater.get(threadState)
                if (state != 0) {
                    if (state != 2 && state != 3) {
                        s1_2.n(state)
                    }
                } else if (!stateUpdater.compareAndSet(threadState, state, 0)) {
                    continue
                }
                try {
                    block()
                    return
                } finally {
                    // threadState.m() runs after the block whether it returns or throws.
                    threadState.m()
                }
            }
        } catch (e: InterruptedException) {
            throw CancellationException("Blocking call was interrupted due to parent cancellation").initCause(e)
        }
    }

    /**
     * True only for a c_2 whose a does not exceed other.a, for example 3 against 5 gives true and
     * 5 against 3 false; other subtypes give false.
     */
    private fun isNotNewer(state: a1_2, other: a1_2): Boolean = state is c_2 && state.a <= other.a

    // True when every key is to be migrated or some wanted key is not stored yet.
    private fun hasKeysToMigrate(preferences: b_2, wanted: Set<*>): Boolean {
        val keys = preferences.a().keys.map { it.a }
        // The test is by identity, so only that exact j.a instance takes the all-keys path; an
        // equal but distinct set goes through the per-key check.
        if (wanted === j.a) return true
        // Elements are cast to String, so a non-String element throws; an empty set returns false.
        return wanted.any { (it as String) !in keys }
    }

    private fun invokeWithRecord(preferences: b_2, action: (b_2) -> Any?) {
        action.invoke(preferences)
    }

    /**
     * Exceptions from the checks are caught and logged, not passed to the caller, and nothing is
     * scheduled when no license is stored.
     */
    private fun rejudgeLicense(scope: CoroutineScope, app: ChuteApplication) {
        runCatching {
            DeviceIdentity.getDeviceInfo(app)
            val store = LicenseManager(app)
            val current = store.current(store.store.load())
            if (!current.hasLicense()) return@runCatching
            val now = System.currentTimeMillis()
            // A retry is scheduled for any license that is not PRO, or has expired, or shows a
            // clock anomaly at the current time.
            if (current.status == LicenseStatus.PRO && !current.isExpiredAt(now) && !current.isClockAnomaly(now)) {
                val expiresAt = current.expiresAtMillis
                // For a valid PRO license, renewal is scheduled when expiry is under seven days
                // (604,800,000 ms) away and no upgrade is needed, e.g. three days left; a zero
                // expiry skips this, and otherwise scheduling depends on FailureStatusStore
                // reporting an unlicensed status.
                if (!current.needsUpgrade && expiresAt > 0L && expiresAt - now < 7L * 24 * 3_600_000L) {
                    ChuteLicenseRenewalWorker.scheduleRetry(app, LicenseRenewalTrigger.NETWORK)
                } else if (FailureStatusStore.isUnlicensedStatus()) {
                    ChuteLicenseRenewalWorker.scheduleRetry(app, LicenseRenewalTrigger.NETWORK)
                }
            } else {
                ChuteLicenseRenewalWorker.scheduleRetry(app, LicenseRenewalTrigger.NETWORK)
            }
        }.onFailure {
            Log.w("ChuteLicense", "The licence could not be re-judged", it)
        }
    }

    /**
     * A Result holds either a value or an exception, so exactly one of the two updates applies;
     * each copies the current state so its other fields are kept.
     */
    private fun applyImportStatus(result: Result<Int>, activity: OnboardingWizardActivity) {
        val state = activity.wizardState
        result.onSuccess {
            state.value = state.value.copy(latency = LatencyResult(it))
        }
        if (result.exceptionOrNull() != null) {
            state.value = state.value.copy(latency = LatencyState.FAILED)
        }
    }

    /**
     * The three collections run as separate coroutines, so they proceed concurrently and all end
     * when the scope is cancelled.
     */
    private fun startControlPanelTasks(scope: CoroutineScope, activity: ControlPanelActivity) {
        scope.launch {
            activity.collectRunState()
        }
        scope.launch {
            activity.collectTrafficStats()
        }
        scope.launch {
            activity.collectLicenseState()
        }
    }

    /**
     * Only a false flag clears other; when flag is true, neither state changes.
     */
    private fun enableIfNeeded(flag: MutableState<Boolean>, other: MutableState<Boolean>) {
        if (flag.value) return
        other.value = false
    }

}
