/*
 * Implements one untyped function object whose behaviour depends on the tag given at construction.
 * Tag 0 expects a DrawScope receiver and paints a faint white diagonal highlight, placed
 * horizontally by the float read from the transition object. Every other tag expects a Density
 * receiver and turns that float, read as dp, into a horizontal IntOffset in pixels. The receiver
 * is cast without a check, so callers must pass the type that matches the tag.
 */
package app.license

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp

class BadgeDrawLambda(
    private val `$shineTransition`: t.c_2,
    private val `$tag`: Int,
) : (Any?) -> Any? {
    override fun invoke(`$this$drawBehind`: Any?): Any? = when (`$tag`) {
        0 -> with(`$this$drawBehind` as DrawScope) {
            val shineProgress = (`$shineTransition`.d() as Number).toFloat()
            val stripWidth = 90.dp.toPx()
            val totalSweep = stripWidth * 2f + size.width
            // At 0 the strip centre sits one strip width left of the left edge, and at 1 one strip
            // width past the right edge. For example, with a width of 300 px, a 90 px strip and a
            // value of 0.5, the centre is -90 + 480 * 0.5 = 150.
            val translateX = -stripWidth + totalSweep * shineProgress
            val stripHalf = 32.dp.toPx()
            // The rect is 2.2 times the height so that, after the 20° rotation, the strip still
            // covers the full height.
            val cross = size.height * 2.2f
            val pivot = Offset(
                translateX,
                size.height / 2f,
            )
            // 斜置高光条绕中心旋转 20°
            withTransform({ rotate(degrees = 20f, pivot = pivot) }) {
            val brush = Brush.linearGradient(
            colors = listOf(
            Color.White.copy(alpha = 0f),
            Color.White.copy(alpha = 0.20f),
            Color.White.copy(alpha = 0f),
            ),
            start = Offset(
                translateX - stripHalf,
                0f,
            ),
            end = Offset(translateX + stripHalf, 0f),
            )
            drawRect(brush = brush, topLeft = Offset(translateX - stripHalf, size.height / 2f - cross / 2f), size = Size(stripHalf * 2f, cross))
            }
            Unit
        }
        // Tag 1 and the else branch compute the same offset.
        1 -> {
            val sweep = (`$shineTransition`.d() as Number).toFloat()
            IntOffset(
                with(`$this$drawBehind` as Density) { sweep.dp.roundToPx() },
                0,
            )
        }
        else -> {
            val pulse = (`$shineTransition`.d() as Number).toFloat()
            IntOffset(
                with(`$this$drawBehind` as Density) { pulse.dp.roundToPx() },
                0,
            )
        }
    }
}
