/*
 * Runs one action on ChuteLocalProxyService, chosen by index. 0 cycles the outbound mode, 1
 * restarts an active or starting proxy after a configuration update, and every other index only
 * writes a log line about a restart after the process was killed.
 */
package app.vpn2

import app.chute.core.ChuteCoreManager
import app.chute.core.TrafficStats
import com.calreza.chute.vpn.ChuteLocalProxyService
import config.ProxyMode

class LocalProxyRestartTask(
    private val index: Int,
    private val service: ChuteLocalProxyService
) : Runnable {
    override fun run() {
        when (index) {
            0 -> {
                // The mode is saved to settings before it is pushed to the core, so the stored
                // mode and the live mode agree.
                if (!service.serviceState.stopped) {
                    val activeToggleMode = service.settings.outboundMode().next()
                    service.settings.saveOutboundMode(activeToggleMode)
                    ChuteCoreManager.setOutboundMode(activeToggleMode)
                    service.runtimeLogStore.log("Outbound mode cycled to ${activeToggleMode.name} (notification action)", null)
                    // The notification is rebuilt only while a run is active, using a newly
                    // created TrafficStats.
                    if (service.running) {
                        service.notificationManager.update(
                            RunState.RUNNING,
                            service.notificationTitle(),
                            service.trafficSummary(TrafficStats())
                        )
                    }
                }
            }

            1 -> {
                // State is refreshed before the running and starting flags are read.
                service.serviceState.refresh()
                if (service.running || service.starting) {
                    service.runtimeLogStore.log(
                        "Local proxy restarting reason=${"active configuration updated"}",
                        service.activeRun?.runId
                    )
                    // The session is finished under the old runId, which must happen before
                    // activeRun is cleared below or null would be passed.
                    service.sessionRecorder.value.finishSession(
                        service.activeRun?.runId,
                        "restarting",
                        "active configuration updated"
                    )
                    // All run flags and pendingStart are reset before the proxy and core are
                    // stopped, so startProxy begins from an idle service.
                    service.activeRun = null
                    service.running = false
                    service.starting = false
                    service.pendingStart = null
                    service.stopProxy()
                    ChuteCoreManager.stop()
                    // STARTING in LOCAL_PROXY mode is published before startProxy is called.
                    ChuteVpnController.setState(
                        ChuteVpnSnapshot(
                            state = RunState.STARTING,
                            serviceMode = ProxyMode.LOCAL_PROXY
                        )
                    )
                    service.startProxy(true)
                }
            }

            // This and the remaining branches change no proxy state; they only log.
            2 -> {
                service.runtimeLogStore.log("LocalProxyService restarted after the process was killed; the local proxy was stopped by the user and stays stopped", null)
            }

            3 -> {
                service.runtimeLogStore.log("Local proxy restart after the process was killed ignored because a run is already starting or running", null)
            }

            else -> {
                service.runtimeLogStore.log("Local proxy restarted after the process was killed; resuming the run the user left on with the selected configuration", null)
            }
        }
    }
}
