/*
 * Runs as a suspend block in one of two modes, fixed by which constructor built it. In mode 0 it
 * runs a Tailscale task on the IO dispatcher, then writes the outcome into the structured editor's
 * Compose states. In mode 1 it runs a supplied suspend action, refreshes the license state from
 * its source and shows a success or failure message. The same untyped fields hold different
 * objects in each mode, so every read in invoke casts according to the selector. Both modes end by
 * clearing a busy flag after either outcome.
 */
package app.ui

import androidx.compose.runtime.MutableState
import app.billing.LicenseBilling
import app.components.ErrorMessages
import app.config.StructuredConfigDraft
import app.feedback.FeedbackKind
import app.license.ConfigSource
import com.CalreZa.KLNEKit.Manager.KLRunManager
import com.calreza.chute.ConfigurationStructuredEditorActivity
import com.calreza.chute.LicenseActivity
import com.calreza.chute.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Suppress("UNCHECKED_CAST")
class LicenseCoroutine : suspend (CoroutineScope) -> Unit {
    /**
     * Set to 0 by the editor constructor and 1 by the license constructor, and never changed
     * afterwards.
     */
    private val selector: Int
    private val text: Any?
    private val loading: Any?
    private val message: Any?
    private val busy: Any?
    private var context: Any? = null
    /**
     * What these fields hold depends on which constructor ran, so a read is only valid inside the
     * matching branch of invoke.
     */
    private val source: Any?
    private val state: Any?
    private val holder: Any?
    private val onDone: Any?
    private val progress: Any?

    constructor(
        action: suspend () -> Unit,
        licenseSource: ConfigSource,
        successText: String,
        activity: LicenseActivity,
        onComplete: (() -> Unit)?,
        licenseState: MutableState<*>,
        failureText: String,
        billing: LicenseBilling,
        busyState: MutableState<*>
    ) {
        // License mode mapping: source holds the action, state the config source, holder the
        // activity, onDone the optional callback, loading the license state, and busy the flag
        // cleared at the end.
        this.selector = 1
        this.source = action
        this.state = licenseSource
        this.text = successText
        this.holder = activity
        this.onDone = onComplete
        this.loading = licenseState
        this.message = failureText
        this.progress = billing
        this.busy = busyState
    }

    constructor(
        text: String,
        message: String,
        activity: ConfigurationStructuredEditorActivity,
        loadingState: MutableState<*>,
        draftState: MutableState<*>,
        listState: MutableState<*>,
        selectionState: MutableState<*>,
        statusState: MutableState<*>,
        errorState: MutableState<*>,
        progressState: MutableState<*>
    ) {
        this.selector = 0
        this.text = text
        this.message = message
        // context is assigned only here, so it stays null in license mode.
        this.context = activity
        this.loading = loadingState
        this.busy = draftState
        this.source = listState
        this.state = selectionState
        this.holder = statusState
        this.onDone = errorState
        this.progress = progressState
    }

    override suspend fun invoke(scope: CoroutineScope) {
        when (selector) {
            0 -> {
                // The Tailscale task runs on the IO dispatcher. Its return value is read as a
                // Result, so success and failure are handled without try/catch.
                val result = withContext(Dispatchers.IO, TailscaleCoroutine(text as String, message as String, null, 0))
                val activity = context as ConfigurationStructuredEditorActivity
                if (result.isSuccess) {
                    // On success the runner is told Tailscale is off before the editor states are
                    // reset to match.
                    KLRunManager.setTailscaleEnabled(false)
                    (loading as MutableState<Any?>).value = false
                    val draft = busy as MutableState<Any?>
                    // Only tailscaleState is cleared and the rest of the draft is kept. The cast
                    // throws if the draft state holds anything but a StructuredConfigDraft.
                    draft.value = (draft.value as StructuredConfigDraft).copy(tailscaleState = null)
                    (source as MutableState<Any?>).value = emptyList<Any?>()
                    (state as MutableState<Any?>).value = null
                    (holder as MutableState<Any?>).value = activity.getString(R.string.ef_tailscale_logout_complete)
                }
                // A Result is either a success or a failure, so at most one of the two blocks
                // runs.
                val error = result.exceptionOrNull()
                if (error != null) {
                    // Falls back to toString when the exception has no message, so the error state
                    // never receives null.
                    val errorMessage = error.message
                    (onDone as MutableState<Any?>).value = errorMessage ?: error.toString()
                }
                (progress as MutableState<Any?>).value = false
            }
            else -> {
                val activity = holder as LicenseActivity
                val licenseSource = state as ConfigSource
                // runCatching turns any throwable from the action into a failed Result instead of
                // letting it escape this coroutine.
                val result = runCatching { (source as suspend () -> Unit).invoke() }
                val onDoneAction = onDone as (() -> Unit)?
                if (result.isSuccess) {
                    (loading as MutableState<Any?>).value = licenseSource.licenseState()
                    // A blank success text, such as "" or "  ", shows nothing, but the completion
                    // callback below still runs.
                    if (!(text as String).isBlank()) {
                        LicenseActivity.showResult(activity, text, FeedbackKind.SUCCESS)
                    }
                    onDoneAction?.invoke()
                }
                val error = result.exceptionOrNull()
                // The license state is refreshed on failure too, so the screen shows whatever the
                // action changed before it threw.
                if (error != null) {
                    (loading as MutableState<Any?>).value = licenseSource.licenseState()
                    val described = ErrorMessages.messageFor(error, activity)
                    // The message is chosen in order: the mapped text from ErrorMessages, then the
                    // exception's own message, then the failure text given at construction.
                    val shown = described ?: error.message ?: message as String
                    LicenseActivity.showResult(activity, shown, FeedbackKind.FAIL)
                }
                (busy as MutableState<Any?>).value = false
            }
        }
    }
}
