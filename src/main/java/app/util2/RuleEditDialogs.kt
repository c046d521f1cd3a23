package app.util2

import androidx.compose.material3.AlertDialog
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.res.stringResource
import app.editor.CompoundRuleDraft
import app.editor.PickerConfirmButton
import app.editor.PickerDialogText
import app.editor.PickerDialogTitle
import app.editor.PickerDismissButton
import app.editor.RuleEditorContent
import app.editor.UpstreamDialogConfirmButton
import app.editor.UpstreamDialogTitle
import app.editor.UpstreamPickerList
import app.editor.ValueDialogConfirmButton
import app.editor.ValueDialogDismissButton
import app.editor.ValueDialogFields
import app.editor.ValueDialogTitle
import app.proxy.editor.FormComponents
import app.proxy.editor.RuleFieldGetter
import com.CalreZa.KLNEKit.Configurations.Rules.KLLine
import com.CalreZa.KLNEKit.Configurations.Rules.KLRule
import com.CalreZa.KLNEKit.Configurations.Rules.KLRuleType
import com.calreza.chute.R
import java.util.ArrayList
import java.util.Locale

@Composable
fun editProfileDialog(
    ruleText: String?,
    options: List<String>,
    tags: ArrayList<String>,
    upstreams: ArrayList<String>,
    allowEmptyTarget: Boolean = false,
    onCancel: () -> Unit,
    onSave: (String) -> Unit
) {
    val editorAction = FormComponents.ActionCallbackLocal.current
    // A null ruleText means a new rule, so every field below starts empty.
    val parsedRule: CompoundRuleDraft? = remember(ruleText) { ruleText?.let { parseRule(it) } }
    // Keyed on ruleText, so switching to another rule discards the unsaved edit, while a
    // configuration change keeps it.
    val mode = rememberSaveable(ruleText, init = RuleFieldGetter(parsedRule, 0)) as MutableState<String>
    val values = rememberSaveable(ruleText, init = RuleFieldGetter(parsedRule, 1)) as MutableState<List<String>>
    val target = rememberSaveable(ruleText, init = RuleFieldGetter(parsedRule, 2)) as MutableState<String>
    val note = rememberSaveable(ruleText, init = RuleFieldGetter(parsedRule, 3)) as MutableState<String>
    // These use plain remember, so open pickers and dialogs are not restored after the activity is
    // recreated.
    val pickerTarget = remember { mutableStateOf<String?>(null) }
    val showPicker = remember { mutableStateOf(false) }
    val tagEdit = remember { mutableStateOf<Pair<Int, String>?>(null) }
    val upstreamEdit = remember { mutableStateOf<Pair<Int, String>?>(null) }

    val isNot = mode.value == "NOT"
    // A NOT rule holds a single value only
    val canAddValue = !isNot || values.value.isEmpty()
    // Saving needs at least one value, exactly one value for a NOT rule, and a non-blank target
    // unless allowEmptyTarget is set. A NOT rule with two values cannot be saved.
    val canSave = values.value.isNotEmpty() &&
            (!isNot || values.value.size == 1) &&
            !(!allowEmptyTarget && target.value.isBlank())

    FormComponents.SectionCard(stringResource(if (ruleText == null) R.string.ef_cr_new else R.string.ef_cr_edit)) {
        RuleEditorContent(
            mode, values, canAddValue, allowEmptyTarget, options, target, note, onSave, parsedRule, canSave,
            onCancel, pickerTarget, upstreamEdit, tagEdit, editorAction, showPicker
        )
    }

    if (showPicker.value) {
        AlertDialog(
            onDismissRequest = { showPicker.value = false },
            confirmButton = { PickerConfirmButton(showPicker, pickerTarget, tagEdit, upstreamEdit) },
            dismissButton = { PickerDismissButton(showPicker) },
            title = { PickerDialogTitle() },
            text = { PickerDialogText() }
        )
    }

    // Confirming or dismissing clears pickerTarget along with tagEdit, so the next picker starts
    // without a target.
    tagEdit.value?.let { (index, text) ->
        tagChips(
            onDismiss = {
                tagEdit.value = null
                pickerTarget.value = null
            },
            onConfirm = { newValue ->
                editorAction()
                // A new sub-rule comes with no index of its own and is added at the end.
                values.value = values.value.toMutableList().apply { if (index in indices) set(index, newValue) else add(newValue) }
                tagEdit.value = null
                pickerTarget.value = null
            },
            text = text,
            options = tags
        )
    }

    upstreamEdit.value?.let { (index, text) ->
        AlertDialog(
            onDismissRequest = {
                upstreamEdit.value = null
                pickerTarget.value = null
            },
            confirmButton = { UpstreamDialogConfirmButton() },
            title = { UpstreamDialogTitle() },
            text = {
                UpstreamPickerList(
                    text, options, tags, upstreams, editorAction, values, index, upstreamEdit, pickerTarget
                )
            }
        )
    }
}

@Composable
fun tagChips(
    onDismiss: () -> Unit,
    onConfirm: (String) -> Unit,
    text: String?,
    options: ArrayList<String>
) {
    // the text holds "TYPE,value"
    val prefix = text?.substringBefore(',')?.uppercase(Locale.ROOT)
    // With no comma, the whole text becomes the prefix and the value is empty. "domain,
    // example.com" gives "DOMAIN" and "example.com", and a null text gives two empty fields.
    val value = text?.substringAfter(',', "")?.trim() ?: ""
    // Keyed on text, so opening the dialog for another entry resets both fields instead of keeping
    // the old edit.
    val prefixState = rememberSaveable(text) { mutableStateOf(prefix ?: "") }
    val valueState = rememberSaveable(text) { mutableStateOf(value) }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { ValueDialogConfirmButton(onConfirm, prefixState, valueState) },
        dismissButton = { ValueDialogDismissButton(onDismiss) },
        title = { ValueDialogTitle() },
        text = { ValueDialogFields(prefixState, valueState, options) }
    )
}

/**
 * The logical rule a line holds, or null when it holds another kind: its type, its sub-rules as the
 * engine writes them (without their placeholder policy), its policy and comment, and the options
 * after the policy. A line the engine can't read gives null too.
 */
fun parseRule(text: String): CompoundRuleDraft? {
    val rule = runCatching { KLRule(text) }.getOrNull()?.takeIf { it.error == null } ?: return null
    val type = when (rule.type) {
        KLRuleType.AND -> "AND"
        KLRuleType.OR -> "OR"
        KLRuleType.NOT -> "NOT"
        else -> return null
    }
    val content = KLLine.contentStringOf(text).trim()
    val options = content.substring(content.lastIndexOf(")),") + 3).split(",").drop(1).map { it.trim() }
    return CompoundRuleDraft(
        type,
        rule.subRulesForCacheKey().map { KLRule.removingPlaceholderPolicy(it.toString().replace(" ", "")) },
        rule.direction,
        rule.comment.orEmpty(),
        ArrayList(options),
    )
}
