/*
 * Adapts each value from an upstream flow before passing it to a wrapped FlowCollector, with kind
 * choosing the mapping. Kinds 0, 2 and 3, and any unlisted kind, cast the value to VpnState. Kind
 * 4 forwards a snapshot's outbound mode. Kind 1 unwraps an n4.a1_2 result or throws.
 */
package app.callbacks2

import app.chute.core.ChuteRuntimeSnapshot
import kotlinx.coroutines.flow.FlowCollector

class FlowMapper(
    private val delegate: FlowCollector<Any?>,
    private val kind: Int,
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        when (kind) {
            0 -> {
                val state = value as VpnState
                // For a RUNNING status with connectedSince null this emits -1L, and with 5000 it
                // emits 5000. Any other status emits null.
                delegate.emit(if (state.status == VpnStatus.RUNNING) state.connectedSince ?: -1L else null)
            }
            1 -> {
                val state = value as n4.a1_2<*>
                // c_2 forwards its b, t0_2 throws its b into the collector, and the other two
                // cases stop collection with an IllegalStateException.
                when (state) {
                    is n4.c_2<*> -> {
                        delegate.emit(state.b)
                    }
                    is n4.t0_2<*> -> throw state.b
                    is n4.i0_2<*>,
                    is n4.b1_2 -> {
                        error(
                            "This is a bug in DataStore. Please file a bug at: https://issuetracker.google.com/issues/new?component=907884&template=1466542",
                        )
                    }
                }
            }
            2 -> {
                val state = value as VpnState
                delegate.emit(state.status)
            }
            3 -> {
                val state = value as VpnState
                delegate.emit(Pair(state.status, state.connectedSince))
            }
            4 -> {
                val snapshot = value as ChuteRuntimeSnapshot
                delegate.emit(snapshot.outboundMode)
            }
            else -> {
                val state = value as VpnState
                delegate.emit(state.status)
            }
        }
    }
}
