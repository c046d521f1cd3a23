/*
 * Builds an IntOffset whose x is the captured value, read as dp and rounded to pixels, and whose y
 * is always 0; both selectors produce the same offset.
 */
package app.ui

import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp

class OffsetLambda(
    private val selector: Int,
    private val density: t.c_2
) : Function1<Density, IntOffset> {

    override fun invoke(density: Density): IntOffset {
        when (selector) {
            0 -> {
                // this.density is the captured holder, while the parameter supplies the pixel
                // conversion. For example, 8 at density 2.0 gives x = 16.
                val dpX = density.roundToPx((this.density.d() as Number).toFloat().dp)
                val yOffset = 0
                return IntOffset(dpX, yOffset)
            }
            else -> {
                val dpX = density.roundToPx((this.density.d() as Number).toFloat().dp)
                val yOffset = 0
                return IntOffset(dpX, yOffset)
            }
        }
    }
}
