/*
 * Runs one of three background tasks for the control panel, chosen by mode: collecting core state
 * updates, collecting a wrapped status monitor flow, or waiting before a callback.
 */
package app.ui

import app.chute.core.CoreState
import app.status.StatusMonitor
import com.calreza.chute.ControlPanelActivity
import kotlinx.coroutines.delay

class ControlPanelLoadJob(private val mode: Int, private val panel: ControlPanelActivity) {

    suspend fun run() {
        when (mode) {
            0 -> {
                CoreState.updates.collect(ControlPanelFlowCollector(panel, 0))
            }
            1 -> {
                qi.n0.g(FlowCollectorWrapper(StatusMonitor.state, 2))
                    .collect(ControlPanelFlowCollector(panel, 1))
            }
            else -> {
                // Any mode other than 0 or 1 lands here and waits 3.5 seconds.
                delay(3500L)
                panel.onDelayElapsed()
            }
        }
    }
}
