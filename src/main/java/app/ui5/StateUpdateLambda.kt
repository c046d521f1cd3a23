package app.ui5

import androidx.compose.runtime.MutableState
import app.converter.StructuredConfigurationDraft
import app.text.TextChecks
import com.calreza.chute.ConfigurationStructuredEditorActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Save actions of the structured editor. Mode 0 saves when the draft's label passes
 * [TextChecks.accepts] and otherwise raises the confirmation flag; mode 1 clears that
 * flag and saves. No save is started while another one is running.
 */
class StateUpdateLambda(
    private val draftOrDialogState: MutableState<Any?>,
    private val scope: CoroutineScope,
    private val savingState: MutableState<Boolean>,
    private val activity: ConfigurationStructuredEditorActivity,
    private val resultOrDraftState: MutableState<Any?>,
    private val dialogOrResultState: MutableState<Any?>,
    private val mode: Int
) : () -> Unit {
    override fun invoke() {
        when (mode) {
            0 -> {
                // In mode 0 the first state must hold a draft, or this cast throws.
                val draft = draftOrDialogState.value as StructuredConfigurationDraft
                if (TextChecks.accepts(draft.label)) {
                    if (!savingState.value) {
                        // The flag is set before launching, so repeated taps start at most one
                        // save.
                        savingState.value = true
                        scope.launch { activity.saveDraft(draftOrDialogState, resultOrDraftState, savingState) }
                    }
                } else {
                    // A rejected label only raises the confirmation flag and starts no save.
                    dialogOrResultState.value = true
                }
            }
            1 -> {
                // Mode 1 clears the flag even when a save is already running, and hands the other
                // two states to saveDraft; any other mode does nothing.
                draftOrDialogState.value = false
                if (!savingState.value) {
                    savingState.value = true
                    scope.launch { activity.saveDraft(resultOrDraftState, dialogOrResultState, savingState) }
                }
            }
        }
    }
}
