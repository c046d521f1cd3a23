/*
 * Draws one of two Compose settings blocks inside a caller's column. It casts its untyped
 * constructor values to whatever types the chosen branch needs. Branch 0 shows three switches,
 * each tied to the SettingsStore through its own remembered SettingsSaver. Any other arity shows a
 * text input bound to state, optional helper text, and a cancel/save card.
 */
package app.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import app.ui3.ColorPalette
import app.ui3.SettingsComponents
import app.proxy.editor.FormComponents
import app.proxy.editor.StringStateCallback
import config.SettingsStore
import com.calreza.chute.R

// Shared content for two settings sections; [arity] selects which one is shown.
class SettingsLambda(private val receiver: Any, private val state: MutableState<*>, private val uiState: Any?, private val mySettings: Any?, private val domainRules: Any?, private val arity: Int) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        // Arity 0 needs a SettingsStore receiver and four MutableState<Boolean> values. Any other
        // arity needs a String receiver and state, a String? uiState, a Function0 and a
        // Function1<String, Unit>. A wrong type fails at the cast, or for the generic states only
        // where .value is read.
        when (arity) {
            0 -> {
                val settings = receiver as SettingsStore

                @Suppress("UNCHECKED_CAST")
                val traffic = state as MutableState<Boolean>

                @Suppress("UNCHECKED_CAST")
                val accounting = mySettings as MutableState<Boolean>

                @Suppress("UNCHECKED_CAST")
                val errors = domainRules as MutableState<Boolean>

                @Suppress("UNCHECKED_CAST")
                val usageEnabled = uiState as MutableState<Boolean>

                // Keyed on settings only, so the same saver is reused across recompositions until
                // a different store instance arrives.
                val trafficPolicy = remember(settings) { SettingsSaver(settings, traffic, 5) }
                // This switch's second flag comes from PermissionUtil.readBoolean(usageEnabled),
                // while the next two pass usageEnabled.value directly in that position.
                SettingsComponents.SwitchItem(0, 48, trafficPolicy, getStringRes(R.string.notifset_traffic), null, traffic.value, PermissionUtil.readBoolean(usageEnabled), false)

                val usagePolicy = remember(settings) { SettingsSaver(settings, accounting, 6) }
                SettingsComponents.SwitchItem(0, 48, usagePolicy, getStringRes(R.string.notifset_policy), null, accounting.value, usageEnabled.value, false)

                val notifyPolicy = remember(settings) { SettingsSaver(settings, errors, 7) }
                SettingsComponents.SwitchItem(0, 48, notifyPolicy, getStringRes(R.string.notifset_errors), null, errors.value, usageEnabled.value, false)
            }

            else -> {
                @Suppress("UNCHECKED_CAST")
                val callback = domainRules as Function1<String, Unit>
                // StringStateCallback is remembered per state object and is rebuilt only if a new
                // state is passed.
                FormComponents.LabeledSwitchInput(receiver as String, state.value as String, false, remember(state) { StringStateCallback(state, 24) })
                
                (uiState as String?)?.let { 
                    Text(
                        text = it,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = ColorPalette.dp(12)
                    )
                }
                @Suppress("UNCHECKED_CAST")
                FormComponents.CancelSaveCard(!(state.value as String).isBlank(), mySettings as Function0<Unit>, remember(callback, state) { TrimmedInputAction(callback, state, 5) })
            }
        }
    }
}
