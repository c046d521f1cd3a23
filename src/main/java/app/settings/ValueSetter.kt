package app.settings

import androidx.compose.runtime.MutableState
import app.proxy.editor.FormComponents

/**
 * Writes a changed configuration value into its state.
 * [caseIndex] selects how the value is handled. Some cases store it directly.
 * Others keep its digits only, cut to a length, through [FormComponents.keepLeadingDigits].
 */
class ValueSetter(val target :MutableState<Any>, val caseIndex :Int) : (Any?) -> Unit {

    override fun invoke(value: Any?) {
        // Every other index, including negative ones and those above 28, stores value as a String. A
        // null or non-String value throws.
        when(caseIndex) {
            0 -> target.value = value as String
            1 -> target.value = value as String
            2 -> target.value = value as String
            3 -> target.value = value as String
            4 -> target.value = value as String
            // Cases 5 and 7 cut to 8, cases 8 and 12 to 5, and case 23 to 9.
            5 -> target.value = FormComponents.keepLeadingDigits(8, value as String)
            6 -> target.value = value as String
            7 -> target.value = FormComponents.keepLeadingDigits(8, value as String)
            8 -> target.value = FormComponents.keepLeadingDigits(5, value as String)
            9 -> target.value = value as String
            10 -> target.value = value as String
            11 -> target.value = value as String
            12 -> target.value = FormComponents.keepLeadingDigits(5, value as String)
            // Cases 13, 16, 18, 20, 25 and 26 need a Boolean. Any other type, or null, makes the
            // cast throw.
            13 -> target.value = value as Boolean
            14 -> target.value = value as String
            15 -> target.value = value as String
            16 -> target.value = value as Boolean
            17 -> target.value = value as String
            18 -> target.value = value as Boolean
            19 -> target.value = value as String
            20 -> target.value = value as Boolean
            21 -> target.value = value as String
            22 -> target.value = value as String
            23 -> target.value = FormComponents.keepLeadingDigits(9, value as String)
            24 -> target.value = value as String
            25 -> target.value = value as Boolean
            26 -> target.value = value as Boolean
            27 -> target.value = value as String
            28 -> target.value = value as String
            else -> target.value = value as String
        }
    }
}
