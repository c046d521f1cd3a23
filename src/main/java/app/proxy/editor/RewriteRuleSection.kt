package app.proxy.editor

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp
import app.ui.DispatchingAction
import com.calreza.chute.R

/**
 * Editor section for a URL rewrite rule: mode, regex, an optional replacement, a hint and a save
 * card.
 */
class RewriteRuleSection(
    val modeState: MutableState<String>,
    val regexState: MutableState<String>,
    val rejectMode: Boolean,
    val replacementState: MutableState<String>,
    val onSubmit: () -> Unit,
    val onValidate: (String) -> Unit,
) : Function3<Any?, Any?, Any?, Any> {

    override fun invoke(p1: Any?, p2: Any?, p3: Any?): Any {
        SelectField(
            label = stringResource(R.string.ef_label_mode),
            selectedValue = modeState.value,
            options = UrlRewriteEditorDraft.rewriteModes,
            callbackFunction = remember(modeState) { StringStateCallback(modeState, 26) }
        )
        LabeledSwitchInput(
            label = stringResource(R.string.ef_ur_regex_required),
            value = regexState.value,
            onClick = remember(regexState) { StringStateCallback(regexState, 27) }
        )
        // Reject rules have no replacement
        if (!rejectMode) {
            LabeledSwitchInput(
                label = stringResource(R.string.ef_label_replacement_required),
                value = replacementState.value,
                onClick = remember(replacementState) { StringStateCallback(replacementState, 28) }
            )
        }
        // The hint text follows the reject mode.
        Text(
            text = if (rejectMode) {
                stringResource(R.string.ef_ur_reject_hint)
            } else {
                stringResource(R.string.ef_ur_header_hint)
            },
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 12.sp
        )

        // Save is enabled only with a non-blank regex and, unless rejecting, a non-blank
        // replacement. Whitespace counts as blank, so a replacement of " " disables save.
        val enabled = !regexState.value.isBlank() &&
                (rejectMode || !replacementState.value.isBlank())
        CancelSaveCard(
            enabled,
            onSubmit,
            remember(onValidate, modeState, regexState, replacementState) {
                // Rebuilt whenever the callback or any of the three states changes.
                DispatchingAction(onValidate, modeState, regexState, replacementState, 13)
            }
        )
        return Unit
    }
}
