package app.license

import androidx.compose.animation.core.Animatable
import androidx.compose.ui.graphics.GraphicsLayerScope

class PressScaleLayerBlock(
    val isPressed: Boolean,
    val isDisabled: Boolean,
    val progress: Animatable<Float, *>,
) : (GraphicsLayerScope) -> Unit {
    override fun invoke(blocks: GraphicsLayerScope) {
        // Pressed and enabled maps progress 0..1 onto 0.6..1, e.g. 0.5 gives 0.8. Otherwise the
        // value is 1. scaleX and scaleY receive the same value.
        val scale = if (isPressed && !isDisabled) {
            val value = (progress.value as Number).toFloat()
            value * 0.4f + 0.6f
        } else {
            1f
        }
        blocks.scaleX = scale
        blocks.scaleY = scale
    }
}
