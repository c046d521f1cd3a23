/*
 * Receives activity results and failures for the onboarding wizard and picks one branch by the
 * kind number set at construction. Kind 0 handles the VPN activation result, kind 2 a picked file
 * Uri, kind 3 scanned text, and every other kind a Boolean permission grant. onFailure opens the
 * scanner when the camera permission check reports 0, and otherwise requests that permission
 * through the activity's launcher.
 */
package app.onboarding

import android.net.Uri
import androidx.lifecycle.lifecycleScope
import app.onboarding.wizard.WizardSuspendLambda
import app.result.ActivityResultData
import app.result.ResultCallback
import app.scanner.TextResult
import app.tasks.FailureCallback
import app.ui3.ContextCompat2
import app.vpn2.ChuteVpnController
import com.calreza.chute.R
import com.calreza.chute.onboarding.OnboardingWizardActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The value of kind decides which type onResult casts its argument to, so a callback must receive
 * results of the matching type.
 */
class WizardCallback(
    private val activity: OnboardingWizardActivity,
    private val kind: Int
) : ResultCallback<Any?>, FailureCallback {

    override fun onResult(result: Any?) {
        when (kind) {
            0 -> {
                val activityResult = result as ActivityResultData
                val uiState = activity.uiState
                val update = uiState.value as WizardUiState
                // A result code of -1 is Android's RESULT_OK. Only then is the VPN started and the
                // activity told that activation succeeded.
                if (activityResult.resultCode == -1) {
                    ChuteVpnController.instance.startVpn(activity, false)
                    activity.onActivated()
                } else {
                    // On any other code the wizard state is copied with isActivating cleared, and
                    // the failure text is shown.
                    uiState.value = update.copy(isActivating = false)
                    activity.statusText.value = activity.failureText(R.string.onboard_wz_activate_failed)
                }
            }
            2 -> {
                val uri = result as Uri?
                if (uri != null && activity.canImport()) {
                    activity.statusText.value = activity.progressText(R.string.onboard_wz_importing_file)
                    // The import runs in a coroutine on the IO dispatcher, scoped to the
                    // activity's lifecycle. The progress text is set just before it is launched.
                    activity.lifecycleScope.launch(Dispatchers.IO, block = WizardSuspendLambda(activity, uri, null, 10))
                }
            }
            3 -> {
                val localQuotes = result as TextResult
                val rawContent = localQuotes.text
                // Null or blank scanned text returns without calling handleScannedText.
                if (rawContent != null) {
                    val value = rawContent
                    val invalid = rawContent.isBlank()
                    val raw = value
                    if (invalid) return
                    activity.handleScannedText(raw)
                }
            }
            else -> {
                // Any kind other than 0, 2 and 3 takes this branch and expects a Boolean.
                val granted = result as Boolean
                if (granted) activity.openScanner()
            }
        }
    }

    override fun onFailure(e: Exception) {
        val permission = "android.permission.CAMERA"
        // A state of 0 lets the scanner open at once. Any other value falls through to a
        // permission request.
        if (ContextCompat2.checkPermissionState(activity, permission) == 0) {
            activity.openScanner()
            return
        }
        activity.cameraPermissionLauncher.launch(permission, null)
    }
}
