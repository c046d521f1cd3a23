/*
 * A suspend function object that animates one Animatable float to 1 with a given spec.
 * AnimationSequence launches two of these so that scale and alpha run in parallel.
 */
package app.license

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.AnimationVector1D
import kotlinx.coroutines.CoroutineScope

/**
 * Its invoke suspends until the animation ends or is cancelled.
 */
internal class AnimateValueLambda(
    private val value: Animatable<Float, AnimationVector1D>,
    private val spec: AnimationSpec<Float>,
    private val kind: Int,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // animateTo(1f, animationSpec = spec) with the default initial velocity, for either kind
        value.animateTo(1f, spec)
    }
}
