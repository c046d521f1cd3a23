/*
 * Renders the editor form for one URL rewrite rule and, on save, joins its mode, regex and
 * replacement states into a single space-separated rule line handed to onValidate. The three
 * MutableStates are owned by the caller, and each field writes back into its own state. rejectMode
 * only decides whether the replacement field is shown and required.
 */
package app.proxy.editor

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp
import app.editor.UrlRewriteEditorDraft
import app.proxy.editor.FormComponents.CancelSaveCard
import app.proxy.editor.FormComponents.LabeledSwitchInput
import app.proxy.editor.FormComponents.SelectField
import com.calreza.chute.R

@Composable
fun RewriteRuleSection(
    modeState: MutableState<String>,
    regexState: MutableState<String>,
    rejectMode: Boolean,
    replacementState: MutableState<String>,
    onSubmit: () -> Unit,
    onValidate: (String) -> Unit,
) {
    SelectField(
        label = stringResource(R.string.ef_label_mode),
        selected = modeState.value,
        options = UrlRewriteEditorDraft.ALL_MODES,
        onSelect = { modeState.value = it }
    )
    LabeledSwitchInput(
        label = stringResource(R.string.ef_ur_regex_required),
        value = regexState.value,
        onValueChange = { regexState.value = it }
    )
    // Reject rules have no replacement
    if (!rejectMode) {
        LabeledSwitchInput(
            label = stringResource(R.string.ef_label_replacement_required),
            value = replacementState.value,
            onValueChange = { replacementState.value = it }
        )
    }
    Text(
        text = if (rejectMode) {
            stringResource(R.string.ef_ur_reject_hint)
        } else {
            stringResource(R.string.ef_ur_header_hint)
        },
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontSize = 12.sp
    )

    // Save is allowed once the regex is non-blank and, unless rejectMode is set, the replacement
    // is non-blank too: regex "^a" with replacement "" is disabled normally but enabled in reject
    // mode.
    val enabled = !regexState.value.isBlank() &&
            (rejectMode || !replacementState.value.isBlank())
    // The line is "<regex> <replacement> <mode>"; a reject mode takes "-" for the replacement.
    CancelSaveCard(enabled, onSubmit) {
        val mode = modeState.value
        // The dash is chosen by checking modeState against REJECT_MODES, not by rejectMode; regex
        // " ^a ", replacement "b" and mode m give "^a b m".
        onValidate("${regexState.value.trim()} " + (if (mode in UrlRewriteEditorDraft.REJECT_MODES) "-" else replacementState.value.trim()) + " " + mode)
    }
}
