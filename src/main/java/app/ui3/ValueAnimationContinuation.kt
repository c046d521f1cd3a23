package app.ui3

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.coroutineScope
import kotlin.math.abs

/**
 * A value that settles on its anchors: [animate] runs a block exclusively, then
 * snaps the current value to the closest anchor when the offset ended within
 * half a unit of it and [isSynced] accepts that anchor.
 */
class ValueAnimationContinuation {
    @JvmField var isSynced: Any? = null
    @JvmField var mutex: Any? = null
    @JvmField var currentValueState: Any? = null
    @JvmField var offsetState: Any? = null
    @JvmField var anchorsState: Any? = null

    /**
     * Both casts run before the block, so a wrong type or a null isSynced throws before anything
     * is animated.
     */
    suspend fun animate(priority: u.u0_2, block: f6.i) {
        val offset = offsetState as u0.z0_2
        @Suppress("UNCHECKED_CAST")
        val isSynced = isSynced as (Any?) -> Boolean
        try {
            val mutex = mutex as l0.b0_2
            coroutineScope {
                mutex.mutate(priority) { block.invoke(this@ValueAnimationContinuation) }
            }
        } finally {
            val closest = anchors().a(offset.g())
            if (closest != null &&
                abs(offset.g() - anchors().c(closest)) <= 0.5f &&
                isSynced(closest)
            ) {
                setCurrentValue(closest)
            }
        }
    }

    fun anchors(): l0.c0_2 {
        @Suppress("UNCHECKED_CAST")
        return (anchorsState as MutableState<Any?>).value as l0.c0_2
    }

    fun setCurrentValue(value: Any?) {
        @Suppress("UNCHECKED_CAST")
        (currentValueState as MutableState<Any?>).value = value
    }
}
