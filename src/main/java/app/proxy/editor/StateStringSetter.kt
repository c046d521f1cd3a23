/*
 * Stores an incoming value into a shared MutableState, with the handling chosen by the caseIndex
 * fixed at construction. Every case but 7 casts the value to String and stores it as is, so a null
 * or non-String value makes the cast throw.
 */
package app.proxy.editor

class StateStringSetter(
    private val state: androidx.compose.runtime.MutableState<Any?>,
    private val caseIndex: Int,
) : Function1<Any?, Unit> {
    override fun invoke(value: Any?) {
        when (caseIndex) {
            0 -> state.value = value as String
            1 -> state.value = value as String
            2 -> state.value = value as String
            3 -> state.value = value as String
            4 -> state.value = value as String
            5 -> state.value = value as String
            6 -> state.value = value as String
            // Turns the text into a Boolean that is true only for exactly "response", so
            // "Response" or " response" store false; the state then holds a Boolean rather than a
            // String.
            7 -> state.value = (value as String) == "response"
            8 -> state.value = value as String
            9 -> state.value = value as String
            10 -> state.value = value as String
            11 -> state.value = value as String
            12 -> state.value = value as String
            13 -> state.value = value as String
            14 -> state.value = value as String
            15 -> state.value = value as String
            16 -> state.value = value as String
            17 -> state.value = value as String
            18 -> state.value = value as String
            19 -> state.value = value as String
            20 -> state.value = value as String
            21 -> state.value = value as String
            22 -> state.value = value as String
            23 -> state.value = value as String
            24 -> state.value = value as String
            25 -> state.value = value as String
            26 -> state.value = value as String
            27 -> state.value = value as String
            28 -> state.value = value as String
            else -> state.value = value as String
        }
    }
}
