/*
 * Acts as a three-argument suspend function chosen by mode: mode 0 reduces an array of states to
 * one and emits it to a collector, and any other mode calls block with holder.b.
 */
package work.constraints

import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlinx.coroutines.flow.FlowCollector

class ConstraintSuspendLambda private constructor(
    val mode: Int,
    val holder: j6.c_2?,
    val block: q0.e_2?
) : (Any?, Any?, Continuation<Any?>) -> Any? {

    constructor() : this(0, null, null)

    constructor(holder: j6.c_2, block: q0.e_2, mode: Int) : this(mode, holder, block)

    override fun invoke(first: Any?, second: Any?, continuation: Continuation<Any?>): Any? = when (this.mode) {

        0 -> {
            val collector = first as FlowCollector<Any?>
            val states = second as Array<Any?>
            // the first state that is not "met" wins; if all are met, emit "met"
            val state = states.firstOrNull { it != f6.a_2.a } ?: f6.a_2.a
            val emitState: suspend () -> Any? = { collector.emit(state) }
            // Starts the emit on the caller's continuation without interception, so a suspension
            // marker is returned to the caller unchanged.
            emitState.startCoroutineUninterceptedOrReturn(continuation)
        }

        else -> this.block!!.invoke(this.holder!!.b, continuation)
    }
}
