/*
 * Builds the structured configuration editor screen from the view model's state and the activity's
 * hand-back values, and derives the flags the screen needs: a managed update interval, read-only
 * policies, failing rule providers and unsaved changes. Navigation and saving are companion
 * functions that receive the state holders as parameters, so the back handler and the screen share
 * one back stack, mode, entry index, form-dirty flag, form actions and message. navigateTo pushes
 * the current destination before switching, and navigateBack pops it. saveConfiguration validates
 * and renders the draft, and it may stop to request overwrite or reload confirmation through
 * saveConfirmation.
 */
package app.ui

import android.app.Activity
import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateList
import app.chute.core.ChuteConfigurationDocument
import app.converter.StructuredConfigurationDraft
import app.converter.SurgeConfigConverter
import app.editor.ConfigViewModel
import app.editor.ConnectionPoolDraft
import app.editor.EditorDestination
import app.proxy.editor.EditorMode
import app.proxy.editor.FormComponents
import app.util2.ManagedConfigMarker
import config.SettingsStore
import com.calreza.chute.ChuteTheme
import app.callbacks2.VpnController
import app.callbacks2.VpnStatus
import com.CalreZa.KLNEKit.Manager.KLRuleManager
import com.calreza.chute.ConfigurationStructuredEditorActivity
import com.calreza.chute.R

/** Why a save waits for the user: the name is another file's, or the configuration is running. */
enum class ReloadMode { Overwrite, RunningReload }

/** The root of the structured editor: the editor's local state around ConfigurationEditorScreen. */
class ConfigEditorContent(
    val editorState: ConfigViewModel,
    val currentConfig: ChuteConfigurationDocument?,
    val activity: ConfigurationStructuredEditorActivity,
) {
    @Composable
    operator fun invoke() {
        val state = editorState
        val config = state.configState
        val importedCaP12 = activity.caP12Base64

        val nameState = state.nameState
        val message = state.errorState
        val mode = state.tabState
        val entryIndex = state.entryIndexState
        val formDirty = state.formDirtyState

        val currentMode = mode.value
        // Keyed on the editor mode, so provider errors are re-read on each screen change. Any
        // exception from KLRuleManager yields an empty map, and if two providers share a name the
        // later error wins.
        val failingRuleProviders = remember(currentMode) {
            runCatching {
                KLRuleManager.ruleProviderStates()
                    .filter { it.lastError.isNotBlank() }
                    .associate { it.name to it.lastError }
            }.getOrDefault(emptyMap())
        }
        val backStack = state.lock
        val showUnsavedChangesDialog = remember { mutableStateOf(false) }
        val showDiscardFormDialog = remember { mutableStateOf(false) }
        val showMakeLocalDialog = remember { mutableStateOf(false) }
        val saveConfirmation = remember { mutableStateOf<SaveConfirmationRequest?>(null) }
        // The cancel and save actions of the form on screen, handed over through
        // FormComponents.SelectCallbackLocal.
        val formActions = remember { mutableStateOf<Triple<Boolean, () -> Unit, () -> Unit>?>(null) }
        val vpnState = VpnController.stateStore.collectAsState()
        val coroutineScope = rememberCoroutineScope()

        val settingsStore = remember { SettingsStore(activity.applicationContext) }
        // Read from preferences only on first composition, with defaults 32, 4, 32 and 30 when a
        // key is absent. The numbers are held as strings in the draft, and later preference
        // changes are not picked up while this stays composed.
        val poolDraft = remember {
            val preferences = settingsStore.prefs
            val enabled = preferences.getBoolean("pool_enabled", true)
            mutableStateOf(
                ConnectionPoolDraft(
                    enabled,
                    preferences.getInt("pool_max_total", 32).toString(),
                    preferences.getInt("pool_max_per_endpoint", 4).toString(),
                    preferences.getInt("pool_max_streams", 32).toString(),
                    preferences.getInt("pool_idle_timeout_seconds", 30).toString(),
                )
            )
        }

        // True when the managed-config header declares a positive update interval.
        val managedConfigLine = config.value.managedMarker
        // Only tokens containing '=' count, and the key match ignores case. For example,
        // "interval=0 Interval=600" gives true because 600 parses and is positive. "interval=abc"
        // and "interval=-5" give false, and distinct drops only exact duplicate tokens.
        val hasManagedInterval = managedConfigLine != null &&
            managedConfigLine.removePrefix("#!MANAGED-CONFIG").trim()
                .split(Regex("\\s+"))
                .asSequence()
                .filter { '=' in it }
                .distinct()
                .filter { it.substringBefore('=').equals("interval", ignoreCase = true) }
                .map { it.substringAfter('=') }
                .any { value -> value.toIntOrNull()?.takeIf { it > 0 } != null }

        val documentName = currentConfig?.fileName ?: ""
        val initialConfig = state.config
        // Without a baseline draft, the explicit modified flag stands in for comparing drafts. The
        // name is compared with the document's file name, or with "" when there is no document, so
        // any non-empty name then counts as a change.
        val hasChanges = if (initialConfig == null) {
            state.modifiedState.value || nameState.value != documentName
        } else {
            config.value != initialConfig || nameState.value != documentName
        }
        // A configuration from a remote repository keeps its policies and groups read-only.
        val subscriptionReadOnly = currentConfig?.let { ManagedConfigMarker.parseManagedConfigRef(it.content) } != null

        val importedCa = importedCaP12.value
        // This runs during composition. The imported value is cleared after use so later
        // recompositions do not apply it again, and the message is set only when the CA really
        // changes.
        if (importedCa != null) {
            if (config.value.mitmP12 != importedCa) {
                config.value = config.value.copy(mitmP12 = importedCa)
                message.value = activity.p12ImportMessage.value ?: activity.getString(R.string.el_ca_p12_imported)
            }
            importedCaP12.value = null
        }

        // The text editor's draft comes back as text and replaces the structured draft.
        val returnedDraft = activity.returnedDraftContent.value
        if (returnedDraft != null) {
            // Keyed on the returned text. If parsing fails, the current draft stays and only the
            // error is shown. Either way the activity's slot is cleared, so the branch is skipped
            // on the next composition.
            LaunchedEffect(returnedDraft) {
                runCatching { SurgeConfigConverter.parseConfig(returnedDraft) }
                    .onSuccess {
                        config.value = it
                        state.modifiedState.value = true
                        message.value = ""
                    }
                    .onFailure { message.value = it.message ?: it.toString() }
                activity.returnedDraftContent.value = null
            }
        }

        val pendingMessage = activity.draftError.value
        if (pendingMessage != null) {
            // Moves a pending draft error into the shared message once, then clears the activity's
            // slot.
            LaunchedEffect(pendingMessage) {
                message.value = pendingMessage
                activity.draftError.value = null
            }
        }

        // Passes discardConfirmed as false, so a back press on a dirty form always opens the
        // discard dialog first.
        BackHandler {
            navigateBack(
                mode,
                formDirty,
                showDiscardFormDialog,
                backStack,
                hasChanges,
                activity,
                entryIndex,
                formActions,
                message,
                showUnsavedChangesDialog,
                false,
            )
        }

        val document = currentConfig
        ChuteTheme {
            // The running flag is a snapshot of the collected VPN state, so the screen recomposes
            // when the VPN status changes.
            ConfigurationEditorScreen(
                hasManagedInterval,
                subscriptionReadOnly,
                document,
                state,
                hasChanges,
                activity,
                showDiscardFormDialog,
                showUnsavedChangesDialog,
                showMakeLocalDialog,
                saveConfirmation,
                formActions,
                failingRuleProviders,
                vpnState.value.status == VpnStatus.RUNNING,
                coroutineScope,
                poolDraft,
                settingsStore,
            )
        }
    }

    companion object {
        @JvmStatic
        fun navigateBack(
            mode: MutableState<EditorMode>,
            formDirty: MutableState<Boolean>,
            showDiscardFormDialog: MutableState<Boolean>,
            backStack: SnapshotStateList<EditorDestination>,
            hasChanges: Boolean,
            activity: ConfigurationStructuredEditorActivity,
            entryIndex: MutableState<Int?>,
            formActions: MutableState<Triple<Boolean, () -> Unit, () -> Unit>?>,
            message: MutableState<String>,
            showUnsavedChangesDialog: MutableState<Boolean>,
            discardConfirmed: Boolean,
        ) {
            // A dirty form blocks leaving until the user confirms. The caller then passes
            // discardConfirmed as true to get past this check.
            if (mode.value in EditorMode.formModes && formDirty.value && !discardConfirmed) {
                showDiscardFormDialog.value = true
                return
            }
            // Popping restores the previous screen and its entry index. The form-dirty flag, form
            // actions and message belong to the screen being left, so they are reset.
            if (backStack.isNotEmpty()) {
                val destination = backStack.removeAt(backStack.lastIndex)
                mode.value = destination.screen
                entryIndex.value = destination.editIndex
                formDirty.value = false
                formActions.value = null
                message.value = ""
                return
            }
            // The activity is closed only from the root screen with nothing unsaved. Otherwise the
            // unsaved-changes dialog decides.
            if (hasChanges) {
                showUnsavedChangesDialog.value = true
                return
            }
            activity.finishAfterTransition()
        }

        @JvmStatic
        fun navigateTo(
            subscriptionReadOnly: Boolean,
            activity: ConfigurationStructuredEditorActivity,
            backStack: SnapshotStateList<EditorDestination>,
            message: MutableState<String>,
            mode: MutableState<EditorMode>,
            entryIndex: MutableState<Int?>,
            formDirty: MutableState<Boolean>,
            formActions: MutableState<Triple<Boolean, () -> Unit, () -> Unit>?>,
            target: EditorMode,
            targetIndex: Int?,
        ) {
            // For a read-only subscription the four policy screens are refused with a message, and
            // the back stack and mode stay untouched.
            if (subscriptionReadOnly &&
                listOf(
                    EditorMode.PolicyList,
                    EditorMode.PolicyForm,
                    EditorMode.PolicyGroupList,
                    EditorMode.PolicyGroupForm,
                ).contains(target)
            ) {
                message.value = activity.getString(R.string.el_subscription_read_only)
                return
            }
            // The current mode and index must be read and pushed before they are overwritten, or
            // navigateBack could not return here.
            backStack.add(EditorDestination(mode.value, entryIndex.value))
            entryIndex.value = targetIndex
            mode.value = target
            formDirty.value = false
            formActions.value = null
            message.value = ""
        }

        @JvmStatic
        fun saveConfiguration(
            document: ChuteConfigurationDocument?,
            managedReadOnly: Boolean,
            activity: ConfigurationStructuredEditorActivity,
            message: MutableState<String>,
            saveName: MutableState<String>,
            config: MutableState<StructuredConfigurationDraft>,
            saveConfirmation: MutableState<SaveConfirmationRequest?>,
            overwriteConfirmed: Boolean,
            reloadConfirmed: Boolean,
        ) {
            // With no document there is nothing to save, so no message is shown either.
            if (document == null) return
            val originalContent = document.content
            val isActive = document.isSelected
            val originalName = document.fileName
            if (managedReadOnly) {
                message.value = activity.getString(R.string.el_managed_read_only_structured)
                return
            }
            // Every failure inside the block becomes the shown message and the editor stays open.
            // This covers name sanitizing, validationError, check, rendering and repository calls.
            val outcome = runCatching {
                val fileName = activity.configurationRepository.sanitizeFileName(saveName.value)
                // The controller endpoints are checked before anything is rendered.
                ConfigurationStructuredEditorActivity.validationError(activity, config.value)?.let { error(it) }
                val content = SurgeConfigConverter.renderConfig(originalContent, config.value)
                val validationErrors = SurgeConfigConverter.newErrorLines(originalContent, content)
                // Only the first eight new error lines are shown, one per line.
                check(validationErrors.isEmpty()) { validationErrors.take(8).joinToString("\n") }
                val existing = activity.configurationRepository.listConfigurations()
                    .firstOrNull { it.fileName == fileName }
                // An existing file counts as a collision only when it is not the document being
                // edited. Overwrite is checked before the running reload, so one save can ask for
                // both, one after the other.
                if (existing != null && existing.fileName != originalName && !overwriteConfirmed) {
                    return@runCatching SaveOutcome.NeedsOverwrite
                }
                // Only the selected configuration while the VPN is running needs reload consent.
                // Other saves never prompt for it.
                if (isActive && VpnController.stateStore.value.status == VpnStatus.RUNNING && !reloadConfirmed) {
                    return@runCatching SaveOutcome.NeedsRunningReload
                }
                // A changed name renames the file first, passing the overwrite consent along, and
                // then writes the content under the new name.
                val saved = if (fileName == originalName) {
                    activity.configurationRepository.saveConfiguration(originalName, content, isActive)
                } else {
                    activity.configurationRepository.renameConfiguration(originalName, fileName, overwriteConfirmed)
                    activity.configurationRepository.saveConfiguration(fileName, content, isActive)
                }
                // A reload happens only after consent and when the save returned a configuration.
                // If the reload fails, the check throws into the message even though the file is
                // already written.
                if (reloadConfirmed && saved.configuration != null) {
                    check(VpnController.reloadConfiguration(activity)) {
                        activity.getString(R.string.el_reload_failed)
                    }
                }
                SaveOutcome.Saved
            }
            // Only a full save sets RESULT_OK and closes the activity. A confirmation outcome
            // leaves the editor open.
            outcome.onSuccess { result ->
                when (result) {
                    SaveOutcome.Saved -> {
                        message.value = activity.getString(R.string.el_valid_configuration)
                        activity.setResult(Activity.RESULT_OK)
                        activity.finishAfterTransition()
                    }
                    // Each request sets its own flag to true and keeps the other flag as passed.
                    // For example, a first call with neither flag that hits a name clash records
                    // Overwrite with (true, false). If a retry with those flags then finds the
                    // active configuration running, it records RunningReload with (true, true).
                    SaveOutcome.NeedsOverwrite ->
                        saveConfirmation.value = SaveConfirmationRequest(ReloadMode.Overwrite, true, reloadConfirmed)
                    SaveOutcome.NeedsRunningReload ->
                        saveConfirmation.value = SaveConfirmationRequest(ReloadMode.RunningReload, overwriteConfirmed, true)
                }
            }
            // The exception's message is shown, falling back to its toString when the message is
            // null.
            outcome.exceptionOrNull()?.let { error ->
                message.value = error.message ?: error.toString()
            }
        }
    }
}

/**
 * The result of one save attempt. The two Needs outcomes stop before any file is written.
 */
private enum class SaveOutcome { Saved, NeedsOverwrite, NeedsRunningReload }
