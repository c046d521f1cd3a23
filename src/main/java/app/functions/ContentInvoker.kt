/*
 * A two-argument lambda that captures a modifier node, a content lambda and two flag ints, and
 * forwards them with the given composer to NodeHost.invokeNode.
 */
package app.functions

import kotlin.jvm.internal.Lambda
import runtime.ChangedFlags
import runtime.Composer
import ui.ElementModifier

@Suppress(
    "UNCHECKED_CAST", "UNUSED_PARAMETER", "RemoveRedundantQualifierName",
    "FunctionName", "ClassName"
)
class ContentInvoker(@JvmField val node: ElementModifier,
    @JvmField val content: Function2<Composer, Int, Unit>, @JvmField val flags: Int,
    @JvmField val changed: Int) : Lambda<Unit>(2), Function2<Composer,
    Int, Unit> {

    override fun invoke(p1: Composer, p2: Int) {
        // The lowest bit of flags is forced on before it goes through updateChangedFlags.
        NodeHost.invokeNode(node, content, p1, ChangedFlags.updateChangedFlags(flags or 1),
            changed)
    }
}
