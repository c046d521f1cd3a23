package app.util2

import android.content.SharedPreferences
import androidx.activity.compose.LocalOnBackPressedDispatcherOwner
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.editor.EditorScaffold
import app.editor.LocalEditorAction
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
import app.remote.ConnectionSectionContent
import app.remote.ControlsSectionContent
import app.remote.PoliciesSectionContent
import app.remote.PolicyItemButtonContent
import app.remote.ProfileDialogConfirmButton
import app.remote.ProfileDialogDismissButton
import app.remote.ProfileDialogTitle
import app.remote.ProfileFormFields
import app.remote.ProfilesSectionContent
import app.remote.RecordsSectionContent
import app.remote.RemoteConnectionConfig
import app.remote.RemotePolicyOption
import app.remote.RemoteProfile
import app.remote.RemoteStatus
import app.remote.RemoteStore
import app.remote.StatusSectionContent
import app.remote.applyRemotePolicy
import app.remote.loadRemoteStatus
import app.remote.openDashboard
import app.remote.runRemoteAction
import app.remote.sendRemoteControl
import app.rules.ParsedRule
import app.settings.RemoteSettings
import com.calreza.chute.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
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
    val editorAction = LocalEditorAction.current
    // A null ruleText means a new rule, so every field below starts empty.
    val parsedRule: ParsedRule? = remember(ruleText) { ruleText?.let { parseRule(it) } }
    // Keyed on ruleText, so switching to another rule discards the unsaved edit, while a
    // configuration change keeps it.
    val mode = rememberSaveable(ruleText) { mutableStateOf(parsedRule?.mode ?: "") }
    val values = rememberSaveable(ruleText) { mutableStateOf(parsedRule?.values ?: emptyList()) }
    val target = rememberSaveable(ruleText) { mutableStateOf(parsedRule?.target ?: "") }
    val note = rememberSaveable(ruleText) { mutableStateOf(parsedRule?.note ?: "") }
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

    EditorScaffold(stringResource(if (ruleText == null) R.string.ef_cr_new else R.string.ef_cr_edit)) {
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
                values.value = values.value.toMutableList().apply { set(index, newValue) }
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
