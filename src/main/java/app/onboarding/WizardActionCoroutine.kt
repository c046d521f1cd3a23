package app.onboarding

import com.calreza.chute.R
import com.calreza.chute.onboarding.OnboardingWizardActivity
import app.callbacks2.AskRequest
import app.callbacks2.VpnController
import app.chute.core.ChuteConfigurationDocument
import app.convert.ImportException
import notice.NoticeMessage
import app.ui2.NoticeType

/**
 * Handles the result of saving the configuration before activation: on success the VPN is
 * started (asking for the VPN permission first when needed), on failure an error is shown.
 */
internal fun activateAction(
    result: Result<ChuteConfigurationDocument>,
    activity: OnboardingWizardActivity,
) {
    // A Result holds either a value or a failure, so exactly one branch below runs and replaces
    // the status message.
    val uiState = activity.statusMessage
    result.onSuccess {
        uiState.value = activity.infoMessage(R.string.onboard_wz_activate_starting)
        // A consent request means the VPN permission must be granted first, so onboarding is not
        // finished on this path.
        val prepared = VpnController.prepareConnection(activity)
        if (prepared is AskRequest) {
            activity.vpnPermissionLauncher.launch(prepared.intent)
        } else {
            // No permission request is needed, so the VPN starts and the wizard closes right away.
            VpnController.startVpn(activity, false)
            activity.finishOnboarding()
        }
    }
    val failure = result.exceptionOrNull()
    if (failure != null) {
        val wizardState = activity.wizardState
        // isActivating is cleared only on failure; on success it stays set while the VPN starts or
        // the permission is requested.
        wizardState.value = wizardState.value.copy(isActivating = false)
        uiState.value = activity.failureMessage(R.string.onboard_wz_activate_save_failed)
    }
}

/**
 * Handles the result of downloading a subscription: on success the saved configuration is
 * applied and reported, on failure an error message is shown.
 */
internal fun subscriptionAction(
    result: Result<WizardSavedConfiguration>,
    activity: OnboardingWizardActivity,
) {
    val uiState = activity.statusMessage
    // The configuration is applied before its message is shown, and a failure never applies
    // anything.
    result.onSuccess { saved ->
        OnboardingWizardActivity.applySavedConfiguration(activity, saved)
        uiState.value = OnboardingWizardActivity.savedConfigurationMessage(activity, saved)
    }
    val failure = result.exceptionOrNull()
    if (failure != null) {
        // Only ImportException gets a detailed message; any other failure shows the generic
        // download error.
        uiState.value = if (failure is ImportException) {
            OnboardingWizardActivity.importErrorMessage(activity, failure)
        } else {
            activity.failureMessage(R.string.onboard_wz_subscription_download_failed)
        }
    }
}

/**
 * Handles the result of importing a configuration file: on success the saved configuration is
 * applied and reported, on failure an error message is shown.
 */
internal fun importFileAction(
    result: Result<WizardSavedConfiguration>,
    activity: OnboardingWizardActivity,
) {
    val uiState = activity.statusMessage
    result.onSuccess { saved ->
        OnboardingWizardActivity.applySavedConfiguration(activity, saved)
        uiState.value = OnboardingWizardActivity.savedConfigurationMessage(activity, saved)
    }
    val failure = result.exceptionOrNull()
    if (failure != null) {
        // File import may also fail with QrConfigException, which is reported with its error count
        // and summary.
        uiState.value = when (failure) {
            is ImportException -> OnboardingWizardActivity.importErrorMessage(activity, failure)

            is QrConfigException -> NoticeMessage(
                NoticeType.FAIL,
                activity.getString(
                    R.string.cfg_error_imported_config_errors,
                    failure.errorCount,
                    failure.errorSummary
                ),
                3.0f
            )

            else -> activity.failureMessage(R.string.onboard_wz_import_file_failed)
        }
    }
}

/**
 * Handles the result of importing a configuration from a QR code: on success the saved
 * configuration is applied and reported, on failure an error message is shown.
 */
internal fun qrCodeAction(
    result: Result<WizardSavedConfiguration>,
    activity: OnboardingWizardActivity,
) {
    val uiState = activity.statusMessage
    result.onSuccess { saved ->
        OnboardingWizardActivity.applySavedConfiguration(activity, saved)
        uiState.value = OnboardingWizardActivity.savedConfigurationMessage(activity, saved)
    }
    val failure = result.exceptionOrNull()
    if (failure != null) {
        // Other failures fall back to the exception message, or to its string form when the
        // message is null.
        uiState.value = when (failure) {
            is ImportException -> OnboardingWizardActivity.importErrorMessage(activity, failure)

            is QrConfigException -> NoticeMessage(
                NoticeType.FAIL,
                activity.getString(
                    R.string.cfg_error_qr_config_errors,
                    failure.errorCount,
                    failure.errorSummary
                ),
                3.0f
            )

            else -> NoticeMessage(
                NoticeType.FAIL,
                failure.message ?: failure.toString(),
                3.0f
            )
        }
    }
}
