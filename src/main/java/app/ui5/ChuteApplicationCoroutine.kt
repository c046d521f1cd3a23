package app.ui5

import app.callbacks2.MappedFlow
import app.callbacks2.VpnController
import app.chute.core.BlockCallable
import app.chute.core.NetworkStatusMonitor
import app.collect.DelayedCollector
import com.calreza.chute.ChuteApplication
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlin.jvm.internal.Ref

// Application-wide observers; kinds 1 and 2 collect state flows and never return.
class ChuteApplicationCoroutine(
    val application: ChuteApplication,
    val kind: Int,
) {
    suspend fun run() {
        when (kind) {
            // distinctUntilChanged drops repeated mapped values, so the collector sees only
            // changes.
            0 -> MappedFlow(VpnController.stateStore, 2)
                .distinctUntilChanged()
                .collect(ApplicationFlowCollector(application, 0))

            1 -> {
                // The holder starts empty and is shared with the collector across emissions.
                val pendingStart = Ref.ObjectRef<Any?>()
                VpnController.stateStore.collect(DelayedCollector(application, 9, pendingStart))
            }

            // Without distinctUntilChanged, every emitted network state reaches the collector.
            2 -> NetworkStatusMonitor.state.collect(ApplicationFlowCollector(application, 1))

            else -> MappedFlow(BlockCallable.state, 3)
                .distinctUntilChanged()
                .collect(ApplicationFlowCollector(application, 2))
        }
    }
}
