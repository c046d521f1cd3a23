/*
 * Implements a Flow whose collect depends on mode. Mode 0 combines an array of flows through
 * ri.c_2.a using ConstraintSuspendLambda. Mode 1 collects source into the collector wrapped by
 * af.e2_2. Any other mode runs a suspend block, which is the mode the secondary constructor
 * builds.
 */
package work.constraints

import kotlin.coroutines.coroutineContext
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ConstraintFlow(val mode: Int, val source: Any?) : Flow<Any?> {

    constructor(block: suspend (FlowCollector<Any?>) -> Unit) : this(2, block)

    override suspend fun collect(collector: FlowCollector<Any?>) {
        when (this.mode) {

            0 -> {
                val flows = this.source as Array<Flow<Any?>>
                suspendCoroutineUninterceptedOrReturn<Unit> { continuation ->
                    ri.c_2.a(c2.b1_2(10, flows), ConstraintSuspendLambda(), collector, continuation, flows)
                }
            }

            1 -> (this.source as Flow<Any?>).collect(af.e2_2(collector, 3))

            else -> {
                val safeCollector = ri.s_2(collector, coroutineContext)
                try {
                    (this.source as suspend (FlowCollector<Any?>) -> Unit).invoke(safeCollector)
                } finally {
                    // Running this in finally means it happens even when the block throws or is
                    // cancelled.
                    safeCollector.releaseIntercepted()
                }
            }
        }
    }
}
