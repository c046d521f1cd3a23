/*
 * Shows a two-field editing form whose layout depends on mode. Mode 0 gives a compact key/value
 * pair, and every other mode gives a subscription name and URL pair with a short note. Both
 * layouts read from and write straight into the caller's two MutableState holders, so the caller
 * owns the text and sees each keystroke at once.
 */
package app.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.proxy.editor.FormComponents.LabeledSwitchInput
import com.calreza.chute.R

@Composable
@Suppress("LongMethod")
fun ConfigFieldsContent(keyState: MutableState<String>, valueState: MutableState<String>, mode: Int) {
    when (mode) {
        // Only the exact value 0 picks this layout. Any other value, such as 1, 2 or -1, falls
        // through to the subscription form below.
        0 -> {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                LabeledSwitchInput(
                    stringResource(R.string.ef_wg_key),
                    keyState.value,
                    singleLine = true,
                ) { keyState.value = it }
                LabeledSwitchInput(
                    stringResource(R.string.ef_label_value),
                    valueState.value,
                    singleLine = true,
                ) { valueState.value = it }
            }
        }

        else -> {
            // Unlike the mode 0 column, these children are spaced 8.dp apart.
            Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
                TextField(
                    value = keyState.value,
                    onValueChange = {
                        keyState.value = it
                    },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(stringResource(R.string.cfg_subscription_name)) },
                    singleLine = true,
                )
                TextField(
                    value = valueState.value,
                    onValueChange = {
                        valueState.value = it
                    },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(stringResource(R.string.cfg_subscription_url)) },
                    singleLine = true,
                )
                Text(
                    text = stringResource(R.string.cfg_subscription_description),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 12.sp,
                )
            }
        }
    }
}
