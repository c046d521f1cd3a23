/*
 * Opens a form dialog for a script entry, seeding thirteen saveable field states from a script
 * parsed out of the incoming text. It passes those states, the callbacks and the parsed script to
 * the shared script form. The parse and every field state are keyed on the input string, so a
 * different string discards current edits and re-seeds all fields.
 */
package app.proxy.editor

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.res.stringResource
import com.CalreZa.KLNEKit.Configurations.KLSJSScript
import com.calreza.chute.R

// Dialog for a new script (s == null) or for editing one given as "name=value".
@Composable
fun showScriptEditor(s: String?, onCancel: () -> Unit, onSave: (String) -> Unit) {
    // Parsed once per distinct input by splitting at the first '=', so "a=b=c" gives name "a" and
    // value "b=c". Input without '=' yields null, the same as a new script, although the title
    // below still shows the edit text.
    val scriptObj: KLSJSScript? = remember(s) {
        s?.let { x ->
            val indexOfEq = x.indexOf('=')
            if (indexOfEq < 0) return@let null
            KLSJSScript.parse(
                x.substring(0, indexOfEq),
                x.substring(indexOfEq + 1)
            )
        }
    }
    // Each field starts from the parsed script and survives configuration changes.
    val fieldState0 = rememberSaveable(s) { ScriptFieldDefault(scriptObj, 0)() } as MutableState<*>
    // Each result is cast to MutableState<*>, so a default that is not a state fails here during
    // composition.
    val fieldState8 = rememberSaveable(s) { ScriptFieldDefault(scriptObj, 8)() } as MutableState<*>
    val fieldState9 = rememberSaveable(s) { ScriptFieldDefault(scriptObj, 9)() } as MutableState<*>
    val fieldState10 = rememberSaveable(s) { ScriptFieldDefault(scriptObj, 10)() } as MutableState<*>
    val fieldState11 = rememberSaveable(s) { ScriptFieldDefault(scriptObj, 11)() } as MutableState<*>
    val fieldState12 = rememberSaveable(s) { ScriptFieldDefault(scriptObj, 12)() } as MutableState<*>
    val fieldState1 = rememberSaveable(s) { ScriptFieldDefault(scriptObj, 1)() } as MutableState<*>
    val fieldState2 = rememberSaveable(s) { ScriptFieldDefault(scriptObj, 2)() } as MutableState<*>
    val fieldState3 = rememberSaveable(s) { ScriptFieldDefault(scriptObj, 3)() } as MutableState<*>
    val fieldState4 = rememberSaveable(s) { ScriptFieldDefault(scriptObj, 4)() } as MutableState<*>
    val fieldState5 = rememberSaveable(s) { ScriptFieldDefault(scriptObj, 5)() } as MutableState<*>
    val fieldState6 = rememberSaveable(s) { ScriptFieldDefault(scriptObj, 6)() } as MutableState<*>
    val fieldState7 = rememberSaveable(s) { ScriptFieldDefault(scriptObj, 7)() } as MutableState<*>
    // The title is chosen only by whether s is null.
    FormDialog(stringResource(if (s == null) R.string.ef_script_new else R.string.ef_script_edit)) {
        // Arguments go out in the order 0, 8 to 12, then 1 to 7. Since every state has the same
        // type, the compiler cannot catch a swap, and this order must match the form's parameter
        // order.
        ScriptEditorForm(
            fieldState0, fieldState8, fieldState9, fieldState10, fieldState11, fieldState12,
            fieldState1, fieldState2, fieldState3, fieldState4, fieldState5, fieldState6, fieldState7,
            onCancel, onSave, scriptObj
        )
    }
}
