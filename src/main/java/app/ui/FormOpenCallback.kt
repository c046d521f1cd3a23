/*
 * Routes a value picked in the structured configuration editor to RuleFormScreen.pushPageHistory.
 * Kind fixes which EditorMode page opens. Every branch forwards the same captured read-only flag,
 * activity, form state and five MutableStates unchanged, so only the mode and the last argument
 * vary. For most kinds the received value is an Int index into the chosen form. Kind 10 instead
 * receives the EditorMode itself.
 */
package app.ui

import androidx.compose.runtime.MutableState
import app.crypto.mac.EntryList
import app.proxy.editor.EditorMode
import com.calreza.chute.ConfigurationStructuredEditorActivity

class FormOpenCallback(
    @JvmField val readOnly: Boolean,
    @JvmField val activity: ConfigurationStructuredEditorActivity,
    @JvmField val formState: EntryList,
    @JvmField val stateE: MutableState<Any?>,
    @JvmField val stateF: MutableState<Any?>,
    @JvmField val stateG: MutableState<Any?>,
    @JvmField val stateH: MutableState<Any?>,
    @JvmField val stateJ: MutableState<Any?>,
    @JvmField val kind: Int,
) : (Any?) -> Unit {

    /**
     * The value must be an Int for every kind except 10, otherwise the cast throws
     * ClassCastException.
     */
    override fun invoke(value: Any?) {
        when (kind) {
            // Kinds 0 through 9, 11 and 12 each map to one fixed form mode and pass the value as
            // an Int.
            0 -> RuleFormScreen.pushPageHistory(readOnly, activity, formState, stateE, stateF, stateG, stateH, stateJ, EditorMode.HostForm, value as Int)
            1 -> RuleFormScreen.pushPageHistory(readOnly, activity, formState, stateE, stateF, stateG, stateH, stateJ, EditorMode.HeaderRewriteForm, value as Int)
            2 -> RuleFormScreen.pushPageHistory(readOnly, activity, formState, stateE, stateF, stateG, stateH, stateJ, EditorMode.UrlRewriteForm, value as Int)
            3 -> RuleFormScreen.pushPageHistory(readOnly, activity, formState, stateE, stateF, stateG, stateH, stateJ, EditorMode.AuthForm, value as Int)
            4 -> RuleFormScreen.pushPageHistory(readOnly, activity, formState, stateE, stateF, stateG, stateH, stateJ, EditorMode.ScriptForm, value as Int)
            5 -> RuleFormScreen.pushPageHistory(readOnly, activity, formState, stateE, stateF, stateG, stateH, stateJ, EditorMode.MockForm, value as Int)
            6 -> RuleFormScreen.pushPageHistory(readOnly, activity, formState, stateE, stateF, stateG, stateH, stateJ, EditorMode.ModuleForm, value as Int)
            7 -> RuleFormScreen.pushPageHistory(readOnly, activity, formState, stateE, stateF, stateG, stateH, stateJ, EditorMode.SSIDSuspendForm, value as Int)
            8 -> RuleFormScreen.pushPageHistory(readOnly, activity, formState, stateE, stateF, stateG, stateH, stateJ, EditorMode.BodyRewriteForm, value as Int)
            9 -> RuleFormScreen.pushPageHistory(readOnly, activity, formState, stateE, stateF, stateG, stateH, stateJ, EditorMode.PolicyForm, value as Int)
            // Kind 10 lets the caller choose the mode and passes null instead of an index.
            10 -> RuleFormScreen.pushPageHistory(readOnly, activity, formState, stateE, stateF, stateG, stateH, stateJ, value as EditorMode, null)
            11 -> RuleFormScreen.pushPageHistory(readOnly, activity, formState, stateE, stateF, stateG, stateH, stateJ, EditorMode.PolicyGroupForm, value as Int)
            12 -> RuleFormScreen.pushPageHistory(readOnly, activity, formState, stateE, stateF, stateG, stateH, stateJ, EditorMode.ProxyProviderForm, value as Int)
            else -> RuleFormScreen.pushPageHistory(readOnly, activity, formState, stateE, stateF, stateG, stateH, stateJ, EditorMode.RuleProviderForm, value as Int)
        }
    }
}
