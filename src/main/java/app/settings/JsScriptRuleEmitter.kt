/*
 * Builds a one-line script rule from the editor's form states and passes it to onResult. Each
 * state is read once. The line starts with the name, type and script path, then adds a
 * comma-separated key=value for each option that is filled in or differs from its default, in a
 * fixed order. Any parameters carried by the existing script come last.
 */
package app.settings

import androidx.compose.runtime.MutableState
import com.CalreZa.KLNEKit.Configurations.KLSJSScript

class JsScriptRuleEmitter(
    val onResult: (String) -> Unit,
    val script: KLSJSScript?,
    val nameState: MutableState<String>,
    val typeState: MutableState<String>,
    val scriptPathState: MutableState<String>,
    val patternState: MutableState<String>,
    val requiresBodyState: MutableState<Boolean>,
    val maxSizeState: MutableState<String>,
    val timeoutState: MutableState<String>,
    val argumentState: MutableState<String>,
    val fullHeaderState: MutableState<Boolean>,
    val debugState: MutableState<Boolean>,
    val enabledState: MutableState<Boolean>,
    val cronState: MutableState<String>,
    val wakeSystemState: MutableState<Boolean>,
    val updateIntervalState: MutableState<String>,
) : () -> Unit {

    /**
     * The values are read when invoke runs, so the line reflects the form as it is at the moment
     * of the call.
     */
    override fun invoke() {
        val continueUnmatched = nameState.value
        val portLabels = typeState.value
        val collapse = scriptPathState.value
        val maxRetries = patternState.value
        val autoOpen = requiresBodyState.value
        val tabGap = maxSizeState.value
        val delayMs = timeoutState.value
        val keepVisible = argumentState.value
        val timeoutSeconds = fullHeaderState.value
        val autoSelectMenuEntry = debugState.value
        val initiallySelected = enabledState.value
        val trailingQuiet = cronState.value
        val delaySeconds = wakeSystemState.value
        val exitOnSuccess = updateIntervalState.value
        val currentScript = script
        // With no existing script, nothing extra is appended.
        val carriedParams = currentScript?.carriedParams ?: emptyList()

        val name = continueUnmatched.trim()
        val type = portLabels.trim()
        // The name and type are trimmed. The script path is trimmed before quoting, so a path
        // typed with stray spaces is quoted without them.
        var line = "$name = type=$type, script-path=${KLSJSScript.Companion.quotedParameterValue(collapse.trim())}"
        // The pattern, argument and cron values are quoted exactly as typed, with no trimming. A
        // blank value leaves the key out entirely.
        if (!maxRetries.isBlank()) line = "$line, pattern=${KLSJSScript.Companion.quotedParameterValue(maxRetries)}"
        if (autoOpen) line = "$line, requires-body=true"
        // The max-size, timeout and update-interval values are trimmed but not quoted, so "  1024
        // " becomes ", max-size=1024".
        if (!tabGap.isBlank()) line = "$line, max-size=${tabGap.trim()}"
        if (!delayMs.isBlank()) line = "$line, timeout=${delayMs.trim()}"
        if (!keepVisible.isBlank()) line = "$line, argument=${KLSJSScript.Companion.quotedParameterValue(keepVisible)}"
        if (timeoutSeconds) line = "$line, full-header-mode=true"
        if (autoSelectMenuEntry) line = "$line, debug=true"
        // enable is written only when it is false, so an enabled rule leaves the key out.
        if (!initiallySelected) line = "$line, enable=false"
        if (!trailingQuiet.isBlank()) line = "$line, cron-expression=${KLSJSScript.Companion.quotedParameterValue(trailingQuiet)}"
        if (delaySeconds) line = "$line, wake-system=true"
        if (!exitOnSuccess.isBlank()) line = "$line, script-update-interval=${exitOnSuccess.trim()}"
        // The carried parameters are appended verbatim after every known key, keeping their stored
        // order.
        for (param in carriedParams) {
            line = "$line, $param"
        }
        onResult(line)
    }
}
