/*
 * Validates edited configuration text off the main thread and applies the outcome to the editor's
 * Compose state. A result is dropped if the editor's revision has moved past the version captured
 * for this run. An invalid result stops at the error dialog unless the save is forced or errors
 * were accepted earlier. After that, the text goes either to the draft file or to the
 * configuration repository, with an optional VPN reload and hint check before the editor closes.
 * The busy flag is cleared on every exit path, including exceptions.
 */
package app.ui5

import android.app.Activity
import android.content.Intent
import androidx.compose.runtime.MutableState
import app.callbacks2.McpRunState
import app.callbacks2.VpnController
import app.chute.core.ChuteConfigurationDocument
import app.chute.tasks.ConfigValidator
import app.editor.ContentEditorViewModel
import app.hints.ConfigHint
import app.util2.DraftStorage
import app.util2.HintDetector
import com.calreza.chute.ConfigurationTextEditorActivity
import com.calreza.chute.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Validates the edited configuration text and, once it passes or its errors are accepted,
 * either writes it to the draft file or saves it to the repository, then closes the editor.
 */
class ConfigLoadCoroutine(
    private val editor: ContentEditorViewModel,
    private val version: Long,
    private val activity: ConfigurationTextEditorActivity,
    private val saveAnyway: Boolean,
    private val reload: Boolean,
    private val errorDialogState: MutableState<Boolean>,
    private val pendingConfig: ChuteConfigurationDocument?,
    private val restartPromptState: MutableState<Boolean>,
    private val source: String,
    private val messageState: MutableState<String>,
    private val statusState: MutableState<EditorStatus>,
    private val errorsAcceptedState: MutableState<Boolean>,
    private val reloadState: MutableState<Boolean>,
    private val resultState: MutableState<ConfigHint?>,
    private val resultSourceState: MutableState<String>,
    private val busyState: MutableState<Boolean>
) {
    /**
     * Every return below, and any thrown exception, passes through the finally block, so busyState
     * is always released through endBusy.
     */
    suspend operator fun invoke(scope: CoroutineScope) {
        try {
            // ConfigValidator.validate runs on Dispatchers.Default, so the caller's dispatcher is
            // not blocked while the text is checked.
            val result = withContext(Dispatchers.Default) { ConfigValidator.validate(source) }
            // The text was edited again while this run was validating
            if (editor.revision != version) {
                // The message is cleared so that text from an older run is not left on screen; the
                // status and dialogs are left as they are.
                messageState.value = ""
                return
            }
            messageState.value = activity.formatValidation(result)
            // Only a fatal error or a non-empty error list makes the text invalid; warnings never
            // do.
            val valid = result.fatalError == null && result.errors.isEmpty()
            // Example: no fatal error, no errors and two warnings gives Warning, while any error
            // gives Error whatever the warnings are.
            statusState.value = when {
                !valid -> EditorStatus.Error
                result.warnings.isNotEmpty() -> EditorStatus.Warning
                else -> EditorStatus.Success
            }
            // Saving stops here only when the text is invalid, saveAnyway is false and the errors
            // were not accepted earlier; the requested reload value is stored in reloadState
            // before the error dialog is raised.
            if (!valid && !saveAnyway && !errorsAcceptedState.value) {
                reloadState.value = reload
                errorDialogState.value = true
                return
            }
            if (saveAnyway) {
                // Once a forced save sets this flag, later runs that share this state skip the
                // error dialog even for invalid text.
                errorsAcceptedState.value = true
            }
            if (activity.isDraftMode) {
                // In draft mode, success marks the draft saved, returns its path to the caller and
                // closes the editor, while failure shows the exception's message or its toString.
                // Both cases return before the repository save.
                runCatching { DraftStorage.write(activity, activity.draftPath, source) }
                    .onSuccess {
                        activity.draftSaved = true
                        activity.setResult(
                            Activity.RESULT_OK,
                            Intent().putExtra("com.calreza.chute.extra.DRAFT_PATH", activity.draftPath)
                        )
                        activity.finishAfterTransition()
                    }
                    .exceptionOrNull()
                    ?.let { messageState.value = it.message ?: it.toString() }
                return
            }
            // With no pending document nothing is saved, and only the finally block runs.
            val config = pendingConfig ?: return
            val active = config.active
            // Saving the running configuration without a reload needs the user's decision first
            if (active && VpnController.monitor.state.value.runState == McpRunState.RUNNING && !reload) {
                // The prompt is raised and the run returns without saving, so nothing is written
                // until the user responds.
                restartPromptState.value = true
                return
            }
            // The save happens before the reload attempt, so a failed reload leaves the new text
            // stored but keeps the editor open with the failure message.
            activity.configurationRepository.save(config.id, source, active)
            if (reload && !VpnController.reload(activity)) {
                messageState.value = activity.getString(R.string.el_reload_failed)
                return
            }
            // When a hint is found, the editor stays open and publishes the hint together with the
            // exact source it was detected in.
            val hint = HintDetector.detect(source)
            if (hint != null) {
                resultState.value = hint
                resultSourceState.value = source
                return
            }
            activity.setResult(Activity.RESULT_OK)
            activity.finishAfterTransition()
        } finally {
            endBusy(busyState)
        }
    }
}
