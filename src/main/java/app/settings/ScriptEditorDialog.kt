package app.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import com.CalreZa.KLNEKit.Configurations.KLSJSScript
import app.util2.StringResources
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
    val scriptKey = rememberSaveable(mode, init = ScriptValueSupplier(existing, 0))
    val kl = rememberSaveable(mode, init = ScriptValueSupplier(existing, 10))
    val klContent = rememberSaveable(mode, init = ScriptValueSupplier(existing, 11))
    val klPath = rememberSaveable(mode, init = ScriptValueSupplier(existing, 12))
    val type = rememberSaveable(mode, init = ScriptValueSupplier(existing, 13))
    val pattern = rememberSaveable(mode, init = ScriptValueSupplier(existing, 1))
    val enabled = rememberSaveable(mode, init = ScriptValueSupplier(existing, 2))
    val requiresBody = rememberSaveable(mode, init = ScriptValueSupplier(existing, 3))
    val timeout = rememberSaveable(mode, init = ScriptValueSupplier(existing, 4))
    val initCode = rememberSaveable(mode, init = ScriptValueSupplier(existing, 5))
    val jqInput = rememberSaveable(mode, init = ScriptValueSupplier(existing, 6))
    val jqQuery = rememberSaveable(mode, init = ScriptValueSupplier(existing, 7))
    val mitmHost = rememberSaveable(mode, init = ScriptValueSupplier(existing, 8))
    val mitmPath = rememberSaveable(mode, init = ScriptValueSupplier(existing, 9))

    // The title depends only on whether mode is null. A non-null mode without '=' shows the edit
    // title with nothing prefilled.
    SectionHeader(
        StringResources.get(    if (mode == null) R.string.ef_script_new    else R.string.ef_script_edit)
    ) {
        ScriptEditorSection(
            scriptKey, kl, klContent, klPath, type, pattern, enabled, requiresBody,
            timeout, initCode, jqInput, jqQuery, mitmHost, mitmPath, onCancel, onSave, existing
        )
    }
}
