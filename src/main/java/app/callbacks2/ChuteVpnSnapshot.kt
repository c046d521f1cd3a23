/*
 * Immutable status record for the VPN service. Its defaults describe a stopped system-VPN tunnel
 * with empty traffic and no error, so callers set only the fields that differ.
 */
package app.callbacks2

import app.chute.core.TrafficState
import config.ProxyMode

data class ChuteVpnSnapshot(
    val status: VpnStatus = VpnStatus.STOPPED,
    val traffic: TrafficState = TrafficState(),
    val runtimeStack: String = "",
    val nativeTunSnapshot: TunManagerRuntimeSnapshot? = null,
    val error: String? = null,
    val serviceMode: ProxyMode = ProxyMode.SYSTEM_VPN,
    val pausedByNetwork: Boolean = false,
    val connectedSince: Long? = null,
    val suspendedBySsid: String? = null,
)
