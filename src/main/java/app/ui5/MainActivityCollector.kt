package app.ui5

import app.ui2.Notice
import app.ui2.NoticeType
import com.calreza.chute.MainActivity
import app.callbacks2.McpRunState
import app.callbacks2.VpnController
import app.callbacks2.VpnSnapshot
import app.chute.core.NetworkStatusMonitor
import app.license.RenewalProgress

/**
 * Flow collector for multiple activity-level state streams.
 * Mode 0 reloads the licence state, mode 1 applies VPN state snapshots,
 * any other mode copies the traffic totals when the emitted flag is true.
 */
internal class MainActivityCollector(
    val activity: MainActivity,
    val mode: Int
) : pi.i<Any?> {

    override suspend fun d(value: Any?) {
        when (mode) {
            0 -> {
                // The cast throws if another type arrives; the emitted progress is otherwise
                // unused and the state is reread on every emission.
                value as RenewalProgress
                // Reload the licence state from the repository
                activity.licenseState.value = activity.licenseRepository.current()
            }
            1 -> {
                val snapshot = value as VpnSnapshot
                val status = snapshot.status
                val traffic = snapshot.traffic

                // importInProgress is true only for RUNNING, while vpnRunning is true only for
                // STARTING and STOPPING.
                activity.importInProgress.value = status == McpRunState.RUNNING
                activity.vpnRunning.value = status == McpRunState.STARTING || status == McpRunState.STOPPING
                activity.showStartupDialog.value = snapshot.pausedByNetwork
                activity.selectedItem.value = snapshot.suspendedBySsid

                // Copy the traffic totals from the snapshot while the flag is set
                if (NetworkStatusMonitor.pendingView.Instance.value as Boolean) {
                    activity.lastTimestamp.h(traffic.txTotal)
                    activity.elapsedTime.h(traffic.rxTotal)
                }

                // Transitional states do not trigger a rule refresh.
                if (status == McpRunState.RUNNING || status == McpRunState.STOPPED) {
                    activity.refreshRuleState()
                }

                if (status == McpRunState.FAILED) {
                    val errorMessage = snapshot.error
                    // A null or blank error leaves the previous statusMessage unchanged.
                    if (errorMessage != null && !errorMessage.isBlank()) {
                        activity.statusMessage.value = Notice(NoticeType.FAIL, errorMessage, 3f)
                    }
                }
            }
            else -> {
                val isVisible = value as Boolean
                if (isVisible) {
                    // Reads the current snapshot rather than waiting for the next one, so totals
                    // catch up as soon as the flag turns true.
                    val current = VpnController.stateStore.state.value as VpnSnapshot
                    activity.lastTimestamp.h(current.traffic.txTotal)
                    activity.elapsedTime.h(current.traffic.rxTotal)
                }
            }
        }
    }
}
