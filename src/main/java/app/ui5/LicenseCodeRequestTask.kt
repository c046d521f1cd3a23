/*
 * Sends a license code request on the client's dispatcher and writes the outcome into Compose
 * state. On success it hides the code input, clears the error and records the token and resend
 * deadline. On failure it refreshes the session snapshot, applies any retry delay and sets an
 * error message.
 */
package app.ui5

import androidx.compose.runtime.MutableState
import app.license.LicenseApiException
import app.license.LicenseClient
import app.license.LicenseSession
import app.license.LicenseSnapshot
import app.license.retryAfterSeconds
import app.support.localizedErrorMessage
import com.calreza.chute.LicenseActivity
import com.calreza.chute.R
import kotlinx.coroutines.withContext

/** Requests a license code and stores the outcome, including any retry delay, in the screen state. */
private suspend fun requestLicenseCode(
    licenseClient: LicenseClient,
    state: LicenseCodeState,
    codeInputVisible: MutableState<Boolean>,
    codeError: MutableState<String?>,
    codeState: MutableState<LicenseCodeState>,
    session: LicenseSession,
    activity: LicenseActivity,
    sessionState: MutableState<LicenseSnapshot>,
    isSending: MutableState<Boolean>,
) {
    val result =
        runCatching {
            withContext(licenseClient.dispatcher) { licenseClient.sendCode(state.request) }
        }
    result.onSuccess { response ->
        codeInputVisible.value = false
        codeError.value = null
        val now = System.currentTimeMillis()
        // The deadline is in epoch milliseconds. For example, resendAfterSeconds 60 at now =
        // 1,000,000 gives 1,060,000.
        codeState.value = state.copy(codeToken = response.token, resendAvailableAt = response.resendAfterSeconds * 1000L + now)
    }
    result.onFailure { throwable ->
        sessionState.value = session.snapshot()
        val retryAfter = (throwable as? LicenseApiException)?.let { retryAfterSeconds(it) }
        if (retryAfter != null) {
            codeState.value = state.copy(resendAvailableAt = retryAfter.toLong() * 1000L + System.currentTimeMillis())
        }
        codeError.value =
            localizedErrorMessage(throwable, activity)
                ?: throwable.message
                ?: activity.getString(R.string.lic_code_send_failed)
    }
    // runCatching absorbs the send failure, so the sending flag is cleared after either outcome.
    isSending.value = false
}
