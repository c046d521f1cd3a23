/*
 * Renders a form for creating or editing a script entry. The raw "name=body" line is parsed into a
 * KLSJSScript once for each distinct line value. Each form field gets its own saveable state
 * seeded from that parse. All states and both callbacks then go to ScriptEditorSection, whose
 * Content() runs inside a section card.
 */
package app.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.proxy.editor.FormComponents
import com.CalreZa.KLNEKit.Configurations.KLSJSScript
import com.calreza.chute.R

@Composable
fun ScriptEditor(
    line: String?,
    onCancel: () -> Unit,
    onSave: (String) -> Unit,
) {
    // The script arrives as "name=body"; without '=' there is nothing to edit.
    val existing = remember(line) {
        // A null line means a new script, so ScriptValueSupplier receives null for every field.
        if (line == null) null else
        {
            // Only the first '=' splits the line, so a body containing '=' stays intact: for
            // "a=b=c" the name is "a" and the body is "b=c".
            val separatorIndex = line.indexOf('=')
            if (separatorIndex < 0) null else KLSJSScript.parse(
                line.substring(0, separatorIndex),
                line.substring(separatorIndex + 1)
            )
        }
    }
    // Every field is keyed on line. A different script resets all of them, while the same script
    // keeps its edits across configuration changes and process recreation.
    val name = rememberSaveable(line, init = ScriptValueSupplier(existing, 0)) as MutableState<String>
    // Each state passes a different index with the same parsed script. The casts check only for
    // MutableState, not its element type, so a supplier value of the wrong type fails later, when
    // the state is read.
    val type = rememberSaveable(line, init = ScriptValueSupplier(existing, 10)) as MutableState<String>
    val scriptPath = rememberSaveable(line, init = ScriptValueSupplier(existing, 11)) as MutableState<String>
    val urlPattern = rememberSaveable(line, init = ScriptValueSupplier(existing, 12)) as MutableState<String>
    val requiresBody = rememberSaveable(line, init = ScriptValueSupplier(existing, 13)) as MutableState<Boolean>
    val maxSize = rememberSaveable(line, init = ScriptValueSupplier(existing, 1)) as MutableState<String>
    val timeout = rememberSaveable(line, init = ScriptValueSupplier(existing, 2)) as MutableState<String>
    val argument = rememberSaveable(line, init = ScriptValueSupplier(existing, 3)) as MutableState<String>
    val fullHeaderMode = rememberSaveable(line, init = ScriptValueSupplier(existing, 4)) as MutableState<Boolean>
    val debugMode = rememberSaveable(line, init = ScriptValueSupplier(existing, 5)) as MutableState<Boolean>
    val enabled = rememberSaveable(line, init = ScriptValueSupplier(existing, 6)) as MutableState<Boolean>
    val cronExpression = rememberSaveable(line, init = ScriptValueSupplier(existing, 7)) as MutableState<String>
    val wakeSystem = rememberSaveable(line, init = ScriptValueSupplier(existing, 8)) as MutableState<Boolean>
    val updateInterval = rememberSaveable(line, init = ScriptValueSupplier(existing, 9)) as MutableState<String>

    // The title depends only on whether line is null. A non-null line without '=' shows the edit
    // title with nothing prefilled.
    FormComponents.SectionCard(
        stringResource(    if (line == null) R.string.ef_script_new    else R.string.ef_script_edit)
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Content() runs with the section as receiver. It gets the same fourteen state objects
            // held here, so its writes go into the saveable states keyed on line.
            with(ScriptEditorSection(
                name, type, scriptPath, urlPattern, requiresBody, maxSize, timeout, argument,
                fullHeaderMode, debugMode, enabled, cronExpression, wakeSystem, updateInterval, onCancel, onSave, existing
            )) { Content() }
        }
    }
}
