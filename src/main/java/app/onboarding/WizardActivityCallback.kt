package app.onboarding

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import app.callbacks2.VpnController
import com.google.android.gms.tasks.OnFailureListener
import com.calreza.chute.R
import com.calreza.chute.onboarding.OnboardingWizardActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * kind picks the branch: 0 VPN permission, 2 file picker, 3 link; every other value, 1 included,
 * is treated as the camera-permission result.
 */
internal class WizardActivityCallback(private val activity: OnboardingWizardActivity, private val kind: Int) :
    ActivityResultCallback<Any?>, OnFailureListener {
    /**
     * result must have the type its branch casts to; otherwise the cast throws, except the file
     * branch, which quietly returns.
     */
    override fun onActivityResult(result: Any?) {
        when (kind) {
            0 -> {
                // VPN-permission / profile-activation result.
                if ((result as ActivityResult).resultCode == Activity.RESULT_OK) {
                    // Permission granted: bring the tunnel up and carry on.
                    VpnController.startVpn(activity, false)
                    activity.finishOnboarding()
                } else {
                    // Permission denied / dismissed: stop importing and show a message.
                    activity.wizardState.value = activity.wizardState.value.copy(isActivating = false)
                    activity.statusMessage.value = activity.failureMessage(R.string.onboard_wz_activate_failed)
                }
            }
            2 -> {
                // File picker result.
                val uri = result as? Uri ?: return
                // When the license check fails, nothing is shown and the file is not read.
                if (!activity.checkLicenseGate()) return
                activity.statusMessage.value = activity.loadingStatus(R.string.onboard_wz_importing_file)
                // The status message is set before the read starts, and the read and import run
                // off the main thread.
                activity.lifecycleScope.launch(Dispatchers.IO) {
                    val text = withContext(Dispatchers.Default) {
                        // A null stream gives empty text, which then goes to the extractor like
                        // any other text.
                        // A stream that cannot be opened or read gives null.
                        try {
                            activity.contentResolver.openInputStream(uri)?.use { it.bufferedReader().readText() } ?: ""
                        } catch (e: Exception) {
                            null
                        }
                    }
                    // A file that cannot be read shows the import error; a blank file holds no
                    // configuration; any other text goes to the import.
                    if (text == null) {
                        activity.statusMessage.value = activity.failureMessage(R.string.onboard_wz_import_file_failed)
                    } else if (text.isBlank()) {
                        activity.statusMessage.value = activity.failureMessage(R.string.onboard_wz_import_no_config)
                    } else {
                        activity.importFileText(text)
                    }
                }
            }
            3 -> {
                // Link result: blank links are ignored.
                val link = result as String?
                if (!link.isNullOrBlank()) activity.handleDeepLink(link)
            }
            else -> {
                // Runtime camera-permission result: launch the scanner only once granted.
                val granted = result as Boolean
                if (granted) activity.startQrScan()
            }
        }
    }
    override fun onFailure(e: Exception) {
        // Fall back to the camera scanner, asking for the camera permission first if needed.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            // Already granted — launch scanner directly
            activity.startQrScan()
        } else {
            // Request permission
            activity.cameraPermissionLauncher.launch(Manifest.permission.CAMERA)
        }
    }
}
