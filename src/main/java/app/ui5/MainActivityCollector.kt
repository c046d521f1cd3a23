package app.ui5

import com.calreza.chute.MainActivity
import com.calreza.chute.formatSpeed
import app.callbacks2.ChuteVpnSnapshot
import app.callbacks2.VpnController
import app.callbacks2.VpnStatus
import app.license.RenewalProgress
import kotlinx.coroutines.flow.FlowCollector
import notice.NoticeMessage
import app.ui2.NoticeType

/**
 * Flow collector for multiple activity-level state streams.
 * Mode 0 reloads the licence state, mode 1 applies VPN state snapshots,
 * any other mode copies the traffic figures when the emitted flag is true.
 */
class MainActivityCollector(
    val activity: MainActivity,
    val mode: Int
) : FlowCollector<Any?> {

    override suspend fun emit(value: Any?) {
        when (mode) {
            0 -> {
                // The cast throws if another type arrives; the emitted progress is otherwise
                // unused and the state is reread on every emission.
                value as RenewalProgress
                // Reload the licence state from the repository
                activity.applyLicenseState(activity.licenseRepository.current())
            }
            1 -> {
                val snapshot = value as ChuteVpnSnapshot
                val status = snapshot.status
                val traffic = snapshot.traffic

                // vpnEnabledState is true only for RUNNING, while vpnStartingState is true only for
                // STARTING and STOPPING.
                activity.vpnEnabledState.value = status == VpnStatus.RUNNING
                activity.vpnStartingState.value = status == VpnStatus.STARTING || status == VpnStatus.STOPPING
                activity.pausedByNetwork.value = snapshot.pausedByNetwork
                activity.suspendedSsid.value = snapshot.suspendedBySsid

                // Copy the traffic figures from the snapshot
                activity.uploadSpeed.value = activity.formatSpeed(traffic.txSpeed)
                activity.downloadSpeed.value = activity.formatSpeed(traffic.rxSpeed)

                // Transitional states do not trigger a rule refresh.
                if (status == VpnStatus.RUNNING || status == VpnStatus.STOPPED) {
                    activity.refreshRuleState()
                }

                if (status == VpnStatus.FAILED) {
                    val errorMessage = snapshot.error
                    // A null or blank error leaves the previous statusMessage unchanged.
                    if (errorMessage != null && !errorMessage.isBlank()) {
                        activity.statusMessage.value = NoticeMessage(NoticeType.FAIL, errorMessage, 3f)
                    }
                }
            }
            else -> {
                val isVisible = value as Boolean
                if (isVisible) {
                    // Reads the current snapshot rather than waiting for the next one, so the
                    // figures catch up as soon as the flag turns true.
                    val current = VpnController.stateStore.value
                    activity.uploadSpeed.value = activity.formatSpeed(current.traffic.txSpeed)
                    activity.downloadSpeed.value = activity.formatSpeed(current.traffic.rxSpeed)
                }
            }
        }
    }
}
