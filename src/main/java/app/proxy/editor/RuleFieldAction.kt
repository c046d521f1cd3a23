/*
 * A callable whose work depends on kind. Kind 0 returns a fresh text state, and any other kind
 * writes text into valueState and returns Unit.
 */
package app.proxy.editor

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

class RuleFieldAction(
    private val text: String?,
    private val valueState: MutableState<String?>,
    private val kind: Int
) : () -> Any? {
    override fun invoke(): Any? {
        when (kind) {
            0 -> {
                var initialValue = ""
                if (valueState.value == "scheme") {
                    // For text "x,scheme, abc " the state starts as "abc"; a null text, or one
                    // without "scheme,", gives "".
                    initialValue = text?.let { it.substringAfter("scheme,", "").trim() } ?: ""
                }
                return mutableStateOf(initialValue)
            }
            else -> {
                valueState.value = text
                return Unit
            }
        }
    }

}
