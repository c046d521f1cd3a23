/*
 * Runs one action on a ChuteLocalProxyService, chosen by kind. Kind 0 switches the outbound mode,
 * saves it, applies it to BlockCallable, logs it and reposts the running notification. Kind 1
 * tears down an active or starting run after a configuration change and starts the proxy again.
 * Kinds 2 and 3, and any other kind, only log how a restart after the process was killed was
 * handled. Every action reads and writes the service's own fields.
 */
package app.callbacks2

import app.chute.core.BlockCallable
import app.chute.core.TrafficState
import com.calreza.chute.vpn.ChuteLocalProxyService
import settings.ProxyMode

class ProxyServiceTask(
    private val service: ChuteLocalProxyService,
    private val kind: Int,
) {
    suspend fun run() {
        when (kind) {
            0 -> {
                // While the gate is stopped, the mode switch is skipped, so nothing is saved,
                // applied or logged.
                if (service.proxyGate.isStopped) {
                    return
                }
                // The next mode comes from toggled() on the current one, and it is saved in
                // settings before BlockCallable applies it.
                val nextMode = service.settings.currentMode().toggled()
                service.settings.updateOutboundMode(nextMode)
                BlockCallable.applyOutboundMode(nextMode)
                service.runtimeLogStore.logMessage(
                    tag = "Outbound mode cycled to ${nextMode.name} (notification action)",
                    sessionId = null,
                )
                // The notification is reposted only while running, with a title built after the
                // mode change and text built from a new TrafficState.
                if (service.running) {
                    service.notificationManager.postStatus(
                        status = VpnStatus.RUNNING,
                        title = service.buildNotificationTitle(),
                        text = service.buildNotificationText(TrafficState()),
                    )
                }
            }
            1 -> {
                // The gate is reset even when nothing is active and no restart follows.
                service.proxyGate.reset()
                if (service.running || service.starting) {
                    service.runtimeLogStore.logMessage(
                        tag = "Local proxy restarting reason=active configuration updated",
                        sessionId = service.session?.id,
                    )
                    // The session is finished with reason "restarting" while its id can still be
                    // read, and it is cleared just after.
                    service.sessionStore.value.finishSession(
                        id = service.session?.id,
                        reason = "restarting",
                        error = "active configuration updated",
                    )
                    service.session = null
                    // Both flags, the endpoints, the Wi-Fi lock and the BlockCallable runtime are
                    // cleared before STARTING is published.
                    service.running = false
                    service.starting = false
                    service.proxyEndpoints = null
                    service.releaseWifiLock()
                    BlockCallable.resetRuntime()
                    VpnStateHolder.setState(
                        VpnState(status = VpnStatus.STARTING, serviceMode = ProxyMode.LOCAL_PROXY),
                    )
                    // The proxy is started again only after STARTING is set in VpnStateHolder, and
                    // bindAsap is true.
                    service.startProxy(bindAsap = true)
                }
            }
            2 -> {
                service.runtimeLogStore.logMessage(
                    tag = "LocalProxyService restarted after the process was killed; the local proxy was stopped by the user and stays stopped",
                    sessionId = null,
                )
            }
            3 -> {
                service.runtimeLogStore.logMessage(
                    tag = "Local proxy restart after the process was killed ignored because a run is already starting or running",
                    sessionId = null,
                )
            }
            else -> {
                service.runtimeLogStore.logMessage(
                    tag = "Local proxy restarted after the process was killed; resuming the run the user left on with the selected configuration",
                    sessionId = null,
                )
            }
        }
    }
}
