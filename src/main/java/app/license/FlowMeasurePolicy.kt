/*
 * Provides a single-row layout policy: children keep their unconstrained sizes, one common gap is
 * derived from the leftover width, and the row is as tall as its tallest child, or 0 with no
 * children.
 */
package app.license

import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp

internal object FlowMeasurePolicy : MeasurePolicy {
    /** Lays the children out in one row, spacing them 1 to 5 dp apart to spread over the available width. */
    override fun MeasureScope.measure(measurables: List<Measurable>, constraints: Constraints): MeasureResult {
        val list = measurables.map { m -> m.measure(Constraints()) }
        val total = list.sumOf { it.width }
        val max = constraints.maxWidth
        val count = (list.size - 1).coerceAtLeast(1)
        // With maxWidth 300 px, children totalling 260 px and three children, the gap is 40 / 2 =
        // 20 px before the 1 to 5 dp clamp; an unbounded width takes the 5 dp maximum.
        val gap = if (max == Int.MAX_VALUE)
            (5).dp.roundToPx()
        else
            ((max - total) / count).coerceIn((1).dp.roundToPx(), (5).dp.roundToPx())
        val width = (total + gap * (list.size - 1)).coerceAtMost(max)
        val height = list.maxOfOrNull { it.height } ?: 0
        return layout(width, height) {
            var x = 0
            for (placeable in list) {
                placeable.placeRelative(x, 0)
                x += placeable.width + gap
            }
        }
    }
}
