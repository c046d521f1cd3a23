package app.editor

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.editor.SurgeConfigUtils.isLogicalOperator
import app.proxy.editor.FormComponents
import app.proxy.editor.RuleExporter
import app.proxy.rules.CountryCodes
import app.util2.editProfileDialog
import com.CalreZa.KLNEKit.Configurations.Rules.KLRule
import com.calreza.chute.R
import java.util.Locale

/**
 * The body of the logical rule form (editProfileDialog): the logic, its sub-rules (a tap edits one,
 * the bin removes it, the plus adds one through the picker), and for a top-level rule its policy
 * and comment. RuleExporter writes the line. A top-level form hands its actions to the editor's
 * top bar; a logical sub-rule, edited in a dialog, shows its own.
 */
@Composable
fun RuleEditorContent(
    mode: MutableState<String>,
    values: MutableState<List<String>>,
    canAddValue: Boolean,
    allowEmptyTarget: Boolean,
    options: List<String>,
    target: MutableState<String>,
    note: MutableState<String>,
    onSave: (String) -> Unit,
    parsedRule: CompoundRuleDraft?,
    canSave: Boolean,
    onCancel: () -> Unit,
    pickerTarget: MutableState<String?>,
    upstreamEdit: MutableState<Pair<Int, String>?>,
    tagEdit: MutableState<Pair<Int, String>?>,
    editorAction: () -> Unit,
    showPicker: MutableState<Boolean>,
) {
    FormComponents.DropdownSelector(stringResource(R.string.ef_cr_logical_type), mode.value, listOf("AND", "OR", "NOT")) { type ->
        mode.value = type
        // NOT holds a single sub-rule, so a longer list keeps its first.
        if (type == "NOT" && values.value.size > 1) values.value = values.value.take(1)
    }
    val footer = when (mode.value) {
        "NOT" -> stringResource(R.string.ef_cr_footer_not)
        "AND" -> stringResource(R.string.ef_cr_footer_and)
        "OR" -> stringResource(R.string.ef_cr_footer_or)
        else -> ""
    }
    Text(footer, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 11.sp)
    Text(stringResource(R.string.ef_cr_sub_rules), color = MaterialTheme.colorScheme.onSurface, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
    if (values.value.isEmpty()) {
        Text(stringResource(R.string.ef_cr_no_sub_rules), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
    }
    values.value.forEachIndexed { index, subRule ->
        // A logical sub-rule opens its own logical form, a simple one the value dialog; a logical
        // one shows only its logic.
        val logical = subRule.isLogicalOperator()
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(10.dp))
                .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f))
                .clickable { if (logical) upstreamEdit.value = index to subRule else tagEdit.value = index to subRule }
                .padding(horizontal = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                if (logical) subRule.trim().substringBefore(',').uppercase(Locale.ROOT) + " (...)" else subRule.trim(),
                modifier = Modifier.weight(1f),
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = 12.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            IconButton(onClick = {
                editorAction()
                values.value = values.value.filterIndexed { i, _ -> i != index }
            }) { Icon(Icons.Default.Delete, contentDescription = null) }
        }
    }
    if (canAddValue) {
        IconButton(onClick = { showPicker.value = true }) { Icon(Icons.Default.Add, contentDescription = null) }
    }
    // A sub-rule has no policy or comment of its own.
    if (!allowEmptyTarget) {
        FormComponents.DropdownSelector(stringResource(R.string.ef_label_policy), target.value, options.ifEmpty { listOf("DIRECT", "REJECT") }) {
            target.value = it
        }
        FormComponents.LabeledSwitchInput(stringResource(R.string.ef_label_comment), note.value) { note.value = it }
    }
    val save = RuleExporter(onSave, allowEmptyTarget, parsedRule, mode, values, target, note)
    if (allowEmptyTarget) FormComponents.CancelSaveRow(canSave, onCancel, save) else FormComponents.CancelSaveCard(canSave, onCancel, save)
}

/** The picker's choices: a simple sub-rule opens the value dialog, a logical one its own form; neither has an index yet. */
@Composable
fun PickerConfirmButton(
    showPicker: MutableState<Boolean>,
    pickerTarget: MutableState<String?>,
    tagEdit: MutableState<Pair<Int, String>?>,
    upstreamEdit: MutableState<Pair<Int, String>?>,
) {
    Row {
        TextButton(onClick = {
            showPicker.value = false
            pickerTarget.value = "simple"
            tagEdit.value = -1 to ""
        }) { Text(stringResource(R.string.ef_cr_simple_rule)) }
        TextButton(onClick = {
            showPicker.value = false
            pickerTarget.value = "logical"
            upstreamEdit.value = -1 to ""
        }) { Text(stringResource(R.string.ef_cr_logical_rule_option)) }
    }
}

@Composable
fun PickerDismissButton(showPicker: MutableState<Boolean>) {
    TextButton(onClick = { showPicker.value = false }) { Text(stringResource(R.string.ef_action_cancel)) }
}

@Composable
fun PickerDialogTitle() {
    Text(stringResource(R.string.ef_cr_add_sub_rule))
}

@Composable
fun PickerDialogText() {
    Text(stringResource(R.string.ef_cr_select_sub_rule_type))
}

/** The logical sub-rule's form shows its own actions. */
@Composable
fun UpstreamDialogConfirmButton() {
}

@Composable
fun UpstreamDialogTitle() {
    Text(stringResource(R.string.ef_cr_logical_sub_rule))
}

/**
 * A logical sub-rule, edited as a whole rule with the engine's placeholder policy (a new one starts
 * empty); it comes back without the placeholder, in place of the one at [index] or added at the end.
 */
@Composable
fun UpstreamPickerList(
    text: String,
    options: List<String>,
    tags: ArrayList<String>,
    upstreams: ArrayList<String>,
    editorAction: () -> Unit,
    values: MutableState<List<String>>,
    index: Int,
    upstreamEdit: MutableState<Pair<Int, String>?>,
    pickerTarget: MutableState<String?>,
) {
    val close = {
        upstreamEdit.value = null
        pickerTarget.value = null
    }
    editProfileDialog(text.ifBlank { null }?.let { "$it,__sub__" }, options, tags, upstreams, true, close) { line ->
        editorAction()
        val subRule = KLRule.removingPlaceholderPolicy(line)
        values.value = values.value.toMutableList().apply { if (index in indices) set(index, subRule) else add(subRule) }
        close()
    }
}

/** Confirms a simple sub-rule as "TYPE,value" once both are given. */
@Composable
fun ValueDialogConfirmButton(onConfirm: (String) -> Unit, prefixState: MutableState<String>, valueState: MutableState<String>) {
    TextButton(
        onClick = { onConfirm(prefixState.value + "," + valueState.value.trim()) },
        enabled = !prefixState.value.isBlank() && !valueState.value.isBlank(),
    ) { Text(stringResource(R.string.el_done)) }
}

@Composable
fun ValueDialogDismissButton(onDismiss: () -> Unit) {
    TextButton(onClick = onDismiss) { Text(stringResource(R.string.ef_action_cancel)) }
}

@Composable
fun ValueDialogTitle() {
    Text(stringResource(R.string.ef_cr_simple_sub_rule))
}

/** A simple sub-rule's type and value; a GEOIP value is picked from the country codes, CN at first. */
@Composable
fun ValueDialogFields(prefixState: MutableState<String>, valueState: MutableState<String>, options: ArrayList<String>) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        FormComponents.DropdownSelector(stringResource(R.string.ef_label_type), prefixState.value, options) { type ->
            prefixState.value = type
            if (type == "GEOIP") valueState.value = valueState.value.ifBlank { "CN" }
        }
        if (prefixState.value == "GEOIP") {
            FormComponents.DropdownSelector(stringResource(R.string.ef_label_country_code), valueState.value.ifBlank { "CN" }, CountryCodes.codes) {
                valueState.value = it
            }
        } else {
            FormComponents.LabeledSwitchInput(stringResource(R.string.ef_label_value), valueState.value) { valueState.value = it }
        }
    }
}
