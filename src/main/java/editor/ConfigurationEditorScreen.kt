/*
 * Renders the configuration text editor and runs its save flow. Edits update the view model's
 * content, pending flag and change counter. The save button calls launchValidation, which checks
 * the text off the main thread and then does one of these: asks to save anyway, hands a draft
 * back, asks to reload a running configuration, saves through the repository, or offers an upload
 * to a remote source. The MutableState flags created in the composable are shared with
 * launchValidation and the dialogs. Each dialog shows while its flag is true, and its confirm
 * button calls save again with other arguments. Closing goes through handleClose, which may raise
 * the unsaved-changes dialog first.
 */
package editor

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.lifecycleScope
import android.app.Activity
import android.content.Intent
import android.widget.Toast
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import app.binding.ValidationResult
import app.callbacks2.VpnController
import app.callbacks2.VpnStatus
import app.collections.UploadPrompt
import app.util2.ManagedConfigMarker
import app.update.UpdateTask
import com.calreza.chute.ChuteTheme
import com.calreza.chute.ConfigurationTextEditorActivity
import com.calreza.chute.R
import com.calreza.chute.config.errors.ConfigurationErrorReportActivity
import app.chute.core.ChuteConfigurationDocument
import app.util.DraftFiles
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.editor.ContentEditorViewModel
import remote.config.ManagedRemoteSource
import remote.config.RemoteConfigClient

/**
 * Configuration text editor: header with close and save actions, an optional document card,
 * the text field, the validation status and the editor's dialogs.
 */
@Composable
internal fun ConfigurationEditorScreen(
    viewModel: ContentEditorViewModel,
    activity: ConfigurationTextEditorActivity,
    configText: String,
    validationStatus: String,
    allowCheck: Boolean,
    document: ChuteConfigurationDocument?,
    configurationName: String
) {
    ChuteTheme {
        // Content and message come from the view model rather than from remember, so
        // launchValidation reads the same content state that the field writes.
        val content = viewModel.contentState
        val validationMessage = viewModel.validationState
        // Flag for the unsaved-changes dialog: handleClose sets it and the dialog's buttons clear
        // it.
        val editState = remember { mutableStateOf(false) }
        // Set by launchValidation when the text has errors and saveWithErrors is false; the
        // dialog's save button then calls save(true, false).
        val isConfirmDialogVisible = remember { mutableStateOf(false) }
        // Set by launchValidation when a selected configuration would be saved while the VPN is
        // running and no reload was forced.
        val isResetDialogVisible = remember { mutableStateOf(false) }
        // Source and text are set together after a managed configuration is saved; the upload
        // prompt shows while the source is non-null.
        val uploadSourceState = remember { mutableStateOf<ManagedRemoteSource?>(null) }
        val uploadTextState = remember { mutableStateOf<String?>(null) }
        // Resolved here because launchValidation runs outside composition and needs these strings
        // as plain values.
        val buildingPlaceholder = stringResource(R.string.editor_validating)
        val validAfterBuildingPlaceholder = stringResource(R.string.editor_valid_configuration)
        // remember evaluates this once, on first composition, so later values of validationStatus
        // do not change it. For example, the valid-configuration string gives Success, an empty or
        // whitespace-only string gives Neutral, and any other text gives Error.
        val statusKind = remember {
            mutableStateOf(
                if (validationStatus == validAfterBuildingPlaceholder) StatusKind.Success
                else if (validationStatus.isBlank()) StatusKind.Neutral
                else StatusKind.Error
            )
        }
        // True while a validation coroutine runs; it disables the save button and makes
        // launchValidation ignore further calls.
        val isValidating = remember { mutableStateOf(false) }
        // The activity's scope: saving and uploading end on the main thread, which finishes the activity.
        val scope = activity.lifecycleScope
        // The handleClose function reads the same extra, so a read-only editor both hides save and
        // closes without asking.
        val readOnly = activity.intent.getBooleanExtra("com.calreza.chute.extra.READ_ONLY", false)
        // The three callers pass different flags: the header button passes (false, false), the
        // save-anyway dialog passes (true, false), and the reload dialog passes (true, true).
        val save = { saveWithErrors: Boolean, forceReload: Boolean ->
            launchValidation(
                viewModel, buildingPlaceholder, scope, isValidating, validationMessage, statusKind, activity,
                isConfirmDialogVisible, document, isResetDialogVisible, uploadSourceState, uploadTextState,
                saveWithErrors, forceReload
            )
        }

        // System back and the close button both go through handleClose, so both follow the same
        // close rules.
        BackHandler(onBack = { handleClose(activity, viewModel, editState) })

        Box(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
            // System bar and keyboard insets are applied before the horizontal padding, so the
            // header and the status text stay clear of both.
            Column(
                Modifier.fillMaxSize()
                    .systemBarsPadding()
                    .imePadding()
                    .padding(horizontal = 8.dp)
            ) {
                Row(
                    Modifier.fillMaxWidth().height(56.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    IconButton(onClick = { handleClose(activity, viewModel, editState) }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.editor_back))
                    }
                    // The weight takes the width left over by the back and save buttons, so a long
                    // configuration name is cut with an ellipsis instead of pushing the save
                    // button off screen.
                    Column(Modifier.weight(1f).padding(start = 4.dp)) {
                        Text(
                            stringResource(R.string.editor_title),
                            color = MaterialTheme.colorScheme.onBackground,
                            fontSize = 24.sp,
                            fontWeight = FontWeight.SemiBold
                        )
                        // A name that is empty or only whitespace shows the missing-configuration
                        // text instead.
                        val subtitle =
                            if (configurationName.isBlank()) stringResource(R.string.editor_missing_configuration)
                            else configurationName
                        Text(
                            subtitle,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 12.sp,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1
                        )
                    }
                    if (!readOnly) {
                        // Save needs allowCheck from the caller and no validation in progress.
                        val saveEnabled = allowCheck && !isValidating.value
                        TextButton(onClick = { save(false, false) }, enabled = saveEnabled) {
                            Text(stringResource(R.string.btn_save))
                        }
                    }
                }

                Spacer(Modifier.height(12.dp))
                // Without a document, the card is not shown. In that case launchValidation also
                // stops before the repository save, unless the draft path applies.
                if (document != null) {
                    ChuteDocumentCard(document)
                    Spacer(Modifier.height(8.dp))
                }

                // The weight lets the field take all the height left between the header and the
                // status line.
                ChuteConfigurationField(
                    content.value,
                    { text ->
                        // An edit counts as a change and clears the last validation, which no
                        // longer describes the text.
                        content.value = text
                        // The pending flag makes handleClose ask before closing. The counter bump
                        // lets a running validation notice that its snapshot is stale: if the
                        // snapshot was 5 and a keystroke makes it 6, the result is dropped.
                        viewModel.hasPendingChanges = true
                        viewModel.lastChangeTime += 1
                        validationMessage.value = ""
                        statusKind.value = StatusKind.Neutral
                    },
                    readOnly,
                    Modifier.weight(1f)
                )
                Spacer(Modifier.height(10.dp))
                // The label colour comes from statusKind, which is set together with the message.
                ChuteStatusLabel(validationMessage.value, statusKind.value)

                // Offer the extra action only while an actual error message is shown.
                if (validationMessage.value != activity.getString(R.string.editor_valid_configuration) &&
                    validationMessage.value != activity.getString(R.string.editor_validating) &&
                    !validationMessage.value.isBlank()
                ) {
                    Spacer(Modifier.height(4.dp))
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                        // The text is passed by intent extra, so the report sees unsaved edits as
                        // well.
                        TextButton(onClick = {
                            // The error report parses the text as it stands in the editor.
                            activity.startActivity(
                                Intent(activity, ConfigurationErrorReportActivity::class.java)
                                    .putExtra("com.calreza.chute.extra.ERROR_REPORT_CONTENT", content.value)
                            )
                        }) {
                            Text(stringResource(R.string.cfg_error_view_errors))
                        }
                    }
                }
            }

            // Discard removes the draft and finishes without a result. Cancel or dismiss only
            // clears the flag and keeps the editor open.
            if (editState.value) {
                AlertDialog(
                    onDismissRequest = { clearFlag(editState) },
                    confirmButton = {
                        TextButton(onClick = {
                            clearFlag(editState)
                            // The draft is cleared before the activity finishes.
                            DraftFiles.discardDraft(activity, activity.draftPath())
                            activity.finishAfterTransition()
                        }) { Text(stringResource(R.string.el_discard)) }
                    },
                    dismissButton = { TextButton(onClick = { clearFlag(editState) }) { Text(stringResource(R.string.common_cancel)) } },
                    title = { Text(stringResource(R.string.el_unsaved_changes)) },
                    text = { Text(stringResource(R.string.el_discard_edits_message)) }
                )
            }

            // Save anyway runs validation again on the current text, this time with saveWithErrors
            // set.
            if (isConfirmDialogVisible.value) {
                AlertDialog(
                    onDismissRequest = { clearFlag(isConfirmDialogVisible) },
                    confirmButton = {
                        TextButton(onClick = {
                            clearFlag(isConfirmDialogVisible)
                            save(true, false)
                        }) { Text(stringResource(R.string.btn_save)) }
                    },
                    dismissButton = { TextButton(onClick = { clearFlag(isConfirmDialogVisible) }) { Text(stringResource(R.string.common_cancel)) } },
                    title = { Text(stringResource(R.string.editor_save_anyway_title)) },
                    text = { Text(stringResource(R.string.editor_save_anyway_message)) }
                )
            }

            // Save and reload goes through save again with forceReload set, so the repository save
            // is followed by a VPN reload.
            if (isResetDialogVisible.value) {
                AlertDialog(
                    onDismissRequest = { clearFlag(isResetDialogVisible) },
                    confirmButton = {
                        TextButton(onClick = {
                            clearFlag(isResetDialogVisible)
                            // Errors, if any, were accepted before this dialog came up.
                            save(true, true)
                        }) { Text(stringResource(R.string.el_save_and_reload)) }
                    },
                    dismissButton = { TextButton(onClick = { clearFlag(isResetDialogVisible) }) { Text(stringResource(R.string.common_cancel)) } },
                    title = { Text(stringResource(R.string.el_configuration_is_running)) },
                    text = { Text(stringResource(R.string.el_running_changes_apply)) }
                )
            }

            // The source is read into a local value so the callbacks below keep a non-null source
            // after the state is cleared.
            val pendingSource = uploadSourceState.value
            if (pendingSource != null) {
                // Both callbacks clear the source and text first, which hides the prompt. A null
                // text closes without uploading; the configuration itself was already saved either
                // way.
                UploadPrompt(
                    pendingSource,
                    onUpload = {
                        val text = uploadTextState.value
                        uploadSourceState.value = null
                        uploadTextState.value = null
                        validationMessage.value = activity.getString(R.string.remote_uploading)
                        if (text != null) uploadToRemote(activity, scope, pendingSource, text) else closeSaved(activity)
                    },
                    onSkip = {
                        uploadSourceState.value = null
                        uploadTextState.value = null
                        closeSaved(activity)
                    }
                )
            }
        }
    }
}

/** The saved configuration at a glance: what it holds, or its errors, and who manages it. */
@Composable
fun ChuteDocumentCard(document: ChuteConfigurationDocument) {
    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp), color = MaterialTheme.colorScheme.surfaceVariant) {
        Column(Modifier.padding(horizontal = 12.dp, vertical = 8.dp)) {
            // Valid documents show their summary in the normal colour. Invalid ones show their
            // error summary in the error colour. Both are limited to two lines.
            Text(
                if (document.isValid) document.summary() else document.errorSummary(),
                color = if (document.isValid) MaterialTheme.colorScheme.onSurfaceVariant else MaterialTheme.colorScheme.error,
                fontSize = 12.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
            // The managed-by line appears only when a source can be parsed from the document's
            // content.
            ManagedConfigMarker.parseManagedConfigRef(document.content)?.let { source ->
                Text(stringResource(R.string.cfg_managed_by_description, source.baseUrl), fontSize = 12.sp)
            }
        }
    }
}

/** The configuration text in a monospaced field that fills its [modifier]. */
@Composable
fun ChuteConfigurationField(value: String, onValueChange: (String) -> Unit, readOnly: Boolean, modifier: Modifier) {
    // The field has no decoration of its own. The background, rounded shape and padding come from
    // the modifier chain, applied after fillMaxWidth.
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        readOnly = readOnly,
        textStyle = TextStyle(fontFamily = FontFamily.Monospace, fontSize = 13.sp, color = MaterialTheme.colorScheme.onSurface),
        cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
        modifier = modifier.fillMaxWidth()
            .background(MaterialTheme.colorScheme.surface, RoundedCornerShape(14.dp))
            .padding(12.dp)
    )
}

/** How the validation text reads: not yet known, valid, or with errors. */
enum class StatusKind { Neutral, Success, Error }

/**
 * Shows the validation message in monospace, with a colour chosen by its StatusKind.
 */
@Composable
fun ChuteStatusLabel(message: String, kind: StatusKind) {
    Text(
        message,
        color = when (kind) {
            StatusKind.Success -> MaterialTheme.colorScheme.primary
            StatusKind.Error -> MaterialTheme.colorScheme.error
            StatusKind.Neutral -> MaterialTheme.colorScheme.onSurfaceVariant
        },
        fontSize = 12.sp,
        fontFamily = FontFamily.Monospace
    )
}

/** Starts validating the current editor text unless a validation is already running. */
internal fun launchValidation(
    viewModel: ContentEditorViewModel,
    buildingPlaceholder: String,
    scope: CoroutineScope,
    isValidating: MutableState<Boolean>,
    validationMessage: MutableState<String>,
    statusKind: MutableState<StatusKind>,
    activity: ConfigurationTextEditorActivity,
    isConfirmDialogVisible: MutableState<Boolean>,
    document: ChuteConfigurationDocument?,
    isResetDialogVisible: MutableState<Boolean>,
    uploadSourceState: MutableState<ManagedRemoteSource?>,
    uploadTextState: MutableState<String?>,
    saveWithErrors: Boolean,
    forceReload: Boolean
) {
    // A call during a running validation is dropped, not queued, so a double tap cannot save
    // twice.
    if (isValidating.value) return
    // The text and counter are captured before launching, so the text that is checked is exactly
    // the text that gets saved, or the result is discarded.
    val text = viewModel.contentState.value
    val lastChangeTime = viewModel.lastChangeTime
    // These three updates happen synchronously on the caller's thread, before the coroutine
    // starts, so the button disables and the placeholder appears at once.
    isValidating.value = true
    validationMessage.value = buildingPlaceholder
    statusKind.value = StatusKind.Neutral
    scope.launch {
        try {
            // Validation runs on the Default dispatcher; everything after it resumes in the
            // activity's scope.
            val result = withContext(Dispatchers.Default) { UpdateTask(text, 2).run() as ValidationResult }
            // The editor content changed while the text was being checked.
            if (viewModel.lastChangeTime != lastChangeTime) {
                // Nothing is saved. statusKind stays Neutral from the reset above, and the user
                // has to press save again.
                validationMessage.value = ""
                return@launch
            }
            // Text counts as valid only with no parse error description and an empty error-line
            // list.
            val valid = result.parseErrorDescription == null && result.errorLines.isEmpty()
            validationMessage.value = ConfigurationTextEditorActivity.buildStatusText(activity, result)
            statusKind.value = if (valid) StatusKind.Success else StatusKind.Error
            // Text with errors is saved only once the user says so.
            if (!valid && !saveWithErrors) {
                // The finally block still clears isValidating, so the dialog's save can start a
                // new validation.
                isConfirmDialogVisible.value = true
                return@launch
            }
            if (activity.shouldReturnDraft()) {
                // The draft goes back to the structured editor, which takes it from DRAFT_PATH.
                val saved = runCatching {
                    // The draft is written as UTF-8 on the IO dispatcher, to the file DraftFiles
                    // resolves for the activity's draft path.
                    withContext(Dispatchers.IO) { DraftFiles.resolveDraft(activity, activity.draftPath()).writeText(text, Charsets.UTF_8) }
                }
                saved.onSuccess {
                    // draftSaved is set before the result and finish, so it is already true when
                    // the activity closes.
                    activity.draftSaved = true
                    activity.setResult(Activity.RESULT_OK, Intent().putExtra("com.calreza.chute.extra.DRAFT_PATH", activity.draftPath()))
                    activity.finishAfterTransition()
                }
                // On a write failure the editor stays open and shows the exception's message, or
                // its toString when the message is null.
                saved.exceptionOrNull()?.let {
                    validationMessage.value = it.message ?: it.toString()
                    statusKind.value = StatusKind.Error
                }
                return@launch
            }
            // With no document there is nowhere to save, so the coroutine ends with the validation
            // status still shown.
            val config = document ?: return@launch
            // A selected configuration is not saved while the VPN runs unless a reload is forced;
            // the reload dialog asks for it instead.
            if (config.isSelected && VpnController.stateStore.value.status == VpnStatus.RUNNING && !forceReload) {
                isResetDialogVisible.value = true
                return@launch
            }
            // Exceptions thrown by the save reach the catch below, which leaves hasPendingChanges
            // unchanged.
            withContext(Dispatchers.IO) { activity.configurationRepository.saveConfiguration(config.fileName, text, config.isSelected) }
            // Cleared only after a successful save, so handleClose no longer asks because of this
            // flag.
            viewModel.hasPendingChanges = false
            // A failed reload keeps the editor open with the failure shown.
            if (forceReload && !VpnController.reloadConfiguration(activity)) {
                validationMessage.value = activity.getString(R.string.el_reload_failed)
                statusKind.value = StatusKind.Error
                return@launch
            }
            // A configuration from a remote repository may go back to it; any other one closes
            // the editor with RESULT_OK.
            val source = ManagedConfigMarker.parseManagedConfigRef(text)
            if (source != null) {
                uploadSourceState.value = source
                uploadTextState.value = text
            } else {
                closeSaved(activity)
            }
        } catch (error: Exception) {
            // Cancellation is rethrown so that stopping the activity's scope ends the coroutine
            // instead of showing up as an error message.
            if (error is kotlinx.coroutines.CancellationException) throw error
            validationMessage.value = error.message ?: error.toString()
            statusKind.value = StatusKind.Error
        } finally {
            // Cleared on every exit, including the early returns and exceptions.
            clearFlag(isValidating)
        }
    }
}

/**
 * Shared by the dialogs' buttons and by launchValidation's finally block.
 */
fun clearFlag(flag: MutableState<Boolean>) {
    flag.value = false
}

/**
 * The save paths end here with RESULT_OK and no result data.
 */
private fun closeSaved(activity: ConfigurationTextEditorActivity) {
    activity.setResult(Activity.RESULT_OK)
    activity.finishAfterTransition()
}

/**
 * Sends the saved text (without its managed-config line) back to the repository it came from; the
 * editor closes with RESULT_OK whether or not that worked.
 */
private fun uploadToRemote(activity: ConfigurationTextEditorActivity, scope: CoroutineScope, source: ManagedRemoteSource, text: String) {
    // Runs in the activity's scope, so the upload, toast and close happen in order in one
    // coroutine.
    scope.launch {
        val uploaded = runCatching {
            // drop(1) removes the first line before upload. For example, "M\nA\nB" is sent as
            // "A\nB", posted to /configuration together with the source's path.
            RemoteConfigClient(source.baseUrl).uploadConfiguration("POST", "/configuration", text.lines().drop(1).joinToString("\n"), source.path)
        }
        // Any exception from the client counts as a failure; it picks the message and is not
        // rethrown.
        val message = if (uploaded.isSuccess) R.string.remote_upload_success else R.string.remote_upload_failed
        Toast.makeText(activity, activity.getString(message), Toast.LENGTH_SHORT).show()
        // The editor closes whether the upload succeeded or failed; the toast is the only sign of
        // the outcome.
        closeSaved(activity)
    }
}

/** Closes the editor, or asks first when it is writable and holds unsaved changes. */
internal fun handleClose(
    activity: ConfigurationTextEditorActivity,
    viewModel: ContentEditorViewModel,
    showUnsavedChangesDialog: MutableState<Boolean>
) {
    // A writable editor counts as changed when the view model reports pending changes or the text
    // differs from the loaded content; either is enough to ask first. A read-only editor always
    // closes without asking.
    if (!activity.intent.getBooleanExtra("com.calreza.chute.extra.READ_ONLY", false) &&
        (viewModel.hasPendingChanges || viewModel.contentState.value != viewModel.initialContent)
    ) {
        // The dialog is raised and the function returns, so the draft is kept and the activity
        // stays open.
        showUnsavedChangesDialog.value = true
        return
    }
    // The draft is removed and the activity finishes with no result set here.
    DraftFiles.discardDraft(activity, activity.draftPath())
    activity.finishAfterTransition()
}
