package app.settings

import com.CalreZa.KLNEKit.Configurations.KLConfigUtils
import u0.v0_2

/**
 * The kind decides how value is cast and stored; a value of a different type throws
 * ClassCastException.
 */
class StateUpdater(val state: v0_2<Any>, val kind: Int) : (Any) -> Unit {
    override fun invoke(value: Any) {
        when (kind) {
            // Kinds 13, 22 and 23 all go through the same formatted-string path.
            13 -> KLConfigUtils.setFormattedValue(value as String, "it", value, 8, state)
            22 -> KLConfigUtils.setFormattedValue(value as String, "it", value, 8, state)
            23 -> KLConfigUtils.setFormattedValue(value as String, "it", value, 8, state)
            26 -> state.value = value as Boolean
            else -> state.value = value as String
        }
    }
}
