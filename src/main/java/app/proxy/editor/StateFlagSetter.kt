/*
 * Stores an incoming value into a shared MutableState, with the cast and any clean-up picked by
 * the caseIndex given at construction. Most cases store the value unchanged as a String or a
 * Boolean; case 0 trims, and case 14 maps the value to one of "1", "2" or empty.
 */
package app.proxy.editor

class StateFlagSetter(
    private val state: androidx.compose.runtime.MutableState<Any?>,
    private val caseIndex: Int,
) : Function1<Any?, Unit> {
    override fun invoke(value: Any?) {
        when (caseIndex) {
            0 -> { val s = value as String; state.value = s.trim() }
            1 -> state.value = value as Boolean
            2 -> state.value = value as Boolean
            3 -> state.value = value as Boolean
            4 -> state.value = value as String
            5 -> state.value = value as Boolean
            6 -> state.value = value as String
            7 -> state.value = value as Boolean
            8 -> state.value = value as String
            9 -> state.value = value as String
            10 -> state.value = value as String
            11 -> state.value = value as String
            12 -> state.value = value as Boolean
            13 -> state.value = value as String
            // Only the exact input "1" is kept. Any other input keeps "2" if the current state
            // trims to "2" and otherwise clears it, so "3" over " 2 " gives "2" and over "x" gives
            // "". The current state must already hold a String.
            14 -> { val s = value as String; state.value = if (s == "1") "1" else if ((state.value as String).trim() == "2") "2" else "" }
            15 -> state.value = value as String
            16 -> state.value = value as String
            17 -> state.value = value as String
            18 -> state.value = value as Boolean
            19 -> state.value = value as String
            20 -> state.value = value as String
            21 -> state.value = value as String
            22 -> state.value = value as String
            23 -> state.value = value as String
            24 -> state.value = value as String
            25 -> state.value = value as String
            26 -> state.value = value as String
            27 -> state.value = value as Boolean
            28 -> state.value = value as String
            else -> state.value = value as String
        }
    }
}
