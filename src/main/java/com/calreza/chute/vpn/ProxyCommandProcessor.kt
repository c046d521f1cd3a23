package com.calreza.chute.vpn

import app.callbacks2.ChuteVpnSnapshot
import app.callbacks2.VpnController
import app.callbacks2.VpnStatus
import app.chute.core.ChuteCoreManager
import com.CalreZa.KLNEKit.Tunnel.KLTunnelManager
import config.ProxyMode

/** Carries out the commands the local proxy service receives besides start and stop. */
object ProxyCommandProcessor {
    fun processCommand(service: ChuteLocalProxyService, command: CoreCommand) {
        when (command) {
            CoreCommand.CloseAllTunnel -> KLTunnelManager.closeAll()
            CoreCommand.ReloadConfiguration -> service.reloadConfiguration()
            CoreCommand.CycleProxyMode -> {
                // The next mode is saved to settings before the core applies it.
                val next = service.settings.outboundMode.next()
                service.settings.outboundMode = next
                ChuteCoreManager.applyOutboundMode(next)
                service.log("Outbound mode cycled to ${next.name} (notification action)")
            }
            CoreCommand.DescribeStatus -> {
                val snapshot = VpnController.stateStore.value
                service.log("Local proxy command ignored; tunnel is ${snapshot.status.name.lowercase()} in ${snapshot.serviceMode.name}")
            }
            // A restart by the system: the new process's controller learns that this mode runs.
            CoreCommand.SwitchProxyMode ->
                VpnController.setState(ChuteVpnSnapshot(status = VpnStatus.STARTING, serviceMode = ProxyMode.LOCAL_PROXY))
        }
    }
}
