/*
 * Edits one URL rewrite rule. The rule text is parsed once, its mode, pattern and replacement seed
 * three saveable state holders, and Save builds a new KLURLRewrite from their current values. For
 * any mode in REJECT_MODES, the replacement field is hidden and ignored on save. Also holds an
 * upper-bound index check.
 */
package app.util2

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.res.stringResource
import app.editor.UrlRewriteEditorDraft
import app.settings.FormComponents
import com.CalreZa.KLNEKit.Configurations.Rules.KLURLRewrite
import com.calreza.chute.R

@Composable
fun RewriteEditor(ruleText: String?, onCancel: () -> Unit, onSave: (KLURLRewrite) -> Unit) {
    // A rule that cannot be parsed opens the editor as if it were new
    val r = remember(ruleText) { 
        // Keyed on ruleText, so the parse runs again only when a different rule text is passed in.
        try { if (ruleText != null) KLURLRewrite(ruleText) else null } catch (e: Throwable) { null } 
    }
    
    // Also keyed on ruleText, so a different rule resets the edits, while a configuration change
    // keeps them. A new rule starts in HTTP mode with empty fields.
    val mode = rememberSaveable(ruleText) { mutableStateOf(r?.modeText ?: URLRewrite.MODE_HTTP) }
    val pattern = rememberSaveable(ruleText) { mutableStateOf(r?.sourcePattern ?: "") }
    val replacement = rememberSaveable(ruleText) { mutableStateOf(r?.targetPattern ?: "") }
    // Worked out on each recomposition. Switching to a reject mode hides the replacement field at
    // once, while its typed text stays in state.
    val rejectMode = UrlRewriteEditorDraft.REJECT_MODES.contains(mode.value)

    FormComponents.SectionHeader(
        title = stringResource(if (ruleText == null) {
            R.string.ef_ur_new
        } else {
            R.string.ef_ur_edit
        })
    ) {
        FormComponents.Dropdown(label = stringResource(R.string.ef_ur_mode), options = listOf(
            URLRewrite.MODE_HTTP to stringResource(R.string.ef_ur_mode_http),
            URLRewrite.MODE_REJECT_HTTP to stringResource(R.string.ef_ur_mode_reject_http),
            URLRewrite.MODE_HTTPS to stringResource(R.string.ef_ur_mode_https),
            URLRewrite.MODE_REJECT_HTTPS to stringResource(R.string.ef_ur_mode_reject_https),
            URLRewrite.MODE_REDIRECT_HTTPS to stringResource(R.string.ef_ur_mode_redirect_https),
            URLRewrite.MODE_REDIRECT308_HTTPS to stringResource(R.string.ef_ur_mode_redirect308_https)
        ), selectedValue = mode.value, onValueChange = { mode.value = it })

        FormComponents.OutlinedTextField(value = pattern.value, onValueChange = { pattern.value = it }, label = stringResource(R.string.ef_ur_pattern), hint = stringResource(R.string.ef_ur_hint_pattern))

        if (!rejectMode) {
            FormComponents.OutlinedTextField(value = replacement.value, onValueChange = { replacement.value = it }, label = stringResource(R.string.ef_ur_replacement), hint = stringResource(R.string.ef_ur_hint_replacement))
        }

        FormComponents.ButtonRow {
            FormComponents.SecondaryButton(
                label = stringResource(R.string.btn_cancel),
                onClick = onCancel
            )
            FormComponents.PrimaryButton(
                label = stringResource(R.string.btn_save),
                enabled = UrlRewriteEditorDraft.validate(pattern.value, rejectMode).isValid,
                onClick = {
                    onSave(KLURLRewrite().apply {
                        setModeText(mode.value)
                        setSourcePattern(pattern.value)
                        // Reject modes store an empty target. Otherwise a blank replacement such
                        // as three spaces is stored as null rather than as the blank text.
                        setTargetPattern(if (rejectMode) "" else replacement.value.ifBlank { null })
                    })
                }
            )
        }
    }
}

/**
 * toIndex equal to size passes, and only a value above size throws. Negative values are not
 * checked here.
 */
fun checkToIndex(toIndex: Int, size: Int) {
    if (toIndex > size) {
        throw IndexOutOfBoundsException("toIndex ($toIndex) is greater than size ($size).")
    }
}
