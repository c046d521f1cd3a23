/*
 * Renders the structured configuration editor from hoisted state. The editor mode decides the top
 * bar's title, subtitle and primary action, and whether a license note appears above an animated
 * page. Below the page sit validation text and an open-file button, with four dialogs drawn over
 * everything. Back navigation, cancelling a form and confirming a discard all call
 * ConfigEditorContent.navigateBack and differ only in the last argument (false, the form's discard
 * value, true). Saving goes through ConfigEditorContent.saveConfiguration, first with both flags
 * false and again with the flags a pending confirmation carries. Forms report their action triple
 * and their dirtiness through composition locals, which the top bar then reads, and
 * ProfileTopAppBar draws that bar.
 */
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
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import app.chute.core.ChuteConfigurationDocument
import app.editor.ConfigViewModel
import app.editor.ConnectionPoolDraft
import app.editor.EditorDestination
import app.license.launchLicenseActivity
import app.proxy.editor.EditorMode
import app.proxy.editor.FormComponents
import config.SettingsStore
import com.calreza.chute.ConfigurationStructuredEditorActivity
import com.calreza.chute.R
import kotlinx.coroutines.CoroutineScope

/**
 * Draws the configuration editor as one column (top bar, license note, animated page, validation
 * text, open-file button) with every dialog layered above it in the same Box. All state is
 * hoisted, so this function only reads flags and hands them to ConfigEditorContent's actions.
 */
@Composable
internal fun ConfigurationEditorScreen(
    isLocking: Boolean,
    subscriptionReadOnly: Boolean,
    document: ChuteConfigurationDocument?,
    viewModel: ConfigViewModel,
    hasChanges: Boolean,
    activity: ConfigurationStructuredEditorActivity,
    showDiscardDialog: MutableState<Boolean>,
    showLeaveDialog: MutableState<Boolean>,
    showMakeLocalDialog: MutableState<Boolean>,
    pendingConfirmation: MutableState<SaveConfirmationRequest?>,
    formActions: MutableState<Triple<Boolean, () -> Unit, () -> Unit>?>,
    failingRuleProviders: Map<String, String?>,
    running: Boolean,
    coroutineScope: CoroutineScope,
    poolDraft: MutableState<ConnectionPoolDraft>,
    settingsStore: SettingsStore,
) {
    // These names point at the view model's state holders, not at copies of their values. The
    // lambdas below pass the holders themselves to ConfigEditorContent, so each call works on
    // whatever the holders contain when it runs.
    val editorMode = viewModel.tabState
    val editorIndex = viewModel.entryIndexState
    // Only the size of this holder is read in this function, as the page depth that picks the
    // slide direction.
    val backStack = viewModel.lock
    val validationMessage = viewModel.errorState
    val formDirty = viewModel.formDirtyState
    // The top bar's back button always passes false as the final argument. The page callback
    // passes its own discard value, and the discard dialog passes true.
    val onBack = {
        ConfigEditorContent.navigateBack(
            editorMode, formDirty, showDiscardDialog, backStack, hasChanges, activity, editorIndex,
            formActions, validationMessage, showLeaveDialog, false,
        )
    }
    // The primary Save action calls this with both flags false. The confirmation dialog calls it
    // again with the overwrite and reload flags from the pending request.
    val save = { overwrite: Boolean, reload: Boolean ->
        ConfigEditorContent.saveConfiguration(
            document, isLocking, activity, validationMessage, viewModel.nameState, viewModel.configState,
            pendingConfirmation, overwrite, reload,
        )
    }
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
    ) {
        // The system bar and keyboard paddings keep the content clear of both. The animated page
        // takes the remaining height through weight(1f), which pins the validation text and the
        // open-file row to the bottom.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .systemBarsPadding()
                .imePadding()
                .padding(horizontal = 8.dp)
        ) {
            // Order matters because when takes the first match: a locked document in Main mode
            // shows the make-local label, not Save. Any mode that is neither Main nor a sub-editor
            // gets null, and ProfileTopAppBar then hides the button entirely.
            val primaryActionText = when {
                editorMode.value == EditorMode.Main && isLocking -> stringResource(R.string.el_make_local)
                editorMode.value == EditorMode.Main -> stringResource(R.string.el_save)
                editorMode.value in EditorMode.subEditorModes -> stringResource(R.string.el_done)
                else -> null
            }
            // These branches follow the same order as the label, so each label is paired with its
            // own enable rule. Make local is enabled whether or not a document is loaded or
            // changed.
            val primaryActionEnabled = when {
                editorMode.value == EditorMode.Main && isLocking -> true
                // Save stays disabled when no document is loaded, even if there are unsaved
                // changes.
                editorMode.value == EditorMode.Main -> document != null && hasChanges
                // Done stays disabled until the form on screen reports that it can be applied.
                editorMode.value in EditorMode.subEditorModes -> formActions.value?.first == true
                else -> false
            }
            ProfileTopAppBar(
                title = stringResource(editorMode.value.titleRes),
                subtitle = if (editorMode.value == EditorMode.Main) {
                    // A null document still gets a subtitle in Main mode, the missing-configuration
                    // text, so the bar never goes blank there.
                    document?.fileName ?: stringResource(R.string.el_missing_configuration)
                } else {
                    null
                },
                onBack = onBack,
                primaryActionText = primaryActionText,
                primaryActionEnabled = primaryActionEnabled,
                onPrimaryAction = when {
                    // Each branch returns a lambda rather than running it, and the else branch
                    // gives null in exactly the same cases where the label is null. Make local
                    // only raises the dialog flag; the draft is changed in that dialog's confirm
                    // handler.
                    editorMode.value == EditorMode.Main && isLocking -> {
                        { showMakeLocalDialog.value = true }
                    }
                    editorMode.value == EditorMode.Main -> {
                        { save(false, false) }
                    }
                    // Done runs the third function of the triple the current form reported. If no
                    // form has reported one yet, the tap does nothing.
                    editorMode.value in EditorMode.subEditorModes -> {
                        { formActions.value?.third?.invoke() }
                    }
                    else -> null
                }
            )
            Spacer(modifier = Modifier.height(12.dp))

            // Editor modes whose features show a license note until the app is licensed
            val licenseNoteRes = when (editorMode.value) {
                in EditorMode.rewriteModes -> R.string.lic_note_rewrite
                in EditorMode.scriptModes -> R.string.lic_note_scripts
                in EditorMode.mitmModes -> R.string.lic_note_mitm
                // Dump is matched on its own rather than through a mode group like the other
                // three.
                EditorMode.Dump -> R.string.lic_note_capture
                else -> null
            }
            // Once activity.hasConfigurations reads true, the note is dropped in every mode,
            // including the four listed above.
            val licenseNote = if (licenseNoteRes != null && !activity.hasConfigurations.value) licenseNoteRes else null
            if (licenseNote != null) {
                // Tapping the note starts the license activity with "editor" as its second
                // argument and null as its third.
                NoticeBanner(
                    message = stringResource(licenseNote),
                    onClick = { launchLicenseActivity(activity, "editor", null) },
                    topPadding = 0.dp,
                )
                Spacer(modifier = Modifier.height(8.dp))
            }

            val page = EditorPageKey(EditorDestination(editorMode.value, editorIndex.value), backStack.size)
            // The key is a data class, so a change to the destination, the index or the depth each
            // starts a transition. For example, going from depth 0 to depth 1 compares 1 >= 0, so
            // the new page slides in from the end and the old one leaves toward the start. Going
            // from depth 2 back to 1 reverses both directions. A change at the same depth, such as
            // a new entry index, counts as forward.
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
                // Forms hand their cancel and save actions to the top bar, and every edit in a
                // form marks it changed.
                CompositionLocalProvider(
                    FormComponents.SelectCallbackLocal provides { formActions.value = it },
                    FormComponents.ActionCallbackLocal provides { formDirty.value = true },
                ) {
                    // The page receives target.destination rather than reading editorMode. During
                    // a transition, the outgoing page therefore keeps drawing its own destination
                    // while the incoming one draws the new one.
                    ConfigurationEditorPage(
                        target.destination,
                        document,
                        subscriptionReadOnly,
                        activity,
                        viewModel,
                        hasChanges,
                        formActions,
                        // A form leaves without asking once its entry is stored, and asks when
                        // cancelled after edits.
                        { discard ->
                            ConfigEditorContent.navigateBack(
                                editorMode, formDirty, showDiscardDialog, backStack, hasChanges, activity, editorIndex,
                                formActions, validationMessage, showLeaveDialog, discard,
                            )
                        },
                        failingRuleProviders,
                        running,
                        coroutineScope,
                        poolDraft,
                        settingsStore,
                    )
                }
            }

            val validConfiguration = stringResource(R.string.el_valid_configuration)
            // The valid-configuration text is filtered out, so success is not shown through the
            // error style. The make-local confirmation sets a message that is neither blank nor
            // that text, so it appears here in the error slot.
            if (!validationMessage.value.isBlank() && validationMessage.value != validConfiguration) {
                Spacer(modifier = Modifier.height(8.dp))
                FormComponents.ErrorText(validationMessage.value)
            }

            if (document != null && document.hasManagedConfig) {
                // The intent extra is read on every recomposition of this branch. A missing extra
                // becomes an empty string below and so counts as blank.
                val fileName = activity.intent.getStringExtra("com.calreza.chute.extra.FILE_NAME")
                // The open-file button appears only for managed documents that were opened with
                // a non-blank file name, and only on the main page; they open read-only.
                if (!(fileName ?: "").isBlank() && editorMode.value == EditorMode.Main) {
                    Spacer(modifier = Modifier.height(4.dp))
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.End
                    ) {
                        // OpenTextEditorAction is called during composition, and its result
                        // becomes the click handler. It receives the view model's config and name
                        // holders and the validation holder, so it works on their values when the
                        // button is tapped.
                        TextButton(onClick = OpenTextEditorAction(document, activity, viewModel, viewModel.configState, true, viewModel.nameState, validationMessage)) {
                            Text(stringResource(R.string.el_open_file))
                        }
                    }
                }
            }
        }

        // The dialogs come after the Column inside the Box, so they draw over the editor. Each one
        // is driven only by its own flag.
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
        // Discard leaves the edited form; Stay or dismiss only clears the flag and keeps the
        // pending edits.
        if (showDiscardDialog.value) {
            // Discard clears its own flag before calling navigateBack with true, which is the only
            // caller here that always passes true.
            AlertDialog(
                onDismissRequest = { showDiscardDialog.value = false },
                confirmButton = {
                    TextButton(onClick = {
                        showDiscardDialog.value = false
                        ConfigEditorContent.navigateBack(
                            editorMode, formDirty, showDiscardDialog, backStack, hasChanges, activity, editorIndex,
                            formActions, validationMessage, showLeaveDialog, true,
                        )
                    }) {
                        Text(stringResource(R.string.el_discard))
                    }
                },
                dismissButton = {
                    TextButton(onClick = { showDiscardDialog.value = false }) {
                        Text(stringResource(R.string.el_stay))
                    }
                },
                title = { Text(stringResource(R.string.el_unsaved_changes)) },
                text = { Text(stringResource(R.string.el_discard_edits_message)) }
            )
        }
        // Cancel leaves the document locked. Confirm drops the managed marker from the draft, so
        // the next save writes a local configuration.
        if (showMakeLocalDialog.value) {
            // Confirm only edits the draft and posts a message through validationMessage. This
            // handler calls no save, so nothing is written until the user presses the primary
            // action again.
            AlertDialog(
                onDismissRequest = { showMakeLocalDialog.value = false },
                confirmButton = {
                    TextButton(onClick = {
                        showMakeLocalDialog.value = false
                        viewModel.configState.value = viewModel.configState.value.copy(managedMarker = null)
                        validationMessage.value = activity.getString(R.string.el_configuration_now_local)
                    }) {
                        Text(stringResource(R.string.el_confirm))
                    }
                },
                dismissButton = {
                    TextButton(onClick = { showMakeLocalDialog.value = false }) {
                        Text(stringResource(R.string.el_cancel))
                    }
                },
                title = { Text(stringResource(R.string.el_make_local)) },
                text = { Text(stringResource(R.string.el_make_local_message)) }
            )
        }

        // Confirm saves again with the flags the request carries, so the save can resume after
        // the user agrees. Cancel just drops the confirmation.
        pendingConfirmation.value?.let { confirmation ->
            AlertDialog(
                onDismissRequest = { pendingConfirmation.value = null },
                confirmButton = {
                    TextButton(onClick = {
                        pendingConfirmation.value = null
                        save(confirmation.overwrite, confirmation.reloadRunning)
                    }) {
                        // A RunningReload reason labels this button save-and-reload, and any other
                        // reason labels it continue. The title and text test Overwrite instead: an
                        // Overwrite request shows the file-exists wording with Continue. A
                        // RunningReload request shows the running wording with save-and-reload,
                        // and any other reason shows the running wording with Continue. The
                        // request is cleared before save runs, so a new request that
                        // saveConfiguration places in pendingConfirmation is not wiped afterwards.
                        Text(
                            stringResource(
                                if (confirmation.reason == ReloadMode.RunningReload) R.string.el_save_and_reload
                                else R.string.el_continue
                            )
                        )
                    }
                },
                dismissButton = {
                    TextButton(onClick = { pendingConfirmation.value = null }) {
                        Text(stringResource(android.R.string.cancel))
                    }
                },
                title = {
                    Text(
                        stringResource(
                            if (confirmation.reason == ReloadMode.Overwrite) R.string.el_file_exists
                            else R.string.el_configuration_is_running
                        )
                    )
                },
                text = {
                    Text(
                        stringResource(
                            if (confirmation.reason == ReloadMode.Overwrite) R.string.el_save_overwrite_message
                            else R.string.el_running_changes_apply
                        )
                    )
                }
            )
        }
    }
}

/** The page on screen and the back-stack depth, which picks the slide direction. */
internal data class EditorPageKey(val destination: EditorDestination, val depth: Int)

/**
 * The editor's top bar: back, the page title over an optional subtitle, and the page's primary
 * action, shown only when both its text and its handler are given.
 */
@Composable
internal fun ProfileTopAppBar(
    title: String,
    subtitle: String?,
    onBack: () -> Unit,
    primaryActionText: String?,
    primaryActionEnabled: Boolean,
    onPrimaryAction: (() -> Unit)?,
) {
    /**
     * The bar has a fixed height of 56dp, and its children are centred vertically inside it.
     */
    Row(Modifier.fillMaxWidth().height(56.dp), verticalAlignment = Alignment.CenterVertically) {
        // The back button is always shown, whatever the mode. The auto-mirrored arrow flips in
        // right-to-left layouts.
        IconButton(onClick = onBack) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.el_back))
        }
        // The text column takes all the width left over after the back button and the action, so
        // the action stays at the end edge. Only the subtitle is limited to one ellipsized line;
        // the title has no line limit.
        Column(Modifier.weight(1f).padding(start = 4.dp)) {
            Text(title, color = MaterialTheme.colorScheme.onBackground, fontSize = 24.sp, fontWeight = FontWeight.SemiBold)
            subtitle?.let {
                Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp, overflow = TextOverflow.Ellipsis, maxLines = 1)
            }
        }
        // A disabled action is still drawn, only greyed out. The screen above always passes a text
        // and a handler together or leaves both null, so the button either shows or hides as a
        // whole.
        if (primaryActionText != null && onPrimaryAction != null) {
            TextButton(onClick = onPrimaryAction, enabled = primaryActionEnabled) { Text(primaryActionText) }
        }
    }
}
