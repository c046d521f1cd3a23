/*
 * Writes one input into a Compose state, with index choosing how: 13, 14, 16 and 21 store a
 * Boolean, 1, 11, 22 and 17 hand the text and state to f2_2.u with 8 or 10, and every other index
 * stores the string directly.
 */
package app.proxy.editor

import androidx.compose.runtime.MutableState

class StringStateCallback(val state: MutableState<Any?>, val index: Int) : (Any?) -> Unit {

    override fun invoke(input: Any?) {
        when (this.index) {

            1, 11, 22 -> {
                val text = input as String
                com.google.android.gms.internal.measurement.f2_2.u(text, "it", text, 8, this.state)
            }
            17 -> {
                val text = input as String
                com.google.android.gms.internal.measurement.f2_2.u(text, "it", text, 10, this.state)
            }
            4, 5, 6, 7, 8, 9 -> {
                NetworkSelectorDialogKt.networkTypes
                this.state.value = input as String
            }
            13, 14, 16, 21 -> this.state.value = input as Boolean
            24, 25 -> {
                FormComponents.SelectCallbackLocal
                this.state.value = input as String
            }
            else -> this.state.value = input as String
        }
    }
}
