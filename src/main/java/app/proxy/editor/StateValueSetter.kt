/*
 * Stores an incoming value into a shared MutableState, with the handling picked by the caseIndex
 * fixed at construction. Cases 10 and 27 store a Boolean and every other case stores a String; a
 * value of the wrong type makes the cast throw.
 */
package app.proxy.editor

class StateValueSetter(
    private val state: androidx.compose.runtime.MutableState<Any?>,
    private val caseIndex: Int,
) : Function1<Any?, Unit> {
    override fun invoke(value: Any?) {
        when (caseIndex) {
            // Cases 0, 8, 9, 20, 21 and 22 trim before storing, so " host " is kept as "host"; the
            // other String cases keep surrounding spaces.
            0 -> { val s = value as String; state.value = s.trim() }
            1 -> state.value = value as String
            2 -> state.value = value as String
            3 -> state.value = value as String
            4 -> state.value = value as String
            5 -> state.value = value as String
            6 -> state.value = value as String
            7 -> state.value = value as String
            8 -> { val s = value as String; state.value = s.trim() }
            9 -> { val s = value as String; state.value = s.trim() }
            // A Boolean case among the String ones; the caller must pass a Boolean here or the
            // cast throws.
            10 -> state.value = value as Boolean
            11 -> state.value = value as String
            12 -> state.value = value as String
            13 -> state.value = value as String
            14 -> state.value = value as String
            15 -> state.value = value as String
            16 -> state.value = value as String
            17 -> state.value = value as String
            18 -> state.value = value as String
            19 -> state.value = value as String
            20 -> { val s = value as String; state.value = s.trim() }
            21 -> { val s = value as String; state.value = s.trim() }
            22 -> { val s = value as String; state.value = s.trim() }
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
