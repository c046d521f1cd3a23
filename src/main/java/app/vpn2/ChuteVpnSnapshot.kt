/*
 * Immutable VPN service state passed to updateSnapshot. Every field has a default, so a failure
 * snapshot only needs to set status and error.
 */
package app.vpn2

import app.chute.core.TrafficStats
import config.ProxyMode

data class ChuteVpnSnapshot(
        val status: RunState = RunState.STOPPED,
        val traffic: TrafficStats = TrafficStats(),
        val runtimeStack: String = "",
        val nativeTunSnapshot: TunManagerRuntimeSnapshot? = null,
        val error: String? = null,
        val serviceMode: ProxyMode = ProxyMode.SYSTEM_VPN,
        val pausedByNetwork: Boolean = false,
        val connectedSince: Long? = null,
        val suspendedBySsid: String? = null,
)
