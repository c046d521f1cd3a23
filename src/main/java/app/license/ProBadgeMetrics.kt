package app.license

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Size of the Pro badge for a badge height [size] at a screen [density]: a pill twice as wide as it
 * is high, filled with the Pro gradient.
 */
class ProBadgeMetrics(size: Dp, val density: Float) {
    val height: Dp = size
    val width: Dp = (size.value * 2).dp

    fun draw(scope: DrawScope) = with(scope) {
        val pill = Path().apply {
            addRoundRect(androidx.compose.ui.geometry.RoundRect(0f, 0f, this@with.size.width, this@with.size.height, CornerRadius(this@with.size.height / 2)))
        }
        clipPath(pill) { drawGradientBackground() }
    }
}
