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
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.CalreZa.KLNEKit.AdapterSocket.Tailscale.ConfigEditorLambdaSave
import com.CalreZa.KLNEKit.DNS.ConfigEditorLambdaDocument
import com.CalreZa.KLNEKit.Tunnel.ConfigEditorLambdaCancel
import com.calreza.chute.ConfigurationTextEditorActivity
import com.calreza.chute.R
import components.ChuteConfigurationField
import components.ChuteDocumentCard
import components.ChuteStatusLabel
import components.ReceiverPanel
import components.clearDraft
import components.parseConfigurationDocument
import dialogs.UnsavedChangesConfirmButton
import app.chute.core.ChuteConfigurationDocument
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import store.ConfigurationStore
import theme.ChuteTheme
import app.editor.ContentEditorViewModel
import widgets.ConfigEditorLambdaEditor
import widgets.ConfirmDialogDismissButton
import widgets.ResetDialogDismissButton
import widgets.UnsavedChangesDismissButton

/**
 * Configuration text editor: header with close and save actions, an optional document card,
 * the text field, the validation status and the editor's dialogs.
 */
@Composable
fun ConfigurationEditorScreen(
    viewModel: ContentEditorViewModel,
    activity: ConfigurationTextEditorActivity,
    configText: String,
    validationStatus: String,
    allowCheck: Boolean,
    configurationStore: ConfigurationStore,
    configurationName: String
) {
    ChuteTheme {
        val content = viewModel.content
        val validationMessage = viewModel.contentState
        val editState = remember { mutableStateOf(false) }
        val isConfirmDialogVisible = remember { mutableStateOf(false) }
        val isResetDialogVisible = remember { mutableStateOf(false) }
        val awaitingClose = remember { mutableStateOf(false) }
        val isBlocking = remember { mutableStateOf(false) }
        val selectedDocumentState = remember { mutableStateOf<ChuteConfigurationDocument?>(null) }
        val resetDocumentState = remember { mutableStateOf<ChuteConfigurationDocument?>(null) }
        val buildingPlaceholder = stringResource(R.string.editor_validating)
        val validAfterBuildingPlaceholder = stringResource(R.string.editor_valid_configuration)
        // Computed once, because remember has no keys; later changes to validationStatus do not
        // update it. Only an exact match with the valid-configuration string counts as success,
        // blank is neutral, and anything else, including the validating placeholder, starts as an
        // error.
        val stateStatusState = remember {
            mutableStateOf(
                if (validationStatus == validAfterBuildingPlaceholder) StatusKind.Success
                else if (validationStatus.isBlank()) StatusKind.Neutral
                else StatusKind.Error
            )
        }
        val isValidating = remember { mutableStateOf(false) }
        val scope = rememberCoroutineScope()
        // Parsed again on every recomposition from configText; null when the activity hides the
        // document, which also removes the card and its spacer below.
        val document = if (activity.isDocumentHidden()) null else parseConfigurationDocument(configText)

        // System back and the close button both go through ConfigEditorLambdaValidate, so both
        // follow the same close rules.
        BackHandler(onBack = ConfigEditorLambdaValidate(activity, viewModel, editState, 0))

        Box(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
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
                    IconButton(
                        onClick = ConfigEditorLambdaValidate(activity, viewModel, editState, 1),
                        content = ComposableLambdas.closeButtonContent
                    )
                    Column(Modifier.weight(1f).padding(start = 4.dp)) {
                        Text(
                            stringResource(R.string.editor_title),
                            color = MaterialTheme.colorScheme.onBackground,
                            fontSize = 24.sp,
                            fontWeight = FontWeight.SemiBold
                        )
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
                    // A missing READ_ONLY extra means writable. In read-only mode the save button
                    // is not composed at all. The same extra also controls the text field and the
                    // close check in handleClose.
                    if (!activity.intent.getBooleanExtra("com.calreza.chute.extra.READ_ONLY", false)) {
                        // Save requires allowCheck and no running validation; either one alone
                        // disables it.
                        val saveEnabled = allowCheck && !isValidating.value
                        TextButton(
                            onClick = ConfigEditorLambdaEditor(
                                isValidating,
                                viewModel,
                                buildingPlaceholder,
                                scope,
                                stateStatusState,
                                validationMessage,
                                isResetDialogVisible,
                                activity,
                                isConfirmDialogVisible,
                                configurationStore,
                                awaitingClose,
                                isBlocking,
                                selectedDocumentState,
                                resetDocumentState
                            ),
                            enabled = saveEnabled,
                            content = ComposableLambdas.saveButtonContent
                        )
                    }
                }

                Spacer(Modifier.height(12.dp))
                if (document != null) {
                    ChuteDocumentCard(document)
                    Spacer(Modifier.height(8.dp))
                }

                // The field's weight lets it take the space left after the header, the optional
                // card and the status area, so those keep their size when the keyboard insets
                // shrink the column.
                ChuteConfigurationField(
                    content.value,
                    ConfigEditorLambdaSave(viewModel, validationMessage, stateStatusState, awaitingClose, 20),
                    viewModel::attachContentProvider,
                    viewModel::detachContentProvider,
                    activity.intent.getBooleanExtra("com.calreza.chute.extra.READ_ONLY", false),
                    Modifier.weight(1f)
                )
                Spacer(Modifier.height(10.dp))
                // The label shows the message and the kind independently; callers set both so they
                // stay in step.
                ChuteStatusLabel(validationMessage.value, stateStatusState.value)

                // Offer the extra action only while an actual error message is shown.
                if (validationMessage.value != activity.getString(R.string.editor_valid_configuration) &&
                    validationMessage.value != activity.getString(R.string.editor_validating) &&
                    !validationMessage.value.isBlank()
                ) {
                    Spacer(Modifier.height(4.dp))
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                        TextButton(
                            onClick = ConfigEditorLambdaCheck(activity, 3, viewModel),
                            content = ComposableLambdas.checkButtonContent
                        )
                    }
                }
            }

            // Each dialog has its own visibility flag and dismiss lambda, so closing one does not
            // affect the others.
            if (editState.value) {
                AlertDialog(
                    onDismissRequest = ConfigEditorLambdaDismiss(editState, 15),
                    confirmButton = { UnsavedChangesConfirmButton(activity, editState) },
                    dismissButton = { UnsavedChangesDismissButton(editState) },
                    title = ComposableLambdas.unsavedChangesTitle,
                    text = ComposableLambdas.unsavedChangesText
                )
            }

            if (isConfirmDialogVisible.value) {
                AlertDialog(
                    onDismissRequest = ConfigEditorLambdaDismiss(isConfirmDialogVisible, 16),
                    confirmButton = {
                        ConfirmDialogConfirmButton(
                            viewModel,
                            validationMessage,
                            buildingPlaceholder,
                            scope,
                            activity,
                            configurationStore,
                            isConfirmDialogVisible,
                            isValidating,
                            stateStatusState,
                            isResetDialogVisible,
                            awaitingClose,
                            isBlocking,
                            selectedDocumentState,
                            resetDocumentState
                        )
                    },
                    dismissButton = { ConfirmDialogDismissButton(isConfirmDialogVisible) },
                    title = ComposableLambdas.confirmDialogTitle,
                    text = ComposableLambdas.confirmDialogText
                )
            }

            if (isResetDialogVisible.value) {
                AlertDialog(
                    onDismissRequest = ConfigEditorLambdaDismiss(isResetDialogVisible, 17),
                    confirmButton = {
                        ResetDialogConfirmButton(
                            viewModel,
                            validationMessage,
                            buildingPlaceholder,
                            scope,
                            activity,
                            configurationStore,
                            isResetDialogVisible,
                            awaitingClose,
                            isBlocking,
                            isValidating,
                            stateStatusState,
                            isConfirmDialogVisible,
                            selectedDocumentState,
                            resetDocumentState
                        )
                    },
                    dismissButton = { ResetDialogDismissButton(isResetDialogVisible) },
                    title = ComposableLambdas.resetDialogTitle,
                    text = ComposableLambdas.resetDialogText
                )
            }

            // Copied into a local because a MutableState value cannot be smart-cast after the null
            // check; the local keeps one non-null value for this composition.
            val pendingDocument = selectedDocumentState.value
            if (pendingDocument != null) {
                ReceiverPanel(
                    pendingDocument,
                    ConfigEditorLambdaDocument(
                        activity,
                        scope,
                        resetDocumentState,
                        selectedDocumentState,
                        validationMessage,
                        6
                    ),
                    ConfigEditorLambdaCancel(activity, selectedDocumentState, resetDocumentState, 19)
                )
            }
        }
    }
}

/** Starts validating the current editor text unless a validation is already running. */
fun launchValidation(
    viewModel: ContentEditorViewModel,
    buildingPlaceholder: String,
    scope: CoroutineScope,
    isValidating: MutableState<Boolean>,
    validationMessage: MutableState<String>,
    statusKind: MutableState<StatusKind>,
    activity: ConfigurationTextEditorActivity,
    isConfirmDialogVisible: MutableState<Boolean>,
    configurationStore: ConfigurationStore,
    isResetDialogVisible: MutableState<Boolean>,
    awaitingClose: MutableState<Boolean>,
    isBlocking: MutableState<Boolean>,
    selectedDocumentState: MutableState<ChuteConfigurationDocument?>,
    resetDocumentState: MutableState<ChuteConfigurationDocument?>,
    allowCheck: Boolean,
    readOnly: Boolean
) {
    // A tap that arrives while a validation is already running is dropped, not queued; this guard
    // and the disabled save button both key off isValidating.
    if (isValidating.value) return
    // The attached content provider, when present, supplies the latest text.
    val text = viewModel.pendingJob?.invoke() ?: viewModel.content.value
    // The change time is read right after the text, before the coroutine starts, so the pair
    // handed to the coroutine describes the same snapshot even if typing continues during
    // validation.
    val lastChangeTime = viewModel.lastChangeTime
    // These three writes happen synchronously, before launch, so the very next frame already shows
    // the validating placeholder with a neutral status and a disabled save button.
    isValidating.value = true
    validationMessage.value = buildingPlaceholder
    statusKind.value = StatusKind.Neutral
    scope.launch(
        block = ConfigValidationCoroutine(
            viewModel,
            lastChangeTime,
            activity,
            readOnly,
            allowCheck,
            isConfirmDialogVisible,
            configurationStore,
            isResetDialogVisible,
            text,
            validationMessage,
            statusKind,
            awaitingClose,
            isBlocking,
            selectedDocumentState,
            resetDocumentState,
            isValidating,
            null
        )
    )
}

fun clearFlag(flag: MutableState<Boolean>) {
    flag.value = false
}

/** Closes the editor, or asks first when it is writable and holds unsaved changes. */
fun handleClose(
    activity: ConfigurationTextEditorActivity,
    viewModel: ContentEditorViewModel,
    showUnsavedChangesDialog: MutableState<Boolean>
) {
    // A writable editor counts as changed when the view model reports pending changes or the text
    // differs from the saved content; either is enough to ask first. A read-only editor always
    // closes without asking.
    if (!activity.intent.getBooleanExtra("com.calreza.chute.extra.READ_ONLY", false) &&
        (viewModel.hasPendingChanges || viewModel.content.value != viewModel.savedContent)
    ) {
        showUnsavedChangesDialog.value = true
        // Returning here keeps the activity open and the draft in place until the user answers the
        // dialog.
        return
    }
    // The draft is cleared before finishing, and only on this no-changes or read-only path.
    clearDraft(activity, activity.draftPath)
    activity.finishAfterTransition()
}
