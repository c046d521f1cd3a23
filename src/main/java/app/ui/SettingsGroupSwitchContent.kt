/*
 * Builds the body of a settings group as a Compose lambda holding one outlined text field, whose
 * kind is chosen by variant. The text and change callback come from the caller, so the field keeps
 * no state of its own: it shows the passed text and reports edits through onChange. readOnly
 * disables the field in every variant.
 */
package app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import util.InputValidator

class SettingsGroupSwitchContent(
    val readOnly: Boolean,
    val text: String,
    val onChange: (String) -> Unit,
    val variant: Int
) {
    /**
     * Variant 0 and any variant other than 1 differ only in their label slot.
     */
    val content: @Composable ColumnScope.() -> Unit = {
        when (variant) {
            0 -> OutlinedTextField(
                value = text,
                onValueChange = onChange,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
                enabled = !readOnly,
                label = SettingsFieldSlots.firstFieldLabel,
                singleLine = true
            )
            1 -> {
                val enabled = !readOnly
                // Only non-empty text that fails validation is flagged as an error
                val isError = !text.isBlank() && !InputValidator.isValid(text)
                // This uses the same condition as isError, so the message appears exactly when the
                // error flag is set.
                val supportingText = if (!text.isBlank() && !InputValidator.isValid(text)) {
                    SettingsFieldSlots.invalidValueText
                } else {
                    null
                }
                // The multiline field has a 200 dp minimum height and, since singleLine is not
                // set, accepts line breaks.
                OutlinedTextField(
                    value = text,
                    onValueChange = onChange,
                    modifier = Modifier.fillMaxWidth().heightIn(min = 200.dp).padding(horizontal = 12.dp, vertical = 8.dp),
                    enabled = enabled,
                    label = SettingsFieldSlots.multilineFieldLabel,
                    supportingText = supportingText,
                    isError = isError
                )
            }
            else -> OutlinedTextField(
                value = text,
                onValueChange = onChange,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
                enabled = !readOnly,
                label = SettingsFieldSlots.lastFieldLabel,
                singleLine = true
            )
        }
    }
}
