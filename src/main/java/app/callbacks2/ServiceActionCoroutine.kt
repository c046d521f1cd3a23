/*
 * Runs one of the VPN service's deferred tasks, chosen by a numeric action code. Code 0 resumes
 * after an SSID suspend, code 1 cycles the outbound mode and code 2 reloads the configuration; the
 * rest only write log lines about restarts or Always-on starts. The resume and cycle tasks return
 * early while the service gate is stopping. Resume either suspends again for a rule that still
 * matches, or clears the suspended SSID and restarts the tunnel.
 */
package app.callbacks2

import android.util.Log
import app.chute.core.ChuteCoreManager
import com.calreza.chute.vpn.ChuteVpnService
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope

/**
 * A coroutine launched from [ChuteVpnService]; [action] selects which of the
 * service's tasks it runs.
 */
class ServiceActionCoroutine(
    private val service: ChuteVpnService,
    private val action: Int,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // Codes 3 through 7 only log. Any code outside 0 to 7 is logged as an Always-on start
        // request.
        when (action) {
            0 -> resumeAfterSsidSuspend()
            1 -> cycleOutboundMode()
            2 -> service.reloadConfiguration()
            3 -> log("VpnService restarted after the process was killed; the tunnel was stopped by the user and stays stopped")
            4 -> log("VpnService restarted after the process was killed, but the VPN permission is no longer granted or the system is in VPN lockdown; the tunnel stays stopped")
            5 -> log("Restart after the process was killed ignored because a run is already starting or running")
            6 -> log("Always-on VPN start ignored because a run is already starting or running")
            7 -> log("VPN restarted after the process was killed; resuming the run the user left on with the selected configuration")
            else -> log("VPN start requested by Always-on VPN")
        }
    }

    private fun resumeAfterSsidSuspend() {
        if (service.serviceGate.stopping || VpnController.stateStore.value.status != VpnStatus.RUNNING) return
        val verdict = SsidSuspendWatcher.getSuspendState()
        // While a suspend rule still matches, the service suspends again for that selector instead
        // of resuming.
        if (verdict.active) {
            service.suspendForSsid(verdict.selector)
            return
        }
        // Returns when no suspended SSID is recorded. A blank SSID is logged as "the suspended
        // network".
        val ssid = service.suspendedSsid ?: return
        service.suspendedSsid = null
        log("VPN resumed: left " + (if (ssid.isBlank()) "the suspended network" else ssid))
        service.notificationManager.postAction(12)
        try {
            service.resumeTunnel()
        } catch (e: CancellationException) {
            service.reportStopped()
        } catch (e: Throwable) {
            Log.e("ChuteVpnService", "Resume after SSID suspend failed", e)
            log("VPN resume failed error=${e.message ?: e.toString()}")
            service.applyStatus(
                ChuteVpnSnapshot(status = VpnStatus.FAILED, error = e.message ?: e.toString())
            )
        }
    }

    private fun cycleOutboundMode() {
        if (service.serviceGate.stopping) return
        val next = service.settings.outboundMode.next()
        service.settings.outboundMode = next
        ChuteCoreManager.applyOutboundMode(next)
        log("Outbound mode cycled to ${next.name} (notification action)")
        // Only an active TUN runtime supplies a snapshot; otherwise null is published.
        val tunSnapshot = service.tunRuntime?.takeIf { it.isActive() }?.snapshot()
        ChuteVpnService.publishTunSnapshot(tunSnapshot)
        service.refreshNotification()
    }

    private fun log(message: String) {
        service.log(message)
    }
}
