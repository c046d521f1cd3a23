package app.license

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Runs the content swap animation. When [enabled] is false the values are only snapped to rest.
 * Otherwise the values are reset, [onComplete] applies the replacement after 200 ms, and the
 * new content animates in.
 */
internal class AnimationSequence(
    private val enabled: Boolean,
    private val scale: Animatable<Float, AnimationVector1D>,
    private val alpha: Animatable<Float, AnimationVector1D>,
    private val offset: Animatable<Float, AnimationVector1D>,
    private val glow: Animatable<Float, AnimationVector1D>,
    private val compact: Boolean,
    private val onComplete: () -> Unit,
    private val visible: MutableState<Boolean>,
    private val tilt: MutableIntState,
    private val shift: MutableIntState,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // When disabled there is no delay, and onComplete is never called.
        if (!enabled) {
            // snap scale/alpha/offset to rest
            scale.snapTo(1f)
            alpha.snapTo(1f)
            offset.snapTo(0f)
            visible.value = false
        } else {
            tilt.intValue = 0
            shift.intValue = -1
            glow.snapTo(1f)
            visible.value = false
            scale.snapTo(0f)
            // Compact starts at full alpha and zero offset, so only scale visibly animates.
            alpha.snapTo(if (!compact) 0.96f else 1f)
            offset.snapTo(if (compact) 0f else -10f)
            // onComplete runs 200 ms after the reset values are snapped.
            delay(200L)
            // Apply the replacement immediately before starting entrance motion.
            onComplete()
            // The spring has no fixed duration; the compact tween lasts 250 ms.
            val entry: AnimationSpec<Float> = if (!compact)
                spring(dampingRatio = 0.78f, stiffness = 120f)
            else
                tween(durationMillis = 250)
            // scale + alpha enter in parallel; offset animates in this coroutine.
            scope.launch(block = AnimateValueLambda(scale, entry, 0))
            scope.launch(block = AnimateValueLambda(alpha, entry, 1))
            // invoke returns once offset settles; scale and alpha keep running as separate jobs in
            // scope.
            offset.animateTo(0f, entry)
        }
    }
}
