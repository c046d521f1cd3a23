/*
 * Writes a form callback's value into a shared state, with kind choosing the cast and any
 * normalisation first.
 */
package app.settings

import androidx.compose.runtime.MutableState
import app.proxy.editor.FormComponents

class StateUpdateLambda(
    private val state: MutableState<Any>,
    private val kind: Int,
) : Function1<Any, Unit> {

    /**
     * A value whose type does not suit its kind throws ClassCastException.
     */
    override fun invoke(value: Any) {
        when (kind) {
            0, 3, 6, 7, 8, 9, 12, 14, 16, 17, 18, 19, 20, 21, 22, 23, 24 -> {
                state.value = value as String
            }
            1, 5, 11, 13 -> {
                state.value = value as Boolean
            }
            // These kinds pass the text through FormComponents.keepLeadingDigits with 8.
            2, 4, 15 -> {
                state.value = FormComponents.keepLeadingDigits(8, value as String)
            }
            10 -> {
                // "--" is stored as an empty string, and so is "URL" under kind 28; any other text
                // is stored unchanged.
                state.value = if ((value as String) != "--") value else ""
            }
            25, 26, 27 -> {
                val v = value as String
                state.value = v
            }
            28 -> {
                val v = if ((value as String) == "URL") "" else value
                state.value = v
            }
            else -> {
                val v = value as String
                state.value = v
            }
        }
    }
}
