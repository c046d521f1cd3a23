/*
 * Builds the form for creating or editing a script entry, with each field bound to a MutableState
 * the caller supplies. Content extends ColumnScope, so it must run inside a Column. Name, type,
 * path, timeout, argument, debug, enabled and update interval are always shown, and extra inputs
 * appear only for matching type values. Only Save passes the states, the optional script and
 * onSave on to JsScriptRuleEmitter, while Cancel just calls onCancel.
 */
package app.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp
import app.proxy.editor.FormComponents
import com.CalreZa.KLNEKit.Configurations.KLSJSScript
import com.calreza.chute.R

/**
 * The class owns no state of its own. Edits live in the caller's holders, and script is never read
 * here, only forwarded to the emitter.
 */
class ScriptEditorSection(
    private val name: MutableState<String>,
    private val type: MutableState<String>,
    private val scriptPath: MutableState<String>,
    private val urlPattern: MutableState<String>,
    private val requiresBody: MutableState<Boolean>,
    private val maxSize: MutableState<String>,
    private val timeout: MutableState<String>,
    private val argument: MutableState<String>,
    private val fullHeaderMode: MutableState<Boolean>,
    private val debugMode: MutableState<Boolean>,
    private val enabled: MutableState<Boolean>,
    private val cronExpression: MutableState<String>,
    private val wakeSystem: MutableState<Boolean>,
    private val updateInterval: MutableState<String>,
    private val onCancel: () -> Unit,
    private val onSave: (String) -> Unit,
    private val script: KLSJSScript?,
) {
    @Composable
    fun ColumnScope.Content() {
        FormComponents.LabeledSwitchInput(
            stringResource(R.string.ef_label_name_required),
            name.value,
        ) {
            name.value = it
        }

        // These eight strings are also what the visibility checks below compare against. Renaming
        // one here without updating httpTypes or the "cron" and "generic" checks would hide its
        // fields.
        val scriptTypes = listOf(
            "http-request", "http-response", "http-request-before-send",
            "rule", "dns", "cron", "event", "generic",
        )
        FormComponents.DropdownSelector(
            stringResource(R.string.ef_label_type),
            type.value,
            scriptTypes,
        ) { type.value = it }

        FormComponents.LabeledSwitchInput(
            stringResource(R.string.ef_script_path_required),
            scriptPath.value,
        ) { scriptPath.value = it }

        // For example, "http-response" adds the URL pattern, requires-body and max-size inputs
        // plus the full-header checkbox further down, while "dns" shows none of them.
        val httpTypes = listOf("http-request", "http-response", "http-request-before-send")
        // Hiding a field does not clear its state. A URL pattern typed under an HTTP type is still
        // held after switching to "cron".
        if (type.value in httpTypes) {
            FormComponents.LabeledSwitchInput(
                stringResource(R.string.ef_script_url_pattern),
                urlPattern.value,
            ) { urlPattern.value = it }
            FormComponents.CheckboxRow(
                label = stringResource(R.string.ef_script_requires_body),
                checked = requiresBody.value,
                onCheckedChange = { requiresBody.value = it },
            )
            FormComponents.LabeledSwitchInput(
                stringResource(R.string.ef_script_max_size),
                maxSize.value,
            ) {
                maxSize.value = it
            }
        }

        // Timeout is kept as unparsed text, like max size and update interval, so this form
        // accepts non-numeric input.
        FormComponents.LabeledSwitchInput(
            stringResource(R.string.ef_label_timeout),
            timeout.value,
        ) {
            timeout.value = it
        }
        FormComponents.LabeledSwitchInput(
            stringResource(R.string.ef_script_argument),
            argument.value,
        ) {
            argument.value = it
        }
        if (type.value in httpTypes) {
            FormComponents.CheckboxRow(
                label = stringResource(R.string.ef_script_full_header_mode),
                checked = fullHeaderMode.value,
                onCheckedChange = {
                    fullHeaderMode.value = it
                },
            )
        }
        FormComponents.CheckboxRow(
            label = stringResource(R.string.ef_script_debug_mode),
            checked = debugMode.value,
            onCheckedChange = {
                debugMode.value = it
            },
        )
        FormComponents.CheckboxRow(
            label = stringResource(R.string.ef_label_enabled),
            checked = enabled.value,
            onCheckedChange = {
                enabled.value = it
            },
        )

        // The comparison is exact, so only "cron" reveals the schedule expression and the wake
        // option.
        if (type.value == "cron") {
            FormComponents.LabeledSwitchInput(
                stringResource(R.string.ef_script_cron_expression),
                cronExpression.value,
            ) {
                cronExpression.value = it
            }
            FormComponents.CheckboxRow(
                label = stringResource(R.string.ef_script_wake_system),
                checked = wakeSystem.value,
                onCheckedChange = {
                    wakeSystem.value = it
                },
            )
        }

        // "generic" adds only a hint text and no extra inputs.
        if (type.value == "generic") {
            Text(
                text = stringResource(R.string.ef_script_generic_hint),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 12.sp,
            )
        }

        FormComponents.LabeledSwitchInput(
            stringResource(R.string.ef_script_update_interval),
            updateInterval.value,
        ) {
            updateInterval.value = it
        }

        // isNotBlank treats empty and whitespace-only text alike, so a name of "   " keeps Save
        // disabled. No other field affects this check.
        val isValid = name.value.isNotBlank() && scriptPath.value.isNotBlank()
        // A new emitter is built on each recomposition. It receives the state holders themselves,
        // not copies of their values, along with the possibly null script.
        FormComponents.CancelSaveCard(
            enabled = isValid,
            onCancel = onCancel,
            onSave =
                JsScriptRuleEmitter(
                    onSave,
                    script,
                    name,
                    type,
                    scriptPath,
                    urlPattern,
                    requiresBody,
                    maxSize,
                    timeout,
                    argument,
                    fullHeaderMode,
                    debugMode,
                    enabled,
                    cronExpression,
                    wakeSystem,
                    updateInterval,
                ),
        )
    }
}
