/*
 * Runs one license operation and turns its outcome into UI state, re-reading the license tier
 * after both success and failure. On success it shows a notice and calls onComplete. On failure it
 * sends the error to one outlet, checked in order: a caller-supplied handler, a seat-limit dialog
 * state, or a generic failure notice. The busy flag is cleared after the outcome has been handled.
 */
package app.ui5

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import app.util2.ErrorText
import app.license.ChuteLicenseException
import app.license.LicenseChainException
import app.license.CertificateRejectedException
import app.license.LicenseManager
import app.license.LicenseResponseParser
import app.ui2.NoticeType
import com.calreza.chute.LicenseActivity
import com.calreza.chute.R

internal class LicenseActivationJob(
    private val block: suspend () -> Unit,
    private val repository: LicenseManager,
    private val onSuccess: ((Throwable?) -> Unit)?,
    private val message: String,
    private val activity: LicenseActivity,
    private val onComplete: (() -> Unit)?,
    private val state: MutableState<LicenseTier?>,
    private val errorAction: ActivationErrorAction?,
    private val onError: ((Throwable) -> (() -> Unit)?)?,
    private val activationGate: Any,
    private val defaultError: String,
    private val errorState: MutableState<SeatsFullState?>,
    private val attemptCounter: MutableIntState,
    private val screenState: MutableState<ActivationState>,
    private val seatsFull: MutableState<Boolean>,
    private val busy: MutableState<Boolean>,
) {
    suspend fun run() {
        // A custom error handler is only run after the busy flag has been cleared.
        var followUp: (() -> Unit)? = null
        // Failures from block are captured here rather than thrown, so the handling and the busy
        // reset below still run.
        val result = runCatching { block() }
        if (result.isSuccess) {
            state.value = repository.current()
            onSuccess?.invoke(null)
            if (message.isNotBlank()) activity.showMessage(message, NoticeType.SUCCESS)
            onComplete?.invoke()
        }
        result.exceptionOrNull()?.let { error ->
                state.value = repository.current()
                onSuccess?.invoke(error)
                // A seat-limit state is built only when errorAction is present and the error is a
                // ChuteLicenseException that the parser recognises as a seat limit. A missing
                // response is stored as empty text.
                val seatsFullState = if (errorAction != null) {
                    (error as? ChuteLicenseException)?.let { chuteErr ->
                        LicenseResponseParser.parseSeatLimit(chuteErr)?.let {
                            SeatsFullState(it, errorAction, chuteErr.response?.toString() ?: "")
                        }
                    }
                } else null
                // The custom handler is asked first and wins even when a seat limit was parsed. If
                // it returns null, the next outlet applies.
                val customHandler = onError?.invoke(error)
                when {
                    customHandler != null -> followUp = customHandler
                    seatsFullState != null -> errorState.value = seatsFullState
                    else -> {
                        if (error is LicenseChainException) {
                            // Only LicenseChainException failures count as attempts. The
                            // seats-full and other-device sources also send the screen back to
                            // Activation and clear the seatsFull flag.
                            attemptCounter.intValue += 1
                            if (error.source == LicenseChainException.Source.SEATS_FULL ||
                                error.source == LicenseChainException.Source.OTHER_DEVICE
                            ) {
                                screenState.value = ActivationState.Activation
                                seatsFull.value = false
                            }
                        }
                        // For example, a LicenseChainException wrapping an IOException("timeout")
                        // is described from the IOException: ErrorText is tried first, then
                        // "timeout", then defaultError. A chain exception with no cause is
                        // described from itself.
                        val shown = (if (error is LicenseChainException) error.cause else null) ?: error
                        val (message, type) = when (error) {
                            is CertificateRejectedException ->
                                activity.getString(R.string.lic_renew_rejected) to NoticeType.FAIL
                            else -> (ErrorText.getErrorMessage(shown, activity) ?: shown.message ?: defaultError) to NoticeType.FAIL
                        }
                        activity.showMessage(message, type)
                    }
                }
            }
        busy.value = false
        followUp?.invoke()
    }
}
