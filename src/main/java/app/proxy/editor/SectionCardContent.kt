/*
 * Renders one of two forms inside a column, chosen by variant, with every field read from and
 * written back to a caller-owned MutableState. Variant 0 shows fifteen text rows, three of them
 * backed by states recovered from the trailing Any parameters. Any other variant shows a script
 * form of text, dropdown and switch rows. Its type selection decides which extra rows appear, and
 * it ends with dialog buttons wired to a remembered ScriptConfigBuilder. The same star-projected
 * state slots hold Strings in variant 0 and Booleans in the script form, so the caller must supply
 * states whose value types match the chosen variant.
 */
package app.proxy.editor

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp
import com.CalreZa.KLNEKit.Configurations.KLSJSScript
import com.calreza.chute.R

// variant 0：AWG 参数表单，全部字段均为文本；其他：脚本编辑表单，部分字段为开关（Boolean）
class SectionCardContent(
    val variant: Int,
    val nameState: MutableState<String>,
    val typeState: MutableState<String>,
    val scriptPathState: MutableState<String>,
    val urlPatternState: MutableState<String>,
    val requiresBodyState: MutableState<*>,
    val maxSizeState: MutableState<String>,
    val timeoutState: MutableState<String>,
    val argumentState: MutableState<String>,
    val debugModeState: MutableState<*>,
    val enabledState: MutableState<*>,
    val cronExpressionState: MutableState<String>,
    val wakeSystemState: MutableState<*>,
    val updateIntervalState: MutableState<String>,
    val onDismiss: Any,
    val scriptOrStateRef: Any,
    val scriptOrStateRef2: Any,
) {
    /**
     * The unchecked-cast suppression covers the star-projected states and the Any parameters being
     * narrowed below. The scope parameter is never read, which the unused-parameter suppression
     * covers.
     */
    @Suppress("UNCHECKED_CAST", "UNUSED_PARAMETER")
    @Composable
    operator fun invoke(scope: ColumnScope) {
        // Only 0 selects the parameter form; every other value, including negatives, falls to the
        // script form.
        when (variant) {
            0 -> {
                // variant 0 中最后三个参数同样是文本状态
                val i3State = onDismiss as MutableState<String>
                val i4State = scriptOrStateRef as MutableState<String>
                val i5State = scriptOrStateRef2 as MutableState<String>
                // Each row writes back through a StateSetterLambda built around its own state and
                // its own integer. In this branch those integers are 12 through 27, each used
                // once.
                FormComponents.TextFieldRow(
                    label = stringResource(R.string.ef_policy_awg_jc),
                    value = nameState.value,
                    onValueChange = StateSetterLambda(nameState, 12),
                )
                FormComponents.TextFieldRow(
                    label = stringResource(R.string.ef_policy_awg_jmin),
                    value = typeState.value,
                    onValueChange = StateSetterLambda(typeState, 25),
                )
                FormComponents.TextFieldRow(
                    label = stringResource(R.string.ef_policy_awg_jmax),
                    value = scriptPathState.value,
                    onValueChange = StateSetterLambda(scriptPathState, 26),
                )
                FormComponents.TextFieldRow(
                    label = stringResource(R.string.ef_policy_awg_s1),
                    value = urlPatternState.value,
                    onValueChange = StateSetterLambda(urlPatternState, 27),
                )
                // This slot is star-projected, so its value is cast to String. A state holding a
                // Boolean here throws ClassCastException during composition. The same applies to
                // the rows for debugModeState, enabledState and wakeSystemState below.
                FormComponents.TextFieldRow(
                    label = stringResource(R.string.ef_policy_awg_s2),
                    value = requiresBodyState.value as String,
                    onValueChange = StateSetterLambda(requiresBodyState, 13),
                )
                FormComponents.TextFieldRow(
                    label = stringResource(R.string.ef_policy_awg_s3),
                    value = maxSizeState.value,
                    onValueChange = StateSetterLambda(maxSizeState, 14),
                )
                FormComponents.TextFieldRow(
                    label = stringResource(R.string.ef_policy_awg_s4),
                    value = timeoutState.value,
                    onValueChange = StateSetterLambda(timeoutState, 15),
                )
                FormComponents.TextFieldRow(
                    label = stringResource(R.string.ef_policy_awg_h1),
                    value = argumentState.value,
                    onValueChange = StateSetterLambda(argumentState, 16),
                )
                FormComponents.TextFieldRow(
                    label = stringResource(R.string.ef_policy_awg_h2),
                    value = debugModeState.value as String,
                    onValueChange = StateSetterLambda(debugModeState, 17),
                )
                FormComponents.TextFieldRow(
                    label = stringResource(R.string.ef_policy_awg_h3),
                    value = enabledState.value as String,
                    onValueChange = StateSetterLambda(enabledState, 18),
                )
                FormComponents.TextFieldRow(
                    label = stringResource(R.string.ef_policy_awg_h4),
                    value = cronExpressionState.value,
                    onValueChange = StateSetterLambda(cronExpressionState, 19),
                )
                FormComponents.TextFieldRow(
                    label = stringResource(R.string.ef_policy_awg_i1),
                    value = wakeSystemState.value as String,
                    onValueChange = StateSetterLambda(wakeSystemState, 20),
                )
                FormComponents.TextFieldRow(
                    label = stringResource(R.string.ef_policy_awg_i2),
                    value = updateIntervalState.value,
                    onValueChange = StateSetterLambda(updateIntervalState, 21),
                )
                // These last three rows read and write the states taken from onDismiss,
                // scriptOrStateRef and scriptOrStateRef2, which in this variant are not callbacks
                // or a script at all.
                FormComponents.TextFieldRow(
                    label = stringResource(R.string.ef_policy_awg_i3),
                    value = i3State.value,
                    onValueChange = StateSetterLambda(i3State, 22),
                )
                FormComponents.TextFieldRow(
                    label = stringResource(R.string.ef_policy_awg_i4),
                    value = i4State.value,
                    onValueChange = StateSetterLambda(i4State, 23),
                )
                FormComponents.TextFieldRow(
                    label = stringResource(R.string.ef_policy_awg_i5),
                    value = i5State.value,
                    onValueChange = StateSetterLambda(i5State, 24),
                )
            }
            else -> {
                // In the script form, onDismiss must be a () -> Unit, scriptOrStateRef a
                // (String) -> Unit and scriptOrStateRef2 a KLSJSScript or null. They are cast only
                // after all rows are emitted, so a wrong type fails partway through composition.
                FormComponents.TextFieldRow(
                    label = stringResource(R.string.ef_label_name_required),
                    value = nameState.value,
                    onValueChange = StringStateCallback(nameState, 10),
                )
                // The chosen string is stored in typeState and compared literally further down.
                // Picking "cron" or "generic" therefore changes which rows appear on the next
                // recomposition.
                FormComponents.DropdownRow(
                    label = stringResource(R.string.ef_label_type),
                    selectedValue = typeState.value,
                    options = listOf("http-request", "http-response", "http-request-before-send", "rule", "dns", "cron", "event", "generic"),
                    onValueChange = StringStateCallback(typeState, 18),
                )
                FormComponents.TextFieldRow(
                    label = stringResource(R.string.ef_script_path_required),
                    value = scriptPathState.value,
                    onValueChange = StringStateCallback(scriptPathState, 19),
                )
                FormComponents.TextFieldRow(
                    label = stringResource(R.string.ef_script_url_pattern),
                    value = urlPatternState.value,
                    onValueChange = StringStateCallback(urlPatternState, 20),
                )
                // Switch rows cast the shared slot's value to Boolean, the opposite of variant 0.
                // Setters here use StringStateCallback with integers 10 through 22, each used once
                // in this branch.
                FormComponents.SwitchRow(
                    label = stringResource(R.string.ef_script_requires_body),
                    checked = requiresBodyState.value as Boolean,
                    onCheckedChange = StringStateCallback(requiresBodyState, 21),
                )
                FormComponents.TextFieldRow(
                    label = stringResource(R.string.ef_script_max_size),
                    value = maxSizeState.value,
                    onValueChange = StringStateCallback(maxSizeState, 22),
                )
                FormComponents.TextFieldRow(
                    label = stringResource(R.string.ef_label_timeout),
                    value = timeoutState.value,
                    onValueChange = StringStateCallback(timeoutState, 11),
                )
                FormComponents.TextFieldRow(
                    label = stringResource(R.string.ef_script_argument),
                    value = argumentState.value,
                    onValueChange = StringStateCallback(argumentState, 12),
                )
                FormComponents.SwitchRow(
                    label = stringResource(R.string.ef_script_debug_mode),
                    checked = debugModeState.value as Boolean,
                    onCheckedChange = StringStateCallback(debugModeState, 13),
                )
                FormComponents.SwitchRow(
                    label = stringResource(R.string.ef_label_enabled),
                    checked = enabledState.value as Boolean,
                    onCheckedChange = StringStateCallback(enabledState, 14),
                )
                // The cron rows appear only when the type is exactly "cron". Switching to another
                // type hides them but does not clear cronExpressionState or wakeSystemState in
                // this code.
                if (typeState.value == "cron") {
                    FormComponents.TextFieldRow(
                        label = stringResource(R.string.ef_script_cron_expression),
                        value = cronExpressionState.value,
                        onValueChange = StringStateCallback(cronExpressionState, 15),
                    )
                    FormComponents.SwitchRow(
                        label = stringResource(R.string.ef_script_wake_system),
                        checked = wakeSystemState.value as Boolean,
                        onCheckedChange = StringStateCallback(wakeSystemState, 16),
                    )
                }
                // The hint is shown only for "generic" and is placed between the type-specific
                // rows and the update interval row.
                if (typeState.value == "generic") {
                    Text(
                        text = stringResource(R.string.ef_script_generic_hint),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 12.sp,
                    )
                }
                // Unlike the cron rows, the update interval row is shown for every type.
                FormComponents.TextFieldRow(
                    label = stringResource(R.string.ef_script_update_interval),
                    value = updateIntervalState.value,
                    onValueChange = StringStateCallback(updateIntervalState, 17),
                )
                // Both required fields must contain a non-whitespace character. A name of "  " is
                // blank, so canSave is false even though the field is not empty.
                val canSave = !nameState.value.isBlank() && !scriptPathState.value.isBlank()
                // Casting to Function0<Unit> checks only that the object is a Function0; the
                // generic return type is erased and not verified at runtime.
                @Suppress("NAME_SHADOWING")
                val onDismiss = onDismiss as Function0<Unit>
                @Suppress("NAME_SHADOWING")
                val scriptOrStateRef = scriptOrStateRef as Function1<String, Unit>
                // The nullable cast lets a null reference through, so a form with no existing
                // script hands null to the builder.
                @Suppress("NAME_SHADOWING")
                val scriptOrStateRef2 = scriptOrStateRef2 as KLSJSScript?
                val config = remember(
                    scriptOrStateRef,
                    nameState,
                    typeState,
                    scriptPathState,
                    urlPatternState,
                    requiresBodyState,
                    maxSizeState,
                    timeoutState,
                    argumentState,
                    debugModeState,
                    enabledState,
                    cronExpressionState,
                    wakeSystemState,
                    updateIntervalState,
                    scriptOrStateRef2,
                ) {
                    // remember is keyed on the callback, the script and every state object, so the
                    // builder is rebuilt only when one of those references changes, not when a
                    // state's value changes. It receives the state objects themselves rather than
                    // snapshots of their values. Its MutableState<Boolean> casts are unchecked
                    // because of erasure; the earlier "as Boolean" value casts are what actually
                    // check the type.
                    ScriptConfigBuilder(
                        onBuilt = scriptOrStateRef,
                        script = scriptOrStateRef2,
                        nameState = nameState,
                        typeState = typeState,
                        scriptPathState = scriptPathState,
                        patternState = urlPatternState,
                        requiresBodyState = requiresBodyState as MutableState<Boolean>,
                        maxSizeState = maxSizeState,
                        timeoutState = timeoutState,
                        argumentState = argumentState,
                        debugState = debugModeState as MutableState<Boolean>,
                        enableState = enabledState as MutableState<Boolean>,
                        cronExpressionState = cronExpressionState,
                        wakeSystemState = wakeSystemState as MutableState<Boolean>,
                        updateIntervalState = updateIntervalState,
                    )
                }
                // The buttons receive canSave as computed in this composition, so the flag tracks
                // the name and path states each time they recompose.
                FormComponents.DialogButtons(
                    canSave = canSave,
                    onDismiss = onDismiss,
                    config = config,
                )
            }
        }
    }
}
