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
    mode: String?,
    onCancel: () -> Unit,
    onSave: (String) -> Unit,
) {
    // The script arrives as "name=body"; without '=' there is nothing to edit.
    val existing = remember(mode) {
        if (mode == null) null else
        {
            // This splits at the first '=', so the body may contain '='. For example, "a=b=c"
            // gives name "a" and body "b=c".
            val parsed = mode.indexOf('=')
            if (parsed < 0) null else KLSJSScript.parse(
                mode.substring(0, parsed),
                mode.substring(parsed + 1)
            )
        }
    }
    // Every field is keyed on mode. A different script resets all of them, while the same script
    // keeps its edits across configuration changes and process recreation.
    val scriptKey = rememberSaveable(mode, init = ScriptValueSupplier(existing, 0)) as MutableState<String>
    val kl = rememberSaveable(mode, init = ScriptValueSupplier(existing, 10)) as MutableState<String>
    val klContent = rememberSaveable(mode, init = ScriptValueSupplier(existing, 11)) as MutableState<String>
    val klPath = rememberSaveable(mode, init = ScriptValueSupplier(existing, 12)) as MutableState<String>
    val type = rememberSaveable(mode, init = ScriptValueSupplier(existing, 13)) as MutableState<Boolean>
    val pattern = rememberSaveable(mode, init = ScriptValueSupplier(existing, 1)) as MutableState<String>
    val enabled = rememberSaveable(mode, init = ScriptValueSupplier(existing, 2)) as MutableState<String>
    val requiresBody = rememberSaveable(mode, init = ScriptValueSupplier(existing, 3)) as MutableState<String>
    val timeout = rememberSaveable(mode, init = ScriptValueSupplier(existing, 4)) as MutableState<Boolean>
    val initCode = rememberSaveable(mode, init = ScriptValueSupplier(existing, 5)) as MutableState<Boolean>
    val jqInput = rememberSaveable(mode, init = ScriptValueSupplier(existing, 6)) as MutableState<Boolean>
    val jqQuery = rememberSaveable(mode, init = ScriptValueSupplier(existing, 7)) as MutableState<String>
    val mitmHost = rememberSaveable(mode, init = ScriptValueSupplier(existing, 8)) as MutableState<Boolean>
    val mitmPath = rememberSaveable(mode, init = ScriptValueSupplier(existing, 9)) as MutableState<String>

    // The title depends only on whether mode is null. A non-null mode without '=' shows the edit
    // title with nothing prefilled.
    FormComponents.SectionCard(
        stringResource(    if (mode == null) R.string.ef_script_new    else R.string.ef_script_edit)
    ) {
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            with(ScriptEditorSection(
                scriptKey, kl, klContent, klPath, type, pattern, enabled, requiresBody,
                timeout, initCode, jqInput, jqQuery, mitmHost, mitmPath, onCancel, onSave, existing
            )) { Content() }
        }
    }
}
