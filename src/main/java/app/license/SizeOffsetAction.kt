/*
 * Shares one integer state between measuring callbacks, which write a height or a rounded y
 * position into it, and kind 1, which reads that value back to compute a vertical offset.
 */
package app.license

import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.positionInParent
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import kotlin.math.roundToInt

/**
 * Stores measured heights or positions in [measuredState]; kind 1 instead
 * computes a vertical offset from the stored value.
 */
internal class SizeOffsetAction(private val kind: Int, private val measuredState: MutableIntState) : (Any?) -> Any? {

    override fun invoke(arg: Any?): Any? {
        when (kind) {
            1 -> {
                val density = arg as Density
                val offset = density.run { ChuteDimens.indicatorOffset.toPx() }
                // Half the stored value plus the offset minus half the size: a stored 100 px, a 4
                // px offset and a 10 px size give 50 + 4 - 5 = 49.
                val y = measuredState.intValue / 2f + offset - density.run { ChuteDimens.indicatorSize.toPx() } / 2f
                return IntOffset(0, y.roundToInt())
            }
            5 -> {
                val coordinates = arg as LayoutCoordinates
                measuredState.intValue = coordinates.positionInParent().y.roundToInt()
            }
            else -> {
                measuredState.intValue = (arg as IntSize).height
            }
        }
        return Unit
    }
}
