/*
 * Wraps a FlowCollector and forwards a projection of each emitted value, chosen by kind. From a
 * ChuteVpnSnapshot it forwards either a pair of status and connectedSince or just the status. From
 * a RuntimeSnapshot it forwards its policySnapshot. Any other kind unwraps a state value,
 * forwarding its b field in one case and throwing in every other case. Each emit suspends until
 * the delegate's emit returns.
 */
package app.ui

import app.chute.core.RuntimeSnapshot
import app.vpn2.ChuteVpnSnapshot
import kotlinx.coroutines.flow.FlowCollector
import app.errors.ComposerException

class SuspendDispatcher(
    val delegate: FlowCollector<Any?>,
    // Selects which projection of the incoming value is forwarded to the delegate.
    val kind: Int,
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?): Unit = when (kind) {
        0 -> {
            val snapshot = value as ChuteVpnSnapshot
            delegate.emit(Pair(snapshot.status, snapshot.connectedSince))
        }
        1 -> {
            val snapshot = value as RuntimeSnapshot
            delegate.emit(snapshot.policySnapshot)
        }
        2 -> {
            val snapshot = value as ChuteVpnSnapshot
            delegate.emit(snapshot.status)
        }
        else -> {
            // For an n4.s0_2 its b is rethrown. For an n4.c_2 its b is forwarded. For an n4.h0_2
            // or n4.a1_2 an IllegalStateException is thrown, and any other state throws
            // ComposerException.
            val state = value as n4.z0_2
            if (state is n4.s0_2) {
                throw state.b
            }
            if (state !is n4.c_2) {
                if (state is n4.h0_2 ||
                    state is n4.a1_2
                ) {
                    throw IllegalStateException(
                        "This is a bug in DataStore. Please file a bug at: " +
                            "https://issuetracker.google.com/issues/new?component=907884&template=1466542"
                    )
                }
                throw ComposerException(
                    false,
                    10,
                )
            }
            // This line is reached only when state is an n4.c_2, so the smart cast gives access to
            // its b.
            delegate.emit(state.b)
        }
    }
}
