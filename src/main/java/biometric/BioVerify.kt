package biometric

import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

/**
 * Shows the system's biometric or device-credential prompt with [title] and [notice]; [callback] gets
 * whether it passed. A device that can verify neither way passes at once.
 */
fun FragmentActivity.runWithBioVerify(title: String, notice: String, callback: (Boolean) -> Unit) {
    val authenticators = BiometricManager.Authenticators.BIOMETRIC_STRONG or
        BiometricManager.Authenticators.BIOMETRIC_WEAK or BiometricManager.Authenticators.DEVICE_CREDENTIAL
    if (BiometricManager.from(this).canAuthenticate(authenticators) != BiometricManager.BIOMETRIC_SUCCESS) {
        callback(true)
        return
    }
    val prompt = BiometricPrompt(this, ContextCompat.getMainExecutor(this), object : BiometricPrompt.AuthenticationCallback() {
        override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) = callback(true)
        override fun onAuthenticationError(errorCode: Int, errString: CharSequence) = callback(false)
    })
    prompt.authenticate(
        BiometricPrompt.PromptInfo.Builder()
            .setTitle(title)
            .setDescription(notice)
            .setAllowedAuthenticators(authenticators)
            .build(),
    )
}
