package app.ui

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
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
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import app.chute.core.ChuteConfigurationDocument
import app.collections.RemoteSourceDialog
import app.collections.RemoteUi
import app.editor.ConfigViewModel
import app.editor.EditorDestination
import app.license.LicenseNoteCard
import app.proxy.editor.EditorFormActions
import app.proxy.editor.EditorMode
import app.proxy.editor.ValidationErrorText
import remote.config.ManagedRemoteSource
import config.SettingsStore
import com.calreza.chute.ConfigurationStructuredEditorActivity
import com.calreza.chute.R
import kotlinx.coroutines.CoroutineScope

/**
 * Draws the configuration editor as one column (top bar, optional remote header, license note,
 * animated page, validation text, open-file button) with every dialog layered above it in the same
 * Box. All state is hoisted, so this function only reads flags and passes them to the activity,
 * which clears them.
 */
@Composable
internal fun ConfigurationEditorScreen(
    isLocking: Boolean,
    document: ChuteConfigurationDocument?,
    viewModel: ConfigViewModel,
    editorMode: MutableState<EditorMode>,
    editorSelection: MutableState<*>,
    backStack: SnapshotStateList<EditorDestination>,
    editorIndex: MutableState<Int?>,
    validationMessage: MutableState<String>,
    cancelEditorAfterSave: Boolean,
    activity: ConfigurationStructuredEditorActivity,
    showSaveProfilePrompt: MutableState<Boolean>,
    showEditSavedProfilePrompt: MutableState<Boolean>,
    remoteHeader: ManagedRemoteSource?,
    structuredEditorState: MutableState<EditorFormActions?>,
    showDiscardDialog: MutableState<Boolean>,
    showLeaveDialog: MutableState<Boolean>,
    showMakeLocalDialog: MutableState<Boolean>,
    pendingConfirmation: MutableState<PendingConfirmation?>,
    pendingRemoteSource: MutableState<ManagedRemoteSource?>,
    pendingRemoteSourceName: MutableState<*>,
    editorEntries: Map<*, *>,
    editorHistory: ArrayList<*>,
    coroutineScope: CoroutineScope,
    settingsStore: SettingsStore,
    showApplyDialog: MutableState<Boolean>,
    showSavingProgress: MutableState<Boolean>,
    showSaveDialog: MutableState<Boolean>,
    pageDraft: MutableState<*>,
    pageErrors: MutableState<*>,
    pageFocus: State<*>,
    pageFilter: MutableState<*>,
    pageSelection: MutableState<*>,
    pageExpanded: MutableState<*>,
    pageMenu: MutableState<*>,
    errorMessage: MutableState<String?>,
    pageClipboard: MutableState<*>,
    infoMessage: MutableState<String?>,
    pageScrollStates: Map<*, *>,
    pageListStates: Map<*, *>,
    pageSaveableStates: Map<*, *>
) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .systemBarsPadding()
                .imePadding()
                .padding(horizontal = 8.dp)
        ) {
            // The three primary-action whens (text, enabled, handler) must keep the same branches
            // in the same order. Otherwise a button can show one label but run another case's
            // action. Modes outside Main and subEditorModes get no action at all.
            val primaryActionText = when {
                editorMode.value == EditorMode.Main && isLocking -> stringResource(R.string.el_make_local)
                editorMode.value == EditorMode.Main -> stringResource(R.string.el_save)
                editorMode.value in EditorMode.subEditorModes -> stringResource(R.string.el_done)
                else -> null
            }
            val primaryActionEnabled = when {
                editorMode.value == EditorMode.Main && isLocking -> true
                // Save stays disabled when no document is loaded, even if the view model reports
                // unsaved changes.
                editorMode.value == EditorMode.Main -> document != null && viewModel.hasUnsavedChanges.value
                // A null structured editor state compares as not true, so Done stays disabled
                // until a form exists and reports canApply.
                editorMode.value in EditorMode.subEditorModes -> structuredEditorState.value?.canApply == true
                else -> false
            }
            ProfileTopAppBar(
                subtitle = stringResource(editorMode.value.subtitleRes),
                title = if (editorMode.value == EditorMode.Main) {
                    // A null document still gets a title in Main mode, the missing-configuration
                    // text, so the bar never goes blank there.
                    document?.name ?: stringResource(R.string.el_missing_configuration)
                } else {
                    null
                },
                onBack = {
                    activity.onEditorBack(
                        editorMode,
                        editorSelection,
                        showDiscardDialog,
                        backStack,
                        cancelEditorAfterSave,
                        editorIndex,
                        structuredEditorState,
                        validationMessage,
                        showLeaveDialog
                    )
                },
                primaryActionText = primaryActionText,
                primaryActionEnabled = primaryActionEnabled,
                onPrimaryAction = when {
                    // For a locked document the action only opens the make-local confirmation. The
                    // conversion runs from that dialog's confirm button.
                    editorMode.value == EditorMode.Main && isLocking -> {
                        { showMakeLocalDialog.value = true }
                    }
                    editorMode.value == EditorMode.Main -> {
                        {
                            activity.saveConfiguration(
                                document,
                                isLocking,
                                validationMessage,
                                showSaveProfilePrompt,
                                showEditSavedProfilePrompt,
                                pendingConfirmation,
                                pendingRemoteSource,
                                pendingRemoteSourceName
                            )
                        }
                    }
                    editorMode.value in EditorMode.subEditorModes -> {
                        { activity.applyStructuredEdit(editorSelection, structuredEditorState, editorMode) }
                    }
                    else -> null
                }
            )
            Spacer(modifier = Modifier.height(12.dp))

            remoteHeader?.let {
                RemoteUi(it)
                Spacer(modifier = Modifier.height(8.dp))
            }

            // Editor modes whose features show a license note until the app is licensed
            val licenseNoteRes = when (editorMode.value.ordinal) {
                in 19..26 -> R.string.lic_note_rewrite
                // These are EditorMode ordinals, so adding or reordering enum entries silently
                // moves which modes get which note. Ordinals 29 and 30 and all values not listed
                // get none.
                27, 28 -> R.string.lic_note_scripts
                31, 32 -> R.string.lic_note_mitm
                33 -> R.string.lic_note_capture
                else -> null
            }
            // A note is shown only when the mode maps to one and the app is not licensed. Once
            // licensed, every mode shows none.
            val licenseNote = if (licenseNoteRes != null && !activity.isLicensed.value) licenseNoteRes else null
            if (licenseNote != null) {
                LicenseNoteCard(
                    message = stringResource(licenseNote),
                    onClick = { activity.openLicenseOffer() }
                )
                Spacer(modifier = Modifier.height(8.dp))
            }

            // Built once per composition and handed to EditorAnimatedPage, so both the outgoing
            // and incoming destinations render through the same shared state.
            val pageContent: @Composable (EditorDestination) -> Unit = { destination ->
                ConfigurationEditorPage(
                    destination,
                    document,
                    showSaveProfilePrompt,
                    isLocking,
                    activity,
                    viewModel,
                    showEditSavedProfilePrompt,
                    validationMessage,
                    backStack,
                    editorMode,
                    editorIndex,
                    editorSelection,
                    cancelEditorAfterSave,
                    editorEntries,
                    editorHistory,
                    coroutineScope,
                    settingsStore,
                    structuredEditorState,
                    showDiscardDialog,
                    showLeaveDialog,
                    showApplyDialog,
                    showSavingProgress,
                    showSaveDialog,
                    pageDraft,
                    pageErrors,
                    pageFocus,
                    pageFilter,
                    pageSelection,
                    pageExpanded,
                    pageMenu,
                    errorMessage,
                    pageClipboard,
                    infoMessage
                )
            }
            // The back-stack size serves as page depth. AnimatedContent animates whenever this key
            // changes, and the depth picks the slide direction. For example, going from size 0 to
            // size 1 slides the new page in from the end. Because equal depths count as forward,
            // switching index at the same depth also slides from the end.
            val page = EditorPageKey(EditorDestination(editorMode.value, editorIndex.value), backStack.size)
            // During a transition the lambda is called for both old and new keys. So target can
            // differ from the current page, and EditorAnimatedPage gets both.
            AnimatedContent(
                targetState = page,
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
                transitionSpec = {
                    // Deeper pages slide in from the end, returning pages from the start
                    if (targetState.depth >= initialState.depth) {
                        (slideInHorizontally { it } + fadeIn()) togetherWith (slideOutHorizontally { -it } + fadeOut())
                    } else {
                        (slideInHorizontally { -it } + fadeIn()) togetherWith (slideOutHorizontally { it } + fadeOut())
                    }
                },
                label = "configuration-editor-page"
            ) { target ->
                EditorAnimatedPage(
                    target,
                    page,
                    pageScrollStates,
                    pageListStates,
                    structuredEditorState,
                    editorSelection,
                    pageSaveableStates,
                    pageContent
                )
            }

            // A message equal to the localized valid-configuration text counts as success and is
            // not shown as an error. Whoever sets validationMessage must use the same resource.
            val validConfiguration = stringResource(R.string.el_valid_configuration)
            // Blank means there is nothing to report.
            if (!validationMessage.value.isBlank() && validationMessage.value != validConfiguration) {
                Spacer(modifier = Modifier.height(8.dp))
                ValidationErrorText(validationMessage.value)
            }

            if (document != null && !document.isLocal()) {
                // A missing extra is treated like a blank name, so the button is hidden.
                val fileName = activity.intent.getStringExtra("com.calreza.chute.extra.FILE_NAME")
                // The open-file button appears only for non-local documents that were opened with
                // a non-blank file name, and only on the main page.
                if (!(fileName ?: "").isBlank() && editorMode.value == EditorMode.Main) {
                    Spacer(modifier = Modifier.height(4.dp))
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.End
                    ) {
                        TextButton(onClick = { activity.openSourceFile() }) {
                            Text(stringResource(R.string.el_open_file))
                        }
                    }
                }
            }
        }

        // The dialogs come after the Column inside the Box, so they draw over the editor. Each one
        // is driven only by its own flag.
        if (showSaveDialog.value) {
            AlertDialog(
                onDismissRequest = { showSaveDialog.value = false },
                confirmButton = {
                    TextButton(onClick = {
                        activity.saveProfile(
                            coroutineScope,
                            showEditSavedProfilePrompt,
                            validationMessage,
                            showSaveDialog,
                            showSavingProgress
                        )
                    }) {
                        Text(stringResource(R.string.el_save))
                    }
                },
                dismissButton = {
                    TextButton(onClick = { showSaveDialog.value = false }) {
                        Text(stringResource(android.R.string.cancel))
                    }
                },
                title = { Text(stringResource(R.string.el_save_profile_title)) },
                text = { Text(stringResource(R.string.el_save_profile_message)) }
            )
        }
        // This dialog has no buttons and an empty dismiss handler, so the user cannot close it.
        // Only code that resets showSavingProgress hides it.
        if (showSavingProgress.value) {
            AlertDialog(
                onDismissRequest = {},
                confirmButton = {},
                title = { Text(stringResource(R.string.el_saving)) },
                text = { LinearProgressIndicator(modifier = Modifier.fillMaxWidth()) }
            )
        }
        // OK clears the flag before finishing the activity, so nothing re-shows the dialog while
        // the activity is closing.
        if (showLeaveDialog.value) {
            AlertDialog(
                onDismissRequest = { showLeaveDialog.value = false },
                confirmButton = {
                    TextButton(onClick = {
                        showLeaveDialog.value = false
                        activity.finish()
                    }) {
                        Text(stringResource(android.R.string.ok))
                    }
                },
                dismissButton = {
                    TextButton(onClick = { showLeaveDialog.value = false }) {
                        Text(stringResource(android.R.string.cancel))
                    }
                },
                title = { Text(stringResource(R.string.el_leave_title)) },
                text = { Text(stringResource(R.string.el_leave_message)) }
            )
        }
        // Confirm passes showDiscardDialog to the activity, which closes the dialog. Cancel or
        // dismiss only clears the flag and keeps the pending edits.
        if (showDiscardDialog.value) {
            AlertDialog(
                onDismissRequest = { showDiscardDialog.value = false },
                confirmButton = {
                    TextButton(onClick = {
                        activity.discardStructuredChanges(
                            editorMode,
                            editorSelection,
                            backStack,
                            editorIndex,
                            validationMessage,
                            cancelEditorAfterSave,
                            showDiscardDialog,
                            structuredEditorState,
                            showLeaveDialog
                        )
                    }) {
                        Text(stringResource(android.R.string.ok))
                    }
                },
                dismissButton = {
                    TextButton(onClick = { showDiscardDialog.value = false }) {
                        Text(stringResource(android.R.string.cancel))
                    }
                },
                title = { Text(stringResource(R.string.el_discard_title)) },
                text = { Text(stringResource(R.string.el_discard_message)) }
            )
        }
        // Cancel leaves the document locked. Confirm hands the flag to makeLocal, which closes the
        // dialog.
        if (showMakeLocalDialog.value) {
            AlertDialog(
                onDismissRequest = { showMakeLocalDialog.value = false },
                confirmButton = {
                    TextButton(onClick = {
                        activity.makeLocal(showEditSavedProfilePrompt, validationMessage, showMakeLocalDialog)
                    }) {
                        Text(stringResource(R.string.el_make_local))
                    }
                },
                dismissButton = {
                    TextButton(onClick = { showMakeLocalDialog.value = false }) {
                        Text(stringResource(android.R.string.cancel))
                    }
                },
                title = { Text(stringResource(R.string.el_make_local)) },
                text = { Text(stringResource(R.string.el_make_local_message)) }
            )
        }
        // Confirm passes isLocking and the navigation state to applyChanges, which also owns
        // clearing showApplyDialog.
        if (showApplyDialog.value) {
            AlertDialog(
                onDismissRequest = { showApplyDialog.value = false },
                confirmButton = {
                    TextButton(onClick = {
                        activity.applyChanges(
                            backStack,
                            validationMessage,
                            editorMode,
                            editorIndex,
                            editorSelection,
                            showApplyDialog,
                            structuredEditorState,
                            isLocking
                        )
                    }) {
                        Text(stringResource(android.R.string.ok))
                    }
                },
                dismissButton = {
                    TextButton(onClick = { showApplyDialog.value = false }) {
                        Text(stringResource(android.R.string.cancel))
                    }
                },
                title = { Text(stringResource(R.string.el_apply_title)) },
                text = { Text(stringResource(R.string.el_apply_message)) }
            )
        }

        // A non-null message shows the dialog, and either dismiss path sets it back to null. A new
        // error must be a new value, or it stays shown.
        errorMessage.value?.let { message ->
            AlertDialog(
                onDismissRequest = { errorMessage.value = null },
                confirmButton = {
                    TextButton(onClick = { errorMessage.value = null }) {
                        Text(stringResource(android.R.string.ok))
                    }
                },
                title = { Text(stringResource(R.string.el_error)) },
                text = { Text(message) }
            )
        }
        // This works like the error dialog: a non-null value shows it and setting null hides it.
        infoMessage.value?.let { message ->
            AlertDialog(
                onDismissRequest = { infoMessage.value = null },
                confirmButton = {
                    TextButton(onClick = { infoMessage.value = null }) {
                        Text(stringResource(android.R.string.ok))
                    }
                },
                title = { Text(stringResource(R.string.el_info)) },
                text = { Text(message) }
            )
        }

        // Title and message come from the confirmation itself. Confirm forwards the same save
        // arguments as the primary Save action, so the save can resume after the user agrees.
        // Cancel just drops the confirmation.
        pendingConfirmation.value?.let { confirmation ->
            AlertDialog(
                onDismissRequest = { pendingConfirmation.value = null },
                confirmButton = {
                    TextButton(onClick = {
                        activity.confirmPending(
                            confirmation,
                            document,
                            isLocking,
                            validationMessage,
                            showSaveProfilePrompt,
                            showEditSavedProfilePrompt,
                            pendingConfirmation,
                            pendingRemoteSource,
                            pendingRemoteSourceName
                        )
                    }) {
                        Text(stringResource(android.R.string.ok))
                    }
                },
                dismissButton = {
                    TextButton(onClick = { pendingConfirmation.value = null }) {
                        Text(stringResource(android.R.string.cancel))
                    }
                },
                title = { Text(confirmation.title) },
                text = { Text(confirmation.message) }
            )
        }

        // The remote source dialog is shown while a source is pending. Both import and dismiss
        // receive the pending source and name states, so they can clear them.
        pendingRemoteSource.value?.let { source ->
            RemoteSourceDialog(
                source,
                onConfirm = {
                    activity.importRemoteSource(
                        coroutineScope,
                        pendingRemoteSourceName,
                        pendingRemoteSource,
                        validationMessage
                    )
                },
                onDismiss = { activity.dismissRemoteSource(pendingRemoteSource, pendingRemoteSourceName) }
            )
        }
    }
}
