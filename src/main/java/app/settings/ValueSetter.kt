package app.settings

import androidx.compose.runtime.MutableState
import com.CalreZa.KLNEKit.Configurations.KLConfigUtils

/**
 * Writes a changed configuration value into its state.
 * [caseIndex] selects how the value is handled. Some cases store it directly.
 * Others pass it through [KLConfigUtils.setFormattedValue] with a numeric argument.
 */
class ValueSetter(val target :MutableState<Any>, val caseIndex :Int) : (Any?) -> Unit {

    override fun invoke(p1: Any?) {
        // Every other index, including negative ones and those above 28, stores p1 as a String. A
        // null or non-String p1 throws.
        when(caseIndex) {
            0 -> target.value = p1 as String
            1 -> target.value = p1 as String
            2 -> target.value = p1 as String
            3 -> target.value = p1 as String
            4 -> target.value = p1 as String
            // Cases 5 and 7 pass 8, cases 8 and 12 pass 5, and case 23 passes 9. The helper, not
            // this method, writes target.
            5 -> KLConfigUtils.setFormattedValue(p1 as String, "it", p1, 8, target)
            6 -> target.value = p1 as String
            7 -> KLConfigUtils.setFormattedValue(p1 as String, "it", p1, 8, target)
            8 -> KLConfigUtils.setFormattedValue(p1 as String, "it", p1, 5, target)
            9 -> target.value = p1 as String
            10 -> target.value = p1 as String
            11 -> target.value = p1 as String
            12 -> KLConfigUtils.setFormattedValue(p1 as String, "it", p1, 5, target)
            // Cases 13, 16, 18, 20, 25 and 26 need a Boolean. Any other type, or null, makes the
            // cast throw.
            13 -> target.value = p1 as Boolean
            14 -> target.value = p1 as String
            15 -> target.value = p1 as String
            16 -> target.value = p1 as Boolean
            17 -> target.value = p1 as String
            18 -> target.value = p1 as Boolean
            19 -> target.value = p1 as String
            20 -> target.value = p1 as Boolean
            21 -> target.value = p1 as String
            22 -> target.value = p1 as String
            23 -> KLConfigUtils.setFormattedValue(p1 as String, "it", p1, 9, target)
            24 -> target.value = p1 as String
            25 -> target.value = p1 as Boolean
            26 -> target.value = p1 as Boolean
            27 -> target.value = p1 as String
            28 -> target.value = p1 as String
            else -> target.value = p1 as String
        }
    }
}
