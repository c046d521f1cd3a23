/*
 * Writes an incoming value into the shared state, shaped by kind: kinds 13, 22 and 23 go through
 * keepLeadingDigits with 8, kind 26 stores a Boolean, and any other kind stores the String as is.
 */
package app.settings

import androidx.compose.runtime.MutableState
import app.proxy.editor.FormComponents

class StateUpdater(val state: MutableState<Any>, val kind: Int) : (Any) -> Unit {
    override fun invoke(value: Any) {
        when (kind) {
            // Kinds 13, 22 and 23 all keep the value's digits, cut to 8.
            13 -> state.value = FormComponents.keepLeadingDigits(8, value as String)
            22 -> state.value = FormComponents.keepLeadingDigits(8, value as String)
            23 -> state.value = FormComponents.keepLeadingDigits(8, value as String)
            26 -> state.value = value as Boolean
            else -> state.value = value as String
        }
    }
}
