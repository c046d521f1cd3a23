/*
 * Runs one of many unrelated suspend bodies chosen by an integer kind, reading its inputs from the
 * two captured values through casts that throw ClassCastException when the caller pairs a kind
 * with the wrong types. The bodies include checking configuration and policy text, closing tunnels
 * for the proxy and VPN services, swapping a job in a shared holder, downloading a GeoIP database,
 * and updating dashboard history and onboarding state. The result is whatever the chosen branch
 * yields, so each caller must know which type its kind returns. The only shared state is what the
 * captured objects carry: a holder's job reference, a source lock, a history list or a UI state.
 */
package app.ui

import android.content.Context
import android.content.Intent
import android.net.Network
import com.CalreZa.KLNEKit.AdapterSocket.Factory.KLPolicyTester
import com.CalreZa.KLNEKit.Configurations.KLConfiguration
import com.CalreZa.KLNEKit.Configurations.KLPolicy
import com.CalreZa.KLNEKit.Configurations.KLPolicyParseException
import com.CalreZa.KLNEKit.DNS.Service.DispatchCallable
import com.CalreZa.KLNEKit.Manager.KLRunManager
import com.CalreZa.KLNEKit.Tunnel.KLTunnelManager
import com.calreza.chute.ConfigurationTextEditorActivity
import com.calreza.chute.ControlPanelActivity
import com.calreza.chute.R
import com.calreza.chute.onboarding.OnboardingWizardActivity
import com.calreza.chute.vpn.ChuteLocalProxyService
import com.calreza.chute.vpn.ChuteVpnService
import app.chute.core.GeoIpDatabaseManager
import app.chute.core.GeoIpSource
import app.crypto.mac.ActionRunner
import app.crypto.mac.EntryList
import app.dashboard.DashboardSnapshotEntry
import app.editor.PolicyGroups
import app.migration.ALL_KEYS
import app.onboarding.StepFailed
import app.onboarding.StepSucceeded
import app.remote.RemoteConfigState
import app.store.StoreData
import app.store.StoreState
import app.vpn2.ChuteVpnController
import app.vpn2.ProxyLifecycle
import app.vpn2.RunState
import app.work.JobHolder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import java.io.File
import java.net.HttpURLConnection
import java.util.concurrent.CancellationException

// Coroutine bodies selected by kind; first and second are the captured values.
internal class SuspendTask3(
    val kind: Int,
    val first: Any?,
    val second: Any?,
) {
    /**
     * The scope is used by kinds 1 and 8, which launch children into it, and by kind 2, which
     * cancels its context; the other kinds ignore it.
     */
    suspend fun run(scope: CoroutineScope): Any? =
        when (kind) {
            // Yields a display string in every case, because runCatching turns a parse exception
            // into its message, or into its toString when the message is null.
            0 ->
                runCatching {
                    val config = KLConfiguration(content = this.second as String)

                    if (config.errorLines.isEmpty()) {
                        (this.first as ConfigurationTextEditorActivity).getString(
                            R.string.editor_valid_configuration,
                        )
                    } else {
                        // Only the first eight error lines are formatted, so a text with 12 errors
                        // shows 8 newline-joined lines and drops the other four.
                        config.errorLines.take(8).joinToString("\n") {
                            (this.first as ConfigurationTextEditorActivity).getString(
                                R.string.editor_error_line_format,
                                it.lineNumber,
                                it.message,
                            )
                        }
                    }
                }.getOrElse { it.message ?: it.toString() }
            // Starts two load jobs, with indexes 0 and 1, that run side by side, and returns Unit
            // at once without waiting for either.
            1 -> {
                val activity = this.second as ControlPanelActivity
                scope.launch(
                    block = ControlPanelLoadJob(activity, null, 0),
                )

                scope.launch(
                    block = ControlPanelLoadJob(activity, null, 1),
                )
                Unit
            }
            2 -> {
                val owner = this.second as androidx.lifecycle.LifecycleCoroutineScopeImpl
                val lifecycle = owner.lifecycle

                // Every lifecycle state except DESTROYED is at least INITIALIZED, so the observer
                // is added unless the lifecycle is already destroyed, in which case this
                // coroutine's context is cancelled.
                if (lifecycle.currentState.isAtLeast(androidx.lifecycle.Lifecycle.State.INITIALIZED)) {
                    lifecycle.addObserver(owner)
                } else {
                    scope.coroutineContext.cancel()
                }
            }
            3 -> {
                val token =
                    try {
                        // Whitespace is trimmed before parsing; any parse exception ends the
                        // branch early with TestFailure2, which carries a message only for a
                        // KLPolicyParseException whose trimmed message is not empty.
                        val text = (this.second as String).trim()
                        KLPolicy(text)
                    } catch (exception: Exception) {
                        return app.editor.TestFailure2(
                            message = (exception as? KLPolicyParseException)?.message?.trim()?.ifEmpty { null },
                        )
                    }

                val result = KLPolicyTester.upstreamChainOfPolicy(token, this.first as List<*>)
                val upstreamPolicies = result.policies

                // A null policy list means the chain was refused, and a missing error reason
                // becomes an empty string.
                if (upstreamPolicies == null) {
                    app.editor.ChainRefused(
                        reason = result.error ?: "",
                    )
                } else {
                    val untestableResult =
                        PolicyGroups.buildUntestableResult(token, upstreamPolicies)

                    // An untestable result takes precedence; Ready is produced only when the chain
                    // exists and nothing marks it untestable.
                    if (untestableResult != null) {
                        app.editor.Untestable(
                            result = untestableResult,
                        )
                    } else {
                        app.editor.Ready(
                            upstreamPolicies = upstreamPolicies,
                            lastPolicy = token,
                        )
                    }
                }
            }
            4 -> {
                val service = this.first as ChuteLocalProxyService
                val intent = this.second as Intent

                // A stopped service ignores the request entirely, so nothing is logged.
                if (!service.serviceState.stopped) {
                    val tunnelId = intent.getLongExtra("com.calreza.chute.extra.TUNNEL_ID", -1L)
                    val tunnelProtocol =
                        intent.getStringExtra("com.calreza.chute.extra.TUNNEL_PROTOCOL").orEmpty()

                    // The extra defaults to -1, so an intent without a tunnel id falls into this
                    // branch and only logs.
                    if (tunnelId <= 0L) {
                        service.runtimeLogStore.log(
                            "Close tunnel ignored invalid id=$tunnelId protocol=$tunnelProtocol",
                            null,
                        )
                    } else {
                        val id = tunnelId.toInt()
                        // The second check catches ids that change when narrowed from Long:
                        // 4294967296 becomes 0, so closeTunnel is skipped and closed is logged as
                        // false.
                        val closed = id > 0 && KLTunnelManager.closeTunnel(id)

                        service.runtimeLogStore.log(
                            message = "Close tunnel id=$tunnelId protocol=$tunnelProtocol closed=$closed",
                            runId = null,
                        )
                    }
                }
                Unit
            }
            // The network change's body stands in ChuteVpnService.
            5 -> (this.first as ChuteVpnService).onUnderlyingNetworkChanged(this.second as Network?)

            6 ->
                {
                    val service = this.first as ChuteVpnService
                    val intent = this.second as Intent

                    // Same steps as kind 4, but the log entries carry the current session's run
                    // id.
                    if (!service.serviceState.stopped) {
                        val tunnelId = intent.getLongExtra("com.calreza.chute.extra.TUNNEL_ID", -1L)
                        val tunnelProtocol =
                            intent.getStringExtra("com.calreza.chute.extra.TUNNEL_PROTOCOL").orEmpty()

                        if (tunnelId <= 0L) {
                            service.runtimeLogStore.log(
                                message = "Close tunnel ignored invalid id=$tunnelId protocol=$tunnelProtocol",
                                runId = service.session?.runId,
                            )
                        } else {
                            val id = tunnelId.toInt()
                            val closed = id > 0 && KLTunnelManager.closeTunnel(id)

                            service.runtimeLogStore.log(
                                message = "Close tunnel id=$tunnelId protocol=$tunnelProtocol closed=$closed",
                                runId = service.session?.runId,
                            )
                            // After a close attempt, the runtime is refreshed from the tunnel
                            // manager only while it reports itself active; otherwise null is
                            // passed.
                            ChuteVpnService.refreshRuntime(
                                service.tunManager?.takeIf { it.isActive() }?.runtime(),
                            )
                        }
                    }
                    Unit
                }

            7 ->
                {
                    val lifecycle = this.first as ProxyLifecycle
                    val start = this.second as () -> Unit

                    // The start callback runs only while the lifecycle is not stopped, so a late
                    // call after stopping does nothing.
                    if (!lifecycle.stopped) {
                        start()
                    }
                    Unit
                }
            // Starts a new job and stores it only while no other job has been stored meanwhile.
            8 ->
                {
                    val scope2 = scope
                    val holder = this.second as JobHolder

                    // The holder's previous job is taken out and handed to the new job, leaving
                    // the slot empty for the swap below.
                    val pending = holder.jobRef.getAndSet(null)
                    val job = scope2.launch(block = SuspendTask4(pending, holder, 20))
                    var started = true

                    // The loop retries only when the swap fails but the slot reads empty again, a
                    // race between the two calls; a non-empty slot means another job was stored
                    // first, and the branch returns false.
                    while (!holder.jobRef.compareAndSet(null, job)) {
                        if (holder.jobRef.get() != null) {
                            started = false
                            break
                        }
                    }
                    started
                }
            9 -> throw NullPointerException()
            10 ->
                {
                    val local = this.first as StoreState
                    val remote = this.second as StoreState

                    // True only for a local StoreData whose version does not exceed the remote
                    // one: local 3 against remote 5 gives true, 5 against 3 gives false, and any
                    // non-StoreData local gives false.
                    local is StoreData && local.version <= remote.version
                }
            11 ->
                {
                    val context2 = (this.first as Context).applicationContext
                    val source =
                        this.second as GeoIpSource

                    val token =
                        DispatchCallable(context2, 24, source)

                    // Holding the source's lock keeps two downloads for the same source from
                    // writing the same temporary file at once.
                    synchronized(source.lock) {
                        val targetFile =
                            GeoIpDatabaseManager.databaseFile(
                                context = context2,
                                source = source,
                            )

                        // The temporary file sits beside the target under the source's file name
                        // plus ".download".
                        val tempFile =
                            File(
                                targetFile.parentFile,
                                source.fileName + ".download",
                            )

                        val connection =
                            (token()) as HttpURLConnection

                        // The connection waits up to 15 seconds to connect and up to 60 seconds
                        // between reads.
                        connection.connectTimeout = 15_000
                        connection.readTimeout = 60_000
                        connection.instanceFollowRedirects = true
                        connection.requestMethod = "GET"

                        try {
                            val code = connection.responseCode

                            // Any status outside 200 to 299 aborts before the body is read, and
                            // the exception reaches the caller.
                            if (code !in 200..299) {
                                throw IllegalStateException(
                                    "Download failed: HTTP $code",
                                )
                            }

                            connection.inputStream
                                .use { input ->
                                    tempFile.outputStream().use { output ->
                                        input.copyTo(output)
                                    }
                                }

                            // Files under 131072 bytes are rejected as incomplete and never
                            // installed.
                            if (tempFile.length() < 128 * 1024) {
                                throw IllegalStateException(
                                    "Downloaded database is invalid or incomplete",
                                )
                            }

                            // The value of installDatabase becomes the branch's result.
                            GeoIpDatabaseManager.installDatabase(
                                context = context2,
                                source = source,
                                file = tempFile,
                            )
                        } finally {
                            // This cleanup runs on success and on every failure above, so the
                            // connection is closed and no leftover temporary file remains.
                            connection.disconnect()

                            if (tempFile.exists()) {
                                tempFile.delete()
                            }
                        }
                    }
                }

            12 -> {
                val runBlocking = this.second as ActionRunner

                try {
                    // An interrupt of the blocking call becomes a CancellationException with the
                    // interrupt as its cause, which coroutines treat as cancellation rather than
                    // failure.
                    runBlocking()
                } catch (exception: InterruptedException) {
                    throw CancellationException("Blocking call was interrupted due to parent cancellation").initCause(
                        exception,
                    )
                }
            }
            13 ->
                {
                    val history = this.first as EntryList

                    val snapshot = this.second as app.dashboard.DashboardSnapshot
                    val traffic = snapshot.traffic

                    // Only the proxy and bypass receive counters are recorded for each snapshot.
                    history.add(DashboardSnapshotEntry(traffic.proxyRx, traffic.bypassRx))

                    // The history keeps the newest 60 entries: adding a 61st removes the oldest
                    // one from the front.
                    while (history.size > 60) {
                        history.removeAt(0)
                    }
                }
            14 ->
                {
                    // Names of the default config's keys, used to spot unknown keys in the current
                    // set.
                    val defaultKeys = (this.first as RemoteConfigState).asMap().keys.map { it.name }

                    val currentKeys = this.second as Set<String>

                    // The ALL_KEYS marker always asks for the work to run.
                    currentKeys === ALL_KEYS || currentKeys.any { it !in defaultKeys }
                }
            15 -> {
                val onConfigChanged =
                    this.second as (RemoteConfigState) -> Unit

                val config = this.first as RemoteConfigState

                // The callback's own return value is the branch's result.
                onConfigChanged(config)
            }
            else ->
                run {
                    // Every kind not matched above, including negative ones, lands here.
                    val result = this.first as Result<Int>

                    val activity = this.second as OnboardingWizardActivity
                    val state = activity.uiState

                    // copy keeps every other field of the UI state and replaces only the step
                    // result.
                    result.onSuccess { value ->
                        state.value = state.value.copy(stepResult = StepSucceeded(value))
                    }

                    // A failure drops its exception and records only StepFailed.
                    result.onFailure {
                        state.value =
                            state.value.copy(
                                stepResult = StepFailed,
                            )
                    }
                    Unit
                }
        }
}
