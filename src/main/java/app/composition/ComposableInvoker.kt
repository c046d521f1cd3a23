/*
 * Runs one of two actions for a two-argument call, chosen by kind. Kind 0 treats the arguments as
 * a Composer and an Int change mask and invokes a ComposableLambda with them. Any other kind reads
 * a velocity from a ToggleCallback and launches a FlingTask for a scroll gesture node. Both
 * branches return Unit.
 */
package app.composition

import async.CoroutineBuilders
import gestures.FlingTask
import gestures.ScrollGestureNode
import kotlin.coroutines.Continuation
import runtime.Composer
import units.ToggleCallback

@Suppress(
    "UNCHECKED_CAST", "UNUSED_PARAMETER", "RemoveRedundantQualifierName",
    "FunctionName", "ClassName"
)
class ComposableInvoker(arity: Int,
    receiver: Any?,
    ownerClass: Class<*>,
    name: String,
    signature: String,
    flags: Int, @JvmField val kind: Int) : kotlin.jvm.internal.a_2(arity,
    flags, ownerClass, receiver, name, signature), Function2<Any?, Any?,
    Any> {

    override fun invoke(p1: Any?, p2: Any?): Any {
        when (kind) {
            0 -> { val composer = p1 as Composer
                val changed = (p2 as Number).toInt()
                (this.a as ComposableLambda).invoke(changed, composer)
                return Unit }
            else -> { val velocity = (p1 as ToggleCallback).eventState
                p2 as Continuation<*>
                val node = this.a as ScrollGestureNode
                CoroutineBuilders.launch(node.owner.coroutineScope(), null, null,
                    FlingTask(node, velocity, null, 2), 3)
                return Unit }
        }
    }
}
