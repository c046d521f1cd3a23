/*
 * Marks a SemanticsReceiver by setting markerKey to Unit; any other argument throws
 * ClassCastException.
 */
package app.settings2

import app.semantics.SemanticsKeys
import app.semantics.SemanticsReceiver

object ProjectionSetter : (Any) -> Any {
    override fun invoke(projection: Any): Any {
        projection as SemanticsReceiver
        projection.set(SemanticsKeys.markerKey, Unit)
        return Unit
    }
}
