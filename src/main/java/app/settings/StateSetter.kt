/*
 * Writes a value given to a one-argument callback into a MutableState, with a fixed kind selecting
 * the conversion. Form composables such as PolicyCardContent build one instance per field and
 * reuse it, so kind is the only per-field setting. Each branch casts input before storing it, so
 * the caller's value type must match the kind.
 */
package app.settings

import androidx.compose.runtime.MutableState
import app.proxy.editor.FormComponents

// region Parameter-to-state setter
class StateSetter(private val state: MutableState<Any?>, private val kind: Int) : (Any?) -> Unit {
    override fun invoke(input: Any?) {
        // kind picks the conversion. Kinds 1–4 and 14–16 keep the input's digits, cut to 5,
        // kind 20 cut to 6, and kinds 25, 26 and 28 cut to 8. The rest assign the input directly.
        when (kind) {
            // Kinds 0, 5–13, 17, 18, 24, 27 and any unknown kind cast to String, and a non-String
            // input makes the cast throw.
            0 -> state.value = input as String
            1 -> state.value = FormComponents.keepLeadingDigits(5, input as String)
            2 -> state.value = FormComponents.keepLeadingDigits(5, input as String)
            3 -> state.value = FormComponents.keepLeadingDigits(5, input as String)
            4 -> state.value = FormComponents.keepLeadingDigits(5, input as String)
            5 -> state.value = input as String
            6 -> state.value = input as String
            7 -> state.value = input as String
            8 -> state.value = input as String
            9 -> state.value = input as String
            10 -> state.value = input as String
            11 -> state.value = input as String
            12 -> state.value = input as String
            13 -> state.value = input as String
            14 -> state.value = FormComponents.keepLeadingDigits(5, input as String)
            15 -> state.value = FormComponents.keepLeadingDigits(5, input as String)
            16 -> state.value = FormComponents.keepLeadingDigits(5, input as String)
            17 -> state.value = input as String
            18 -> state.value = input as String
            // Kinds 19 and 21–23 are the only Boolean ones; they need a Boolean input and throw if
            // given a String.
            19 -> state.value = input as Boolean
            20 -> state.value = FormComponents.keepLeadingDigits(6, input as String)
            21 -> state.value = input as Boolean
            22 -> state.value = input as Boolean
            23 -> state.value = input as Boolean
            24 -> state.value = input as String
            25 -> state.value = FormComponents.keepLeadingDigits(8, input as String)
            26 -> state.value = FormComponents.keepLeadingDigits(8, input as String)
            27 -> state.value = input as String
            // Kind 28 shares the 8-digit limit with 25 and 26, while 27 between them stores text
            // unchanged.
            28 -> state.value = FormComponents.keepLeadingDigits(8, input as String)
            else -> state.value = input as String
        }
    }
}
// endregion
