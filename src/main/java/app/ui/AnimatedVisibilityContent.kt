/*
 * Acts as the content block of an animated visibility scope, passing its stored dimension (through
 * c_2.d) and its shared mutable state to AnimatedPanel.Content on each call.
 */
package app.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.c_2
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import common.AnimatedPanel

class AnimatedVisibilityContent(@JvmField val dimension: Float, @JvmField val state: MutableState<*>
) : Function3<AnimatedVisibilityScope, Composer, Int, Unit> {
    override fun invoke(scope: AnimatedVisibilityScope, composer: Composer, changed: Int) {
        AnimatedPanel.Content(c_2.d(c_2.a, dimension), state, composer, 48)
    }
}
