/*
 * Runs one license request from the license screen and folds its outcome into the screen's Compose
 * state. Depending on the change token's purpose, it either resets the license and clears the
 * activity's session, or requests manage access, which may return a session. Success with a
 * session stores that session and, when a follow-up is set, passes everything to
 * ComposeContentLambda.onRestoreSucceeded. Success without a session reports the reset and returns
 * to the Main screen. On failure it sets either the code-invalidated flag or a readable status
 * message. After either outcome the license info is refreshed and isProcessing is set back to
 * false.
 */
package app.ui5

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import app.activation.ActivationHelper
import app.binding.ComposeContentLambda
import app.license.ChuteLicenseException
import app.license.LicenceService
import app.license.LicenseManager
import app.license.LicenseResetMode
import app.ui2.NoticeType
import app.util2.ErrorText
import com.calreza.chute.LicenseActivity
import com.calreza.chute.R
import kotlinx.coroutines.CoroutineScope

internal object ResetLicenseCoroutine {
    suspend operator fun invoke(
        changeToken: CodeRequest,
        licenseService: LicenceService,
        serialNumber: String,
        activity: LicenseActivity,
        licenseManager: LicenseManager,
        errorMessage: MutableState<String?>,
        infoMessage: MutableState<Any?>,
        statusMessage: MutableState<String?>,
        codeInvalidated: MutableState<Boolean>,
        scope: CoroutineScope,
        pendingConfiguration: MutableState<Any?>,
        activationHelper: ActivationHelper,
        showRestartPrompt: MutableState<Boolean>,
        restoreAttempt: MutableIntState,
        currentScreen: MutableState<ActivationState>,
        pendingEmail: MutableState<Boolean>,
        showBackDialog: MutableState<Boolean>,
        lastRestoredConfiguration: MutableState<Any?>,
        isProcessing: MutableState<Boolean>,
    ) {
        val result = runCatching {
            if (changeToken.purpose == LicenseResetMode.RESET_LICENSE) {
                licenseService.resetLicense(serialNumber)
                activity.currentSession.value = null
                // The reset path yields null, so the success branch below treats it as "reset
                // done" rather than as a new session.
                null
            } else {
                licenseService.requestManageAccess(serialNumber)
            }
        }
        // getOrNull is null both after a failure and after a reset, so isSuccess, not the null
        // check, decides which branch runs.
        val session = result.getOrNull()
        if (result.isSuccess) {
            errorMessage.value = null
            infoMessage.value = licenseManager.current()
            if (session != null) {
                activity.currentSession.value = session
                val followUp = changeToken.followUp
                if (followUp != null) {
                    ComposeContentLambda.onRestoreSucceeded(
                        activity,
                        statusMessage,
                        codeInvalidated,
                        errorMessage,
                        licenseService,
                        scope,
                        pendingConfiguration,
                        licenseManager,
                        infoMessage,
                        activationHelper,
                        showRestartPrompt,
                        restoreAttempt,
                        currentScreen,
                        pendingEmail,
                        showBackDialog,
                        lastRestoredConfiguration,
                        followUp,
                        session,
                    )
                }
            } else {
                activity.showMessage(activity.getString(R.string.lic_reset_done), NoticeType.SUCCESS)
                currentScreen.value = ActivationState.Main
                // Each completed reset raises restoreAttempt by one, for example from 0 to 1.
                restoreAttempt.apply { intValue += 1 }
            }
        } else {
            val error = result.exceptionOrNull()
            infoMessage.value = licenseManager.current()
            // Only a ChuteLicenseException with code -250, -255 or -249 counts here. Any other
            // exception makes the let yield null, and == true turns that null into false.
            val isCodeInvalidated = (error as? ChuteLicenseException)?.let {
                it.code == -250 || it.code == -255 || it.code == -249
            } == true
            if (isCodeInvalidated) {
                codeInvalidated.value = true
                statusMessage.value = activity.getString(R.string.lic_code_invalidated)
            } else {
                // Falls back in order: first the text ErrorText maps from the exception, then the
                // exception's own message, then the generic send-failed string.
                statusMessage.value =
                    error?.let { ErrorText.getErrorMessage(it, activity) } ?: error?.message
                        ?: activity.getString(R.string.lic_code_send_failed)
            }
        }
        isProcessing.value = false
    }
}
