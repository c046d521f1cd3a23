/*
 * Hosts the structured configuration editor's root composable, which gathers the editor's shared
 * state from ConfigStore, builds per-screen local state, derives values such as rule-script names,
 * unsaved-change status and pool settings, and passes all of it to ConfigEditorContent inside the
 * app theme. It also applies one-shot updates the activity posts (an imported CA p12 path, a draft
 * update, a message) before rendering. The companion object holds the actions the screens call:
 * deleting entries with a reference check, moving through the screen stack, and saving. Saving
 * renders and validates the draft, then either writes it or returns an outcome that opens a
 * confirmation dialog.
 */
package app.ui5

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
import com.CalreZa.KLNEKit.AdapterSocket.Tailscale.KLTailscaleEngineDiagnostics
import com.CalreZa.KLNEKit.Configurations.KLPolicy
import com.CalreZa.KLNEKit.Configurations.KLSJSScript
import com.CalreZa.KLNEKit.Configurations.KLSJSScriptType
import com.CalreZa.KLNEKit.Configurations.Rules.KLPolicyGroup
import com.CalreZa.KLNEKit.Manager.KLRuleManager
import com.CalreZa.KLNEKit.Manager.KLRunManager
import com.calreza.chute.ConfigurationStructuredEditorActivity
import com.calreza.chute.R
import app.converter.StructuredConfigurationDraft
import app.converter.SurgeConfigConverter
import app.chute.core.ChuteConfigurationDocument
import app.editor.ConfigStore
import app.editor.ConnectionPoolDraft
import app.editor.EditorDestination
import managed.ManagedConfigRef
import screens.EditorScreen
import app.util2.PolicyReferences
import settings.AppSettings
import theme.PlatformConfiguration
import util.ConfigReferences
import util.EntryNames
import app.util2.ManagedConfigMarker
import app.callbacks2.ChuteBackgroundTask
import app.callbacks2.VpnController
import vpn.VpnStatus

/**
 * Root content of the structured configuration editor: holds the editor's local state,
 * applies pending imports from the activity and wraps the editor screen in the app theme.
 */
internal class StructuredEditorContent(
    val editorState: ConfigStore,
    val document: ChuteConfigurationDocument?,
    val activity: ConfigurationStructuredEditorActivity,
) {

    @Composable
    operator fun invoke() {
        // These are the shared MutableStates owned by ConfigStore, so writes made here or by the
        // screens persist beyond this composable.
        val draft = editorState.draft
        val pendingCaP12Path = activity.pendingCaP12Path
        val name = editorState.name
        val message = editorState.message
        val currentScreen = editorState.currentScreen
        val editingIndex = editorState.editingIndex
        val formEdited = editorState.formEdited
        // Failing rule providers by name, recomputed whenever the screen changes.
        val failingRuleProviders = remember(currentScreen.value) {
            // Any exception from the rule manager yields an empty map, so the editor still renders
            // and simply shows no failing providers.
            runCatching {
                KLRuleManager.ruleProviderStates()
                    .filter { it.isFailing }
                    .associate { it.name to it.lastError }
            }.getOrElse { emptyMap() }
        }
        val screenStack = editorState.screenStack
        // Local states.
        val hashInputsMapByName = remember { mutableMapOf<String, String>() }
        val hashByInputsMap = remember { mutableMapOf<String, String>() }
        val refreshingRuleSets = remember { mutableMapOf<String, String?>() }
        val selectedItem = remember { mutableStateOf<String?>(null) }
        val saveBusy = remember { mutableStateOf(false) }
        val hasFileErrors = remember { mutableStateOf(false) }
        val overwriteExistingConfig = remember { mutableStateOf(false) }
        val reloadRunningEngine = remember { mutableStateOf(false) }
        val awaitingTailscalePermission = remember { mutableStateOf(false) }
        val showSetupLog = remember { mutableStateOf(false) }
        // A null value means no save dialog is shown; saveConfiguration sets it when an overwrite
        // or running-engine reload needs confirming.
        val saveDialog = remember { mutableStateOf<SaveDialogState?>(null) }
        val pendingManagedRef = remember { mutableStateOf<ManagedConfigRef?>(null) }
        val pendingRenderedText = remember { mutableStateOf<String?>(null) }
        val pendingDelete = remember { mutableStateOf<PendingNameDelete?>(null) }
        val tailscalePeers = remember { mutableStateOf<List<Any?>>(emptyList()) }
        val tailscaleRefreshing = remember { mutableStateOf(false) }
        val tailscaleDiagnostics = remember { mutableStateOf<KLTailscaleEngineDiagnostics?>(null) }
        val tailscaleMessage = remember { mutableStateOf<String?>(null) }
        val tailscaleSelection = remember { mutableStateOf<String?>(null) }
        val tailscaleLoggingIn = remember { mutableStateOf(false) }
        val tailscaleLoggingOut = remember { mutableStateOf(false) }
        // Read from KLRunManager only on first composition; later changes in the run manager are
        // not picked up here.
        val tailscaleEnabled = remember { mutableStateOf(KLRunManager.tailscaleEnabled) }
        // Collected as state, so every VPN state change recomposes this content.
        val vpnState = VpnController.state.collectAsState()
        val scope = rememberCoroutineScope()

        // Names of the script lines whose script is a rule script.
        val policiesList = PolicyReferences.splitPolicyLines((draft.value as StructuredConfigurationDraft).scripts)
        val filteredPoliciesList = mutableListOf<String>().apply {
            policiesList.forEach { policy ->
                if (!EditorLines.isAnyAddress(policy)) {
                    add(policy)
                }
            }
        }
        val ruleLines = ArrayList<String>()
        for (policy in filteredPoliciesList) {
            // Everything before the first '=' is the name and the rest is the script body, e.g.
            // "abc=type=rule" gives name "abc" and body "type=rule".
            val i = policy.indexOf('=')
            val jsonString: String? = if (i >= 0) {
                val first = policy.take(i).ifBlank { null }
                if (first != null) {
                    // A body that fails to parse yields null, so that line is skipped instead of
                    // breaking the composition.
                    val fetchRuleScripts = runCatching { KLSJSScript.parse(first, policy.substring(i + 1).trim()) }.getOrNull()
                    if (fetchRuleScripts?.type == KLSJSScriptType.Rule) {
                        first
                    } else null
                } else null
            } else null
            // Lines with no '=', a blank name or a non-rule script are all left out.
            if (jsonString != null) {
                ruleLines.add(jsonString)
            }
        }
        // Built once from the application context, so the settings object does not hold the
        // activity and is not recreated on recomposition.
        val appSettings = remember { AppSettings(activity.applicationContext) }
        // Pool draft persists across dialog open/close.
        val poolConfigState = remember {
            val preferences = appSettings.preferences
            // Defaults when nothing is stored: enabled, 32 total, 4 per endpoint, 32 streams and a
            // 30-second idle timeout. The numbers are turned into strings for the draft, and
            // preferences are read only on first composition.
            val poolEnabled = preferences.getBoolean("pool_enabled", true)
            val maxTotal = preferences.getInt("pool_max_total", 32).toString()
            val maxPerEndpoint = preferences.getInt("pool_max_per_endpoint", 4).toString()
            val maxStreams = preferences.getInt("pool_max_streams", 32).toString()
            val idleTimeoutSeconds = preferences.getInt("pool_idle_timeout_seconds", 30).toString()
            mutableStateOf(ConnectionPoolDraft(maxTotal, maxPerEndpoint, maxStreams, idleTimeoutSeconds, poolEnabled))
        }
        // True only when the draft has a managed config and ManagedConfigMarker.hasNumericToken
        // accepts it; a null managed config gives false.
        val managedRef = (draft.value as StructuredConfigurationDraft).managedConfig?.let { ManagedConfigMarker.hasNumericToken(it) } ?: false
        // A new configuration with no document compares its name against the empty string.
        val baseline = document?.name ?: ""
        // Unsaved changes: against the original draft when there is one, else the dirty flag; a renamed config always counts.
        val originalDraft = editorState.originalDraft
        // Example: with no original draft, a clear dirty flag and an unchanged name this is false,
        // while typing any name into a new config makes it true.
        val isValid = if (originalDraft == null) {
            editorState.dirty.value || name.value != baseline
        } else {
            draft.value != originalDraft || name.value != baseline
        }
        // Null when there is no document or its content carries no managed-config marker.
        val managedConfigRef = document?.let { ManagedConfigMarker.parseManagedConfigRef(it.content) }

        // Apply a CA p12 path imported by the activity.
        val importedCaP12Path = pendingCaP12Path.value
        if (importedCaP12Path != null) {
            // The draft and message change only when the path differs, so re-importing the same
            // file leaves both untouched.
            if ((draft.value as StructuredConfigurationDraft).caP12Path != importedCaP12Path) {
                draft.value = (draft.value as StructuredConfigurationDraft).copy(caP12Path = importedCaP12Path)
                message.value = activity.caP12ImportMessage.value ?: activity.getString(R.string.el_ca_p12_imported)
            }
            // Clearing the pending path makes the import apply once; the next recomposition sees
            // null and skips this block.
            pendingCaP12Path.value = null
        }

        val pendingDraftUpdate = activity.pendingDraftUpdate.value
        if (pendingDraftUpdate != null) {
            // The effect object is remembered with these keys, and LaunchedEffect restarts only
            // when pendingDraftUpdate changes, so each posted update runs once.
            val effect = remember(pendingDraftUpdate, draft, editorState, message, activity) {
                PendingDraftEffect(activity, pendingDraftUpdate, editorState, draft, message)
            }
            LaunchedEffect(pendingDraftUpdate, block = effect)
        }
        val pendingMessageUpdate = activity.pendingMessageUpdate.value
        if (pendingMessageUpdate != null) {
            // Same pattern for a posted message: a new value restarts the task, and an unchanged
            // one keeps the running task.
            val effect = remember(message, pendingMessageUpdate, activity) {
                ChuteBackgroundTask(pendingMessageUpdate, activity, message, 5)
            }
            LaunchedEffect(pendingMessageUpdate, block = effect)
        }

        BackHandler {
            // By position, hasFileErrors fills navigateBack's showLeaveFormDialog parameter and
            // saveBusy fills showDiscardDialog, so those are the states a back press sets to true;
            // force is false, so the edited-form guard applies.
            navigateBack(
                currentScreen,
                formEdited,
                hasFileErrors,
                screenStack,
                isValid,
                activity,
                editingIndex,
                selectedItem,
                message,
                saveBusy,
                false,
            )
        }

        val currentDocument = document
        // The editor content is built with every state above and invoked immediately with ()
        // inside the theme wrapper.
        PlatformConfiguration.cyanToBlueGradient {
            ConfigEditorContent(
                managedRef,
                currentDocument,
                editorState,
                currentScreen,
                formEdited,
                screenStack,
                editingIndex,
                message,
                isValid,
                activity,
                name,
                draft,
                managedConfigRef,
                selectedItem,
                hasFileErrors,
                saveBusy,
                reloadRunningEngine,
                saveDialog,
                pendingManagedRef,
                pendingRenderedText,
                failingRuleProviders,
                ruleLines,
                scope,
                appSettings,
                pendingDelete,
                overwriteExistingConfig,
                showSetupLog,
                awaitingTailscalePermission,
                poolConfigState,
                tailscaleRefreshing,
                vpnState,
                tailscaleEnabled,
                tailscaleSelection,
                tailscaleLoggingIn,
                tailscaleLoggingOut,
                tailscaleDiagnostics,
                tailscalePeers,
                tailscaleMessage,
                hashInputsMapByName,
                refreshingRuleSets,
                hashByInputsMap,
            )()
        }
    }

    internal companion object {

        /**
         * These helpers cast unchecked and throw if the state holds another type; only
         * unwrapString accepts a null value.
         */
        fun unwrapDraft(state: MutableState<*>): StructuredConfigurationDraft = state.value as StructuredConfigurationDraft
        fun unwrapString(state: MutableState<*>): String? = state.value as String?
        fun unwrapList(state: MutableState<*>): List<*> = state.value as List<*>
        @Suppress("NOTHING_TO_INLINE") inline fun unwrapBoolean(state: MutableState<*>): Boolean = state.value as Boolean
        /**
         * The cast is to a non-null type, so it throws while the diagnostics state is still null;
         * callers must check first.
         */
        @Suppress("NOTHING_TO_INLINE") inline fun unwrapDiagnostics(state: MutableState<*>): KLTailscaleEngineDiagnostics = state.value as KLTailscaleEngineDiagnostics
        @Suppress("NOTHING_TO_INLINE") inline fun unwrapIsValid(state: MutableState<*>): Boolean = state.value as Boolean
        @Suppress("NOTHING_TO_INLINE") inline fun unwrapHasChanges(state: MutableState<*>): Boolean = state.value as Boolean
        @Suppress("NOTHING_TO_INLINE") inline fun unwrapIsLoading(state: MutableState<*>): Boolean = state.value as Boolean
        @Suppress("NOTHING_TO_INLINE") inline fun unwrapPoolConfig(state: MutableState<*>): ConnectionPoolDraft = state.value as ConnectionPoolDraft

        /**
         * Deletes the entry at [index] of the section chosen by [kind] right away when nothing
         * refers to it; otherwise stores the references in [pendingDelete] for confirmation.
         */
        fun requestDelete(
            draftState: MutableState<StructuredConfigurationDraft>,
            pendingDelete: MutableState<PendingNameDelete?>,
            kind: DeleteKind,
            index: Int,
        ) {
            // The branches depend on DeleteKind's declaration order: 0 policies, 1 policy groups,
            // 2 rule sets, 3 DNS servers, 4 scripts. Reordering the enum changes which section is
            // touched.
            val line = when (kind.ordinal) {
                0 -> PolicyReferences.splitPolicyLines(draftState.value.policies).getOrNull(index)
                1 -> PolicyReferences.splitPolicyLines(draftState.value.policyGroups).getOrNull(index)
                2 -> PolicyReferences.splitPolicyLines(draftState.value.ruleSets).getOrNull(index)
                3 -> PolicyReferences.splitPolicyLines(draftState.value.dnsServers).getOrNull(index)
                4 -> PolicyReferences.splitPolicyLines(draftState.value.scripts).getOrNull(index)
                else -> throw NoWhenBranchMatchedException()
            }
            // An index past the end of the section gives null, and the request is then ignored.
            if (line == null) return
            val entryName = when (kind.ordinal) {
                // Policies and groups take their name from the parsed line; a line that fails to
                // parse gets the empty name, and its reference lookup then runs for "".
                0 -> runCatching { KLPolicy(line).name }.getOrNull() ?: ""
                1 -> runCatching { KLPolicyGroup(line).name }.getOrNull() ?: ""
                else -> EntryNames.nameOf(line)
            }
            val references = when (kind.ordinal) {
                0 -> ConfigReferences.usagesOfPolicy(entryName, draftState.value)
                1 -> ConfigReferences.usagesOfPolicyGroup(entryName, draftState.value)
                2 -> ConfigReferences.usagesOfRuleSet(entryName, draftState.value)
                3 -> ConfigReferences.usagesOfDnsServer(entryName, draftState.value)
                4 -> ConfigReferences.usagesOfScript(entryName, draftState.value)
                else -> throw NoWhenBranchMatchedException()
            }
            // With no references the entry is removed at once; otherwise nothing changes until the
            // user confirms the stored PendingNameDelete.
            if (references.isEmpty()) {
                deleteEntry(draftState, kind, index)
            } else {
                pendingDelete.value = PendingNameDelete(kind, index, entryName, references)
            }
        }

        fun deleteEntry(draftState: MutableState<StructuredConfigurationDraft>, kind: DeleteKind, index: Int) {
            // The whole draft is replaced with a copy that differs in one section, so observers of
            // draftState see a new value; the ordinal order matches requestDelete.
            val updated = when (kind.ordinal) {
                0 -> draftState.value.copy(policies = PolicyReferences.removePolicyLine(index, draftState.value.policies))
                1 -> draftState.value.copy(policyGroups = PolicyReferences.removePolicyLine(index, draftState.value.policyGroups))
                2 -> draftState.value.copy(ruleSets = PolicyReferences.removePolicyLine(index, draftState.value.ruleSets))
                3 -> draftState.value.copy(dnsServers = PolicyReferences.removePolicyLine(index, draftState.value.dnsServers))
                4 -> draftState.value.copy(scripts = PolicyReferences.removePolicyLine(index, draftState.value.scripts))
                else -> throw NoWhenBranchMatchedException()
            }
            draftState.value = updated
        }

        /**
         * Checks run in a fixed order: the edited-form guard, then popping the screen stack, then
         * the unsaved-changes prompt, and only then finishing the activity. A single back press
         * does exactly one of these.
         */
        fun navigateBack(
            currentScreen: MutableState<EditorScreen>,
            formEdited: MutableState<Boolean>,
            showLeaveFormDialog: MutableState<Boolean>,
            screenStack: SnapshotStateList<EditorDestination>,
            hasChanges: Boolean,
            activity: ConfigurationStructuredEditorActivity,
            editingIndex: MutableState<Int?>,
            selectedItem: MutableState<String?>,
            message: MutableState<String>,
            showDiscardDialog: MutableState<Boolean>,
            force: Boolean,
        ) {
            // An edited form on a screen that is not read-only asks before leaving, unless force is
            // set. In that case the stack is not touched.
            if (currentScreen.value !in EditorScreen.readOnlyScreens && formEdited.value && !force) {
                showLeaveFormDialog.value = true
                return
            }
            if (screenStack.isNotEmpty()) {
                // The popped entry holds the screen and edit index that pushNavigation saved, so
                // this restores the previous screen with its editing position.
                val dest = screenStack.removeAt(screenStack.lastIndex)
                currentScreen.value = dest.screen
                editingIndex.value = dest.editIndex
                // Clearing the form flag, selection and message stops the restored screen from
                // inheriting the state of the screen just left.
                setFlag(formEdited, false)
                selectedItem.value = null
                message.value = ""
                return
            }
            if (hasChanges) {
                showDiscardDialog.value = true
                return
            }
            activity.finishAfterTransition()
        }

        fun setFlag(flag: MutableState<Boolean>, value: Boolean) {
            flag.value = value
        }

        fun pushNavigation(
            subscriptionReadOnly: Boolean,
            activity: ConfigurationStructuredEditorActivity,
            screenStack: SnapshotStateList<EditorDestination>,
            message: MutableState<String>,
            currentScreen: MutableState<EditorScreen>,
            editingIndex: MutableState<Int?>,
            formEdited: MutableState<Boolean>,
            selectedItem: MutableState<String?>,
            screen: EditorScreen,
            editIndex: Int?,
        ) {
            // A read-only subscription blocks only these four policy screens; the stack and
            // current screen stay unchanged and only a message is shown.
            if (subscriptionReadOnly &&
                setOf(
                    EditorScreen.PolicyList,
                    EditorScreen.PolicyForm,
                    EditorScreen.PolicyGroupList,
                    EditorScreen.PolicyGroupForm,
                ).contains(screen)
            ) {
                message.value = activity.getString(R.string.el_subscription_read_only)
                return
            }
            // The current screen and index are pushed before switching, which is what lets
            // navigateBack return to them.
            screenStack.add(EditorDestination(currentScreen.value, editingIndex.value))
            editingIndex.value = editIndex
            currentScreen.value = screen
            setFlag(formEdited, false)
            selectedItem.value = null
            message.value = ""
        }

        fun saveConfiguration(
            document: ChuteConfigurationDocument?,
            managedReadOnly: Boolean,
            activity: ConfigurationStructuredEditorActivity,
            message: MutableState<String>,
            name: MutableState<String>,
            draft: MutableState<StructuredConfigurationDraft>,
            saveDialog: MutableState<SaveDialogState?>,
            pendingManagedRef: MutableState<ManagedConfigRef?>,
            pendingRenderedText: MutableState<String?>,
            overwrite: Boolean,
            reloadEngine: Boolean,
        ) {
            // Without a document there is nothing to save, so the call does nothing and sets no
            // message.
            if (document == null) return
            // The document's existing text is the base for rendering and for the pre-save error
            // check.
            val oldRef = document.content
            val isSelected = document.isSelected
            val oldName = document.name
            if (managedReadOnly) {
                message.value = activity.getString(R.string.el_managed_read_only_structured)
                return
            }
            var renderedText: String? = null
            // Every failure inside this block, including validation errors thrown as
            // IllegalStateException, ends up as the message text in onFailure.
            val saveResult = runCatching {
                val newName = activity.configurationRepository.normalizeName(name.value)
                val validationMessage = ConfigurationStructuredEditorActivity.validationError(activity, draft.value)
                if (validationMessage != null) {
                    throw IllegalStateException(validationMessage.toString())
                }
                val text = SurgeConfigConverter.renderConfig(oldRef, draft.value)
                renderedText = text
                val preSaveErrors = SurgeConfigConverter.collectConfigErrors(oldRef, text)
                if (preSaveErrors.isNotEmpty()) {
                    throw IllegalStateException(
                        preSaveErrors.take(8).joinToString("\n").toString(),
                    )
                }
                val conflict =
                    activity.configurationRepository.configurations().firstOrNull {
                        it.name == newName
                    }
                // A name taken by another configuration needs overwrite confirmation; keeping the
                // document's own name is never a conflict.
                if (conflict != null && conflict.name != oldName && !overwrite) {
                    SaveOutcome.NeedsOverwrite
                } else if (isSelected && VpnController.state.value.status == VpnStatus.RUNNING && !reloadEngine) {
                    SaveOutcome.NeedsRunningReload
                } else {
                    val saved = if (newName == oldName) {
                        // The stored text is written under the unchanged name, keeping the
                        // document's selected flag.
                        activity.configurationRepository.write(oldName, text, isSelected)
                    } else {
                        // A rename moves the stored configuration before the new text is written.
                        activity.configurationRepository.rename(oldName, newName, overwrite)
                        activity.configurationRepository.write(newName, text, isSelected)
                    }
                    // The engine is prepared only after the text is written, so a failed reload
                    // reports an error while the new text stays saved.
                    if (reloadEngine && saved.activeProfile != null) {
                        if (!VpnController.prepareConnection(activity)) {
                            throw IllegalStateException(
                                activity.getString(R.string.el_reload_failed).toString(),
                            )
                        }
                    }
                    SaveOutcome.Saved
                }
            }
            saveResult
                .onSuccess { outcome ->
                    when (outcome) {
                        SaveOutcome.Saved -> {
                            message.value = activity.getString(R.string.el_valid_configuration)
                            // renderedText is set once rendering succeeds, so on Saved it holds
                            // the written text.
                            val p12Ref = renderedText?.let { ManagedConfigMarker.parseManagedConfigRef(it) }
                            // For a managed config whose rendered text carries a marker, the ref
                            // and text are held in state and the activity stays open; otherwise it
                            // returns RESULT_OK and closes.
                            if (draft.value.managedConfig != null && p12Ref != null) {
                                pendingManagedRef.value = p12Ref
                                pendingRenderedText.value = renderedText
                            } else {
                                activity.setResult(Activity.RESULT_OK)
                                activity.finishAfterTransition()
                            }
                        }
                        SaveOutcome.NeedsOverwrite -> {
                            // The dialog state records overwrite as true and keeps the caller's
                            // reloadEngine choice.
                            saveDialog.value = SaveDialogState(SaveDialogKind.Overwrite, true, reloadEngine)
                        }
                        SaveOutcome.NeedsRunningReload -> {
                            // This dialog keeps the caller's overwrite choice and records reload
                            // as true.
                            saveDialog.value = SaveDialogState(SaveDialogKind.RunningReload, overwrite, true)
                        }
                    }
                }.onFailure { error ->
                    message.value = error.message ?: error.toString()
                }
        }
    }
}
