/*
 * Edits a compound rule in a Compose dialog. The optional draft text is turned into a draft by
 * va_2.b, and its type, policies, comment and options are copied into saveable state that is
 * handed to RuleEditorContent inside EditorScaffold. Boolean or nullable state holders drive the
 * help dialog, the dialog for editing one sub-rule and the per-chip menu, and clearing a holder
 * closes its dialog. SubRuleEditDialog splits a "CONNECTOR,pattern" line into two fields, while
 * packRange and coerceRange keep an Int start and end in one Long and clamp them.
 */
package app.ui3

import androidx.compose.material3.AlertDialog
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.res.stringResource
import app.editor.CompoundRuleDraft
import app.proxy.editor.EditorScaffold
import app.proxy.editor.LocalEditorAction
import app.proxy.editor.RuleEditorContent
import app.proxy.editor.RuleEditorTexts
import app.proxy.editor.SubRuleMenuContent
import app.proxy.editor.applySubRuleEdit
import app.ui.DialogCancelButton
import app.ui.HelpConfirmButton
import app.ui.HelpDismissButton
import app.ui.SubRuleConfirmButton
import app.ui.SubRuleEditorFields
import com.google.android.gms.internal.measurement.va_2
import com.calreza.chute.R

@Composable
fun EditRuleDialog(
    draftText: String?,
    policyOptions: List<*>,
    subRules: ArrayList<*>,
    subRuleStates: ArrayList<*>,
    isDirectMode: Boolean = false,
    onCancel: () -> Unit,
    onSave: (CompoundRuleDraft) -> Unit,
) {
    // The same action object from the composition local is passed to the editor content, the
    // sub-rule confirm handler and the chip menu.
    val cb = LocalEditorAction.current

    // This is recomputed only when draftText changes and stays null for a new rule, so the fields
    // below start empty.
    val draft = remember(draftText) {
        draftText?.let { text ->
            va_2.b(text)
        }
    }
    // Because these are keyed on draftText, they survive recreation but reset when a different
    // draft is passed in.
    val type = rememberSaveable(draftText) { mutableStateOf(draft?.type ?: "") }
    val policies = rememberSaveable(draftText) { mutableStateOf(draft?.policies ?: emptyList()) }
    val comment = rememberSaveable(draftText) { mutableStateOf(draft?.comment ?: "") }
    val options = rememberSaveable(draftText) { mutableStateOf(draft?.options) }
    // These use plain remember, so error and open-dialog state are lost on recreation; each Pair
    // holds a chip index and its text.
    val errorRule = remember { mutableStateOf<Pair<Int, String>?>(null) }
    val showHelp = remember { mutableStateOf(false) }
    val expandedSubRuleIdx = remember { mutableStateOf<Pair<Int, String>?>(null) }
    val chipMenuPosition = remember { mutableStateOf<Pair<Int, String>?>(null) }

    // For a NOT rule with no policies, the add button shows and the comment field is hidden; with
    // one policy, add is hidden and the comment shows; with two, both are hidden.
    val isNotRule = type.value == "NOT"
    val showAddButton = !isNotRule || policies.value.isEmpty()
    val showCommentField = policies.value.isNotEmpty() &&
        (!isNotRule || policies.value.size == 1)

    // Outside direct mode the comment must not be blank
    val effectiveShowCommentField = showCommentField &&
        (isDirectMode || !comment.value.isBlank())

    // A null draftText selects the new-rule title; otherwise the edit title is used.
    EditorScaffold(
        stringResource(if (draftText == null) R.string.ef_cr_new else R.string.ef_cr_edit)
    ) {
        RuleEditorContent(type, policies, showAddButton, isDirectMode, policyOptions, comment, options, onSave, draft, effectiveShowCommentField, onCancel, errorRule, chipMenuPosition, expandedSubRuleIdx, cb, showHelp)
    }

    // Help dialog
    if (showHelp.value) {
        AlertDialog(
            onDismissRequest = { setStateValue(showHelp, false) },
            confirmButton = { HelpConfirmButton(showHelp, errorRule, expandedSubRuleIdx, chipMenuPosition) },
            dismissButton = { HelpDismissButton(showHelp) },
            title = RuleEditorTexts.helpTitle,
            text = RuleEditorTexts.helpText,
        )
    }

    // Sub-rule edit dialog
    expandedSubRuleIdx.value?.let { (chipIdx, subRuleText) ->
        SubRuleEditDialog(
            subRuleText,
            subRules,
            onDismiss = {
                expandedSubRuleIdx.value = null
                errorRule.value = null
            },
            onConfirm = { edited ->
                applySubRuleEdit(cb, chipIdx, policies, expandedSubRuleIdx, errorRule, edited)
            },
        )
    }

    // Sub-rule menu dialog
    chipMenuPosition.value?.let { (index, text) ->
        AlertDialog(
            onDismissRequest = {
                chipMenuPosition.value = null
                errorRule.value = null
            },
            confirmButton = RuleEditorTexts.chipMenuConfirm,
            title = RuleEditorTexts.chipMenuTitle,
            text = {
                SubRuleMenuContent(text, policyOptions, subRules, subRuleStates, cb, policies, index, chipMenuPosition, errorRule)
            },
        )
    }
}

fun setStateValue(
    state: MutableState<Boolean>,
    newValue: Boolean
) {
    state.value = newValue
}

/**
 * Dialog for editing a single sub-rule written as "CONNECTOR,pattern".
 */
@Composable
fun SubRuleEditDialog(
    text: String?,
    subRules: ArrayList<*>,
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit
) {
    // Split into the connector before the first comma and the pattern after it
    val connectorPart = text?.substringBefore(',', text)?.uppercase()
    // Without a comma, the whole text becomes the connector and the pattern is empty. For example,
    // "domain, a.b" gives connector "DOMAIN" and pattern "a.b", but the connector is not trimmed.
    // Null text gives a null connector and an empty pattern.
    val patternPart = text?.substringAfter(',', "")?.trim() ?: ""

    // These are keyed on text, so opening a different sub-rule resets both fields.
    val connectorState = rememberSaveable(text) { mutableStateOf(connectorPart) }
    val patternState = rememberSaveable(text) { mutableStateOf(patternPart) }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { SubRuleConfirmButton(onConfirm, connectorState, patternState) },
        dismissButton = { DialogCancelButton(onDismiss) },
        title = RuleEditorTexts.subRuleTitle,
        text = { SubRuleEditorFields(connectorState, patternState, subRules, false) },
    )
}

/** Packs a start/end pair into one Long, start in the high 32 bits. */
fun packRange(start: Int, end: Int): Long {
    require(start >= 0 && end >= 0) {
        "start and end cannot be negative. [start: $start, end: $end]"
    }
    // Negative inputs are rejected above, so no sign bits leak into the high word. For example,
    // packRange(3, 7) gives 3 * 2^32 + 7.
    return (end.toLong() and 0xffffffffL) or (start.toLong() shl 32)
}

/** Clamps both ends of a packed range to 0..[max]; returns [range] itself when nothing changes. */
fun coerceRange(max: Int, range: Long): Long {
    // An arithmetic shift recovers start. The masked low word, read back as Int, turns negative
    // when its top bit is set, and such an end is clamped to 0.
    val start = (range shr 32).toInt()
    var coercedStart = if (start < 0) 0 else start
    if (coercedStart > max) coercedStart = max
    val end = (range and 0xffffffffL).toInt()
    var coercedEnd = if (end >= 0) end else 0
    if (coercedEnd > max) coercedEnd = max
    // With max 5, the range (2, 4) is returned as is, while (2, 9) is repacked as (2, 5).
    if (coercedStart == start && coercedEnd == end) {
        return range
    }
    return packRange(coercedStart, coercedEnd)
}
