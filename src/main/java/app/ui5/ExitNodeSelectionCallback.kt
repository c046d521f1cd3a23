/*
 * Handles the picked exit node address by writing it into the structured draft's exit-node field.
 * It then returns to the previous editor page through the shared page, history, transition,
 * overlay, selection, dialog and focus states.
 */
package app.ui5

import androidx.compose.runtime.MutableState
import app.converter.StructuredConfigurationDraft
import app.fields.ConfigFields
import app.navigation.DeepLinkNavigator
import com.calreza.chute.ConfigurationStructuredEditorActivity

/**
 * Exit node selection callback -- fills the exit node field and navigates back.
 */
class ExitNodeSelectionCallback(
    private val activity: ConfigurationStructuredEditorActivity,
    private val navigator: DeepLinkNavigator,
    private val draftState: MutableState<StructuredConfigurationDraft>,
    private val pageState: MutableState<Any?>,
    private val pageHistoryState: MutableState<Any?>,
    private val transitionState: MutableState<Any?>,
    private val overlayState: MutableState<Any?>,
    private val selectionState: MutableState<Any?>,
    private val dialogState: MutableState<Any?>,
    private val focusState: MutableState<Any?>,
    private val flag: Boolean
) : (String) -> Unit {
    /**
     * The draft is replaced with a copy carrying the new address before navigating, so the page
     * shown next reads the updated value. The final false is passed through to navigateBack.
     */
    override fun invoke(address: String) {
        draftState.value = ConfigFields.copyWith(draftState.value, "exit-node", address)
        StructuredEditorContent.navigateBack(
            pageState, pageHistoryState, transitionState, navigator, flag, activity,
            overlayState, selectionState, dialogState, focusState, false
        )
    }
}
