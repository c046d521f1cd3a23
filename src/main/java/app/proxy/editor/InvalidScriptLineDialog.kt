/*
 * Shows a dropdown menu entry for one "name=content" script line only when that line yields a
 * usable script, and on click closes the menu before passing the name to onConfirm.
 */
package app.proxy.editor

import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.CalreZa.KLNEKit.Configurations.KLSJSScript
import com.CalreZa.KLNEKit.Configurations.KLSJSScriptType

/**
 * 脚本行菜单项：仅当该行（名称=内容）能解析为已启用的 generic 脚本时显示
 */
class InvalidScriptLineDialog(
    val label: String,
    val onConfirm: (String) -> Unit,
) {
    @Suppress("UNUSED_PARAMETER")
    @Composable
    operator fun invoke(index: Int, line: String, dismiss: () -> Unit) {
        // runCatching turns any exception from substring or parse into null, so a malformed line
        // shows no entry. For example, "a = x=y" splits at the first '=' into name "a" and content
        // "x=y".
        val scriptName = runCatching {
            val separator = line.indexOf('=')
            if (separator >= 0) {
                val name = line.substring(0, separator).trim()
                val script = KLSJSScript.parse(name, line.substring(separator + 1).trim())
                if (script == null || script.type != KLSJSScriptType.Generic || !script.enabled) {
                    null
                } else {
                    name
                }
            } else {
                null
            }
        }.getOrNull()
        if (scriptName != null) {
            DropdownMenuItem(
                text = { Text(label) },
                onClick = {
                    dismiss()
                    onConfirm(scriptName)
                },
            )
        }
    }
}
