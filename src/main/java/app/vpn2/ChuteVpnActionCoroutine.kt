/*
 * Runs one service action picked by an integer case index against a ChuteVpnService. Case 0
 * matches the tunnel to the SSID-suspend verdict: it applies the suspend when the verdict is
 * active, or restarts a tunnel that was suspended earlier. Case 1 cycles the outbound mode, saves
 * it, applies it to the core and refreshes the notification. Case 2 reloads the configuration.
 * Cases 3 to 7 and any other index only write a fixed log line.
 */
package app.vpn2

import android.util.Log
import app.chute.core.ChuteCoreManager
import app.chute.core.TrafficStats
import com.CalreZa.KLNEKit.DNS.Service.DispatchCallable
import com.calreza.chute.vpn.ChuteVpnService
import java.util.concurrent.CancellationException

internal class ChuteVpnActionCoroutine(
        private val caseIndex: Int,
        private val service: ChuteVpnService,
) {
        suspend fun run() {
                when (caseIndex) {
                        0 -> {
                                // Nothing happens while the lifecycle is stopping or the
                                // automation run is not RUNNING, so suspend and resume never act
                                // on a stopped run.
                                if (!service.lifecycle.stopping && AutomationCallback.instance.state.value.status == RunState.RUNNING) {
                                        val verdict = SsidSuspendMonitor.evaluateSsidSuspend()
                                        if (verdict.active) {
                                                service.applySsidSuspend(verdict.selector)
                                        } else {
                                                // The field is read once into a local so that the
                                                // null check and the log message use the same value,
                                                // even though the field is cleared on the next line.
                                                val suspendedSsid = service.suspendedSsid
                                                if (suspendedSsid != null) {
                                                        // The field is cleared before the restart. If
                                                        // restartTunnel then throws, a later call with an
                                                        // inactive verdict finds null and does not try the
                                                        // resume again.
                                                        service.suspendedSsid = null
                                                        // A blank SSID such as "" or "  " is logged as "left
                                                        // the suspended network" instead of as empty text.
                                                        service.runtimeLogStore.log("VPN resumed: left ".plus(if (suspendedSsid.isBlank()) "the suspended network" else suspendedSsid), service.session?.runId)
                                                        service.notificationManager.cancel(12)
                                                        try {
                                                                service.restartTunnel()
                                                        } catch (ce: CancellationException) {
                                                                // Cancellation goes to handleCancellation and is not
                                                                // recorded as a failure. This clause must come
                                                                // before the Throwable clause, because
                                                                // CancellationException is itself a Throwable.
                                                                ChuteVpnService.handleCancellation(service)
                                                        } catch (throwable: Throwable) {
                                                                Log.e("ChuteVpnService", "Resume after SSID suspend failed", throwable)
                                                                service.runtimeLogStore.log("VPN resume failed error=".plus(throwable.message ?: throwable.toString()), service.session?.runId)
                                                                // A failed resume publishes a FAILED snapshot. The
                                                                // error text falls back to toString() when the
                                                                // exception has no message.
                                                                service.updateSnapshot(ChuteVpnSnapshot(status = RunState.FAILED, error = throwable.message ?: throwable.toString()))
                                                        }
                                                }
                                        }
                                }
                        }
                        1 -> {
                                if (!service.lifecycle.stopping) {
                                        // The mode is saved to settings before the core receives
                                        // it, so the stored mode and the applied mode agree.
                                        val next = service.settings.outboundMode().next()
                                        service.settings.setOutboundMode(next)
                                        ChuteCoreManager.applyOutboundMode(next)
                                        service.runtimeLogStore.log("Outbound mode cycled to " + next.name + " (notification action)", service.session?.runId)
                                        val tunRuntime = service.tunRuntime
                                        // A snapshot is published only when a runtime exists and
                                        // reports isRunning(); otherwise null is published.
                                        ChuteVpnService.publishNativeSnapshot(tunRuntime?.takeIf { it.isRunning() }?.snapshot())
                                        val traffic = TrafficStats()
                                        service.notificationManager.refresh(ServiceCallback(service, 4), DispatchCallable(service, 20, traffic))
                                }
                        }
                        2 -> {
                                service.reloadConfiguration("active configuration updated", true)
                        }
                        3 -> {
                                service.runtimeLogStore.log("VpnService restarted after the process was killed; the tunnel was stopped by the user and stays stopped", service.session?.runId)
                        }
                        4 -> {
                                service.runtimeLogStore.log("VpnService restarted after the process was killed, but the VPN permission is no longer granted; the tunnel stays stopped", service.session?.runId)
                        }
                        5 -> {
                                service.runtimeLogStore.log("Restart after the process was killed ignored because a run is already starting or running", service.session?.runId)
                        }
                        6 -> {
                                service.runtimeLogStore.log("Always-on VPN start ignored because a run is already starting or running", service.session?.runId)
                        }
                        7 -> {
                                service.runtimeLogStore.log("VPN restarted after the process was killed; resuming the run the user left on with the selected configuration", service.session?.runId)
                        }
                        else -> {
                                // This branch catches every index outside 0 to 7, including
                                // negative ones.
                                service.runtimeLogStore.log("VPN start requested by Always-on VPN", service.session?.runId)
                        }
                }
        }
}
