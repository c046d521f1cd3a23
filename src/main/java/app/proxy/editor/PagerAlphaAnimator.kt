/*
 * Gives a pager item two hooks. Starting a drag makes that index active and resets progress to 0,
 * and the graphics-layer block then sets alpha from progress only on the active item.
 */
package app.proxy.editor

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.GraphicsLayerScope

fun PagerAlphaAnimator(
    index: Int,
    pager: MutableState<Int>,
    progress: MutableState<Float>,
): GraphicsLayerScope.() -> Unit = {
    // Only the active item follows the progress value
    if (index == pager.value) {
        alpha = progress.value
    }
}

fun PagerDragStartAction(
    index: Int,
    pager: MutableState<Int>,
    progress: MutableState<Float>,
): (Offset) -> Unit = {
    pager.value = index
    progress.value = 0f
}
