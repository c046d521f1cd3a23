package app.ui5

import android.os.SystemClock
import app.callbacks2.VpnController
import app.callbacks2.VpnStatus
import app.chute.core.ChuteCoreManager
import app.chute.core.NetworkStatusMonitor
import app.widget.WidgetRenderer
import com.calreza.chute.ChuteApplication
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlin.jvm.internal.Ref

// Application-wide observers that keep the home-screen widgets current; each collects a state
// flow and never returns.
class ChuteApplicationCoroutine(
    val application: ChuteApplication,
    val kind: Int,
) {
    suspend fun run() {
        when (kind) {
            // distinctUntilChanged drops repeated mapped values, so widgets redraw only when the
            // run's status or mode changes.
            0 -> VpnController.stateStore
                .map { it.status to it.serviceMode }
                .distinctUntilChanged()
                .collect { WidgetRenderer.updateAllWidgets(application) }

            1 -> {
                // While running, widgets also redraw at most once a minute. The holder starts at
                // zero and is shared across emissions.
                val lastRefresh = Ref.LongRef()
                VpnController.stateStore.collect { state ->
                    val now = SystemClock.elapsedRealtime()
                    if (state.status != VpnStatus.RUNNING || now - lastRefresh.element < 60_000L) return@collect
                    // The timestamp is stored before rendering, so a render that throws still
                    // holds off the next attempt for the full interval.
                    lastRefresh.element = now
                    WidgetRenderer.updateAllWidgets(application)
                }
            }

            // The screen coming back on redraws the widgets.
            2 -> NetworkStatusMonitor.activeView.collect { interactive ->
                if (interactive) WidgetRenderer.updateAllWidgets(application)
            }

            else -> ChuteCoreManager.state
                .map { Triple(it.state, it.outboundMode, it.selectedPolicyName) }
                .distinctUntilChanged()
                .collect { WidgetRenderer.updateAllWidgets(application) }
        }
    }
}
