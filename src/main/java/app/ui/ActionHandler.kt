/*
 * Builds one of three callbacks, chosen by which constructor was used, and runs it when invoked
 * with one argument. Kind 0 handles a biometric result for turning a stored setting on or off.
 * Kind 1 builds and configures a code editor for a text from a Context. Kind 2 builds editor form
 * actions and passes them to a callback. Every constructor fills the same five fields, and each
 * one means something different per kind, so invoke must be given the argument its kind casts to:
 * an AuthResult for 0 and a Context for 1.
 */
package app.ui

import android.content.Context
import android.graphics.Typeface
import app.background.EditorEventReceiver
import app.background.FormatUtils
import app.proxy.editor.EditorFormActions
import app.proxy.editor.FlagResetAction
import app.biometric.AuthResult
import app.biometric.BiometricError
import app.biometric.Cancelled
import app.biometric.Success
import com.calreza.chute.AboutActivity
import com.calreza.chute.R
import config.SettingsStore
import spinner.MessageType

class ActionHandler : (Any?) -> Any? {
    /**
     * Chooses the branch in invoke. Only 0, 1 and 2 are ever set, and any value other than 0 or 1
     * takes the form-actions branch.
     */
    val kind: Int
    val target: Any?
    val flag: Boolean
    /**
     * For kind 0 this holds the enabled flag, for kind 1 a holder whose value is invoked as a
     * callback, and for kind 2 the export state.
     */
    val state: u0.v0_2<*>
    val extra: Any?

    constructor(content: String, readOnly: Boolean, callbackState: u0.v0_2<*>, indicator: u0.v0_2<*>) {
        kind = 1
        target = content
        flag = readOnly
        state = callbackState
        extra = indicator
    }

    /**
     * The parameter order differs from the assignment order, but each field still gets its own
     * value.
     */
    constructor(enabled: Boolean, store: SettingsStore, activity: AboutActivity, bioPassEnabledState: u0.v0_2<*>) {
        kind = 0
        flag = enabled
        target = store
        extra = activity
        state = bioPassEnabledState
    }

    constructor(busy: Boolean, onActions: Function1<*, *>, exportState: u0.v0_2<*>, copyState: u0.v0_2<*>) {
        kind = 2
        flag = busy
        target = onActions
        state = exportState
        extra = copyState
    }

    /**
     * A wrong pairing of constructor and argument fails with ClassCastException in the casts
     * below.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke(arg: Any?): Any? {
        val extra = this.extra
        val state = this.state
        val target = this.target
        val flag = this.flag
        return when (kind) {
            0 -> {
                val store = target as SettingsStore
                val activity = extra as AboutActivity
                val result = arg as AuthResult
                when (result) {
                    is Success -> {
                        (state as u0.v0_2<Any?>).value = flag
                        FormatUtils.putBoolean(store.preferences, "bio_pass_enabled", flag)
                        val msg = if (flag) R.string.set_bio_pass_enabled else R.string.set_bio_pass_disabled
                        activity.showMessage(
                            activity.getString(msg),
                            MessageType.SUCCESS
                        )
                    }
                    is Cancelled -> {}
                    is BiometricError -> {
                        // Errors show the result's own message as a failure; a cancellation shows
                        // nothing.
                        activity.showMessage(result.message, MessageType.FAIL)
                    }
                }
                // Kind 0 always returns Unit.
                Unit
            }
            1 -> {
                val text = target as String
                val indicator = extra as u0.v0_2<*>
                val context = arg as Context
                val editor = tg.c_2(context)
                val draft = Draft()
                draft.text = text
                // The same Draft object is kept as the view tag and is also handed to the event
                // receiver below.
                editor.tag = draft
                val typeface = Typeface.MONOSPACE
                editor.setTypefaceText(typeface)
                editor.setTypefaceLineNumber(typeface)
                editor.setTextSize(12f)
                editor.setLineNumberEnabled(true)
                editor.setPinLineNumber(true)
                editor.setWordwrap(false)
                // Basic display mode is switched on for texts of 65,536 characters or more: a
                // 70,000-character text gets true and a 65,535-character text gets false.
                editor.setBasicDisplayMode(text.length >= 65536)
                editor.setHighlightCurrentBlock(false)
                editor.setHighlightCurrentLine(true)
                // The divider is one density unit wide and the left margin is four, so on a
                // 3.0-density screen they come to 3px and 12px.
                editor.setDividerWidth(editor.resources.displayMetrics.density)
                editor.setLineNumberMarginLeft(4f * editor.resources.displayMetrics.density)
                // The constructor's readOnly flag is inverted here, so read-only content is not
                // editable.
                editor.setEditable(!flag)

                // 设置文本内容
                editor.setText(text)

                (state.value as (Any?) -> Any?).invoke(LookupInvoker(3, editor))

                // 订阅编辑器事件
                editor.k0(jg.d::class.java, EditorEventReceiver(draft, 2, indicator))

                // The configured editor view is the result of invoke for kind 1.
                editor
            }
            else -> {
                val onActions = target as (Any?) -> Any?
                val copyState = extra as u0.v0_2<*>
                // Export is built from the state field with code 6, and copy from the extra field
                // with code 7.
                val actions = EditorFormActions(
                    busy = flag,
                    exportConfig = FlagResetAction(state, 6),
                    copyConfig = FlagResetAction(copyState, 7)
                )
                // The callback gets the actions right away, and the returned CleanupTask wraps the
                // same callback.
                onActions(actions)
                CleanupTask(9, onActions)
            }
        }
    }
}
