/*
 * Holds the coroutine bodies that load dashboard state, chosen by an integer kind. Kind 1 restarts
 * kind 0 each time the activity reaches STARTED. Kind 0 combines the VPN state, the core state and
 * a third flow into the repository collector, and conflate passes on only the newest combination.
 * Any other kind waits 300 ms, then assigns repo.i() to repo.e.
 */
package app.dashboard

import androidx.lifecycle.repeatOnLifecycle
import app.chute.core.ChuteCoreManager
import app.ui.CollectorAdapter
import app.vpn2.ChuteVpnController
import com.calreza.chute.dashboard.RuntimeDashboardActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.conflate

class DashboardLoadCoroutine(private val activity: RuntimeDashboardActivity, private val kind: Int) :
    suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        when (kind) {
            0 -> {
                val repository = activity.repository
                combine(ChuteVpnController.state, ChuteCoreManager.stateFlow, ResultCoroutine(3, null, 0))
                    .conflate()
                    .collect(CollectorAdapter(5, repository))
            }
            1 -> {
                // The launch is skipped when the lifecycle is already destroyed.
                if (activity.lifecycle.currentState != androidx.lifecycle.Lifecycle.State.DESTROYED) {
                    activity.lifecycle.repeatOnLifecycle(androidx.lifecycle.Lifecycle.State.STARTED,
                        DashboardLoadCoroutine(activity, 0))
                }
            }
            else -> {
                kotlinx.coroutines.delay(300L)
                val repo = activity.repository
                (repo.e as kotlinx.coroutines.flow.MutableStateFlow<DashboardUiState?>).value = repo.i()
            }
        }
    }
}
