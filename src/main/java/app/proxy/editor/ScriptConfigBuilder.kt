/*
 * Builds one script config line when invoked, reading every dialog state at that moment rather
 * than at construction. The line starts with name, type and script-path. Optional parameters
 * follow in a fixed order, and each is emitted only when its field is set or its flag differs from
 * the default. Parameters carried over from the edited script go last. The finished string is
 * passed to onBuilt.
 */
package app.proxy.editor

import androidx.compose.runtime.MutableState
import com.CalreZa.KLNEKit.Configurations.KLSJSScript

/**
 * Assembles a script config line from the dialog fields. Parameter values
 * are routed through [KLSJSScript.quotedParameterValue]; the parameters carried by
 * the edited script are appended verbatim at the end.
 */
internal class ScriptConfigBuilder(
    private val onBuilt: (String) -> Unit,
    private val script: KLSJSScript?,
    private val nameState: MutableState<String>,
    private val typeState: MutableState<String>,
    private val scriptPathState: MutableState<String>,
    private val patternState: MutableState<String>,
    private val requiresBodyState: MutableState<Boolean>,
    private val maxSizeState: MutableState<String>,
    private val timeoutState: MutableState<String>,
    private val argumentState: MutableState<String>,
    private val debugState: MutableState<Boolean>,
    private val enableState: MutableState<Boolean>,
    private val cronExpressionState: MutableState<String>,
    private val wakeSystemState: MutableState<Boolean>,
    private val updateIntervalState: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        val name = nameState.value.trim()
        val type = typeState.value.trim()
        // script-path is always written, even when the field is empty.
        val scriptPath = KLSJSScript.quotedParameterValue(scriptPathState.value.trim())
        // pattern, argument and cron are quoted untrimmed, while max-size, timeout and the
        // interval are trimmed and written unquoted. All of them are omitted when blank, including
        // fields that hold only whitespace.
        val pattern = patternState.value
        val requiresBody = requiresBodyState.value
        val maxSize = maxSizeState.value
        val timeout = timeoutState.value
        val argument = argumentState.value
        val debug = debugState.value
        val enabled = enableState.value
        val cron = cronExpressionState.value
        val wakeSystem = wakeSystemState.value
        val interval = updateIntervalState.value
        // When no script is being edited, carried is empty and nothing is appended.
        val carried = script?.carriedParams.orEmpty()

        var line = "$name = type=$type, script-path=$scriptPath"
        if (pattern.isNotBlank()) line += ", pattern=${KLSJSScript.quotedParameterValue(pattern)}"
        if (requiresBody) line += ", requires-body=true"
        if (maxSize.isNotBlank()) line += ", max-size=${maxSize.trim()}"
        if (timeout.isNotBlank()) line += ", timeout=${timeout.trim()}"
        if (argument.isNotBlank()) line += ", argument=${KLSJSScript.quotedParameterValue(argument)}"
        if (debug) line += ", debug=true"
        // enable is written only as false, so a line for an enabled script leaves it out.
        if (!enabled) line += ", enable=false"
        if (cron.isNotBlank()) line += ", cron-expression=${KLSJSScript.quotedParameterValue(cron)}"
        if (wakeSystem) line += ", wake-system=true"
        if (interval.isNotBlank()) line += ", script-update-interval=${interval.trim()}"
        // For example, carried ["foo=1"] ends the line with ", foo=1".
        for (param in carried) line += ", $param"
        onBuilt(line)
    }
}
