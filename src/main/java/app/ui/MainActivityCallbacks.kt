/*
 * Receives results for the main screen, with the branch chosen by `kind`. Kind 0 handles biometric
 * outcomes and replays a deferred request. Kind 1 starts an IO coroutine to handle a remote
 * configuration document. Kind 2 saves and applies a chosen policy. Kinds 3 and above all forward
 * a nullable Boolean to `handleToggleResult`.
 */
package app.ui

import androidx.lifecycle.lifecycleScope
import app.biometric.AuthResult
import app.biometric.BiometricError
import app.biometric.Cancelled
import app.biometric.Success
import spinner.ErrorInfo
import spinner.MessageType
import remote.config.RemoteConfigurationDocument
import com.calreza.chute.MainActivity
import com.calreza.chute.R
import app.chute.core.ChuteCoreManager
import app.chute.core.PolicyOption
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class MainActivityCallbacks(private val activity: MainActivity, private val kind: Int) : (Any?) -> Unit {
    override fun invoke(obj: Any?) {
        val host = activity
        when (kind) {
            0 -> {
                // On `Success`, the authentication requirement is cleared. On `Cancelled`, the
                // activity finishes. A `BiometricError` changes nothing, so authentication is
                // still required.
                val result = obj as AuthResult
                when (result) {
                    is Success -> {
                        host.authenticationRequired.value = false
                        val pending = host.pendingRequest
                        if (pending != null) {
                            // The field is cleared before the replay, so the stored request is
                            // used only once by this path.
                            host.pendingRequest = null
                            host.processRequest(pending, true)
                        }
                    }
                    is Cancelled -> host.finish()
                    is BiometricError -> {
                    }
                }
            }
            1 -> {
                val document = obj as RemoteConfigurationDocument
                val repository = host.managedRepository.value
                // Without a managed repository, the document is ignored and `isBusy` is left
                // unchanged.
                if (repository != null) {
                    host.isBusy.value = true
                    val gate = host.licenseFeatureGate
                    val string = host.getString(R.string.main_feature_additional_configurations)
                    val featureText = gate.featureMessage(host, string)
                    // `isBusy` and the feature message are set on the calling thread before the
                    // work moves to `Dispatchers.IO`.
                    host.lifecycleScope.launch(Dispatchers.IO, block = ActionCoroutine(repository, document, host, featureText, null, 3))
                }
            }
            2 -> {
                val option = obj as PolicyOption
                val policyName = option.name
                // If the policy is unavailable, the selection, the preferences and the picker stay
                // unchanged, and only a FAIL message is shown.
                if (ChuteCoreManager.isPolicyAvailable(policyName, policyName)) {
                    val settings = host.settingsRepository
                    // Both preference keys store the same `policyName`. `apply()` writes them
                    // asynchronously.
                    settings.preferences.edit().putString("selected_global_policy_name", policyName).apply()
                    val settings2 = host.settingsRepository
                    settings2.preferences.edit().putString("selected_global_policy_shown_name", policyName).apply()
                    host.selectedPolicyName.value = policyName
                    host.applySelectedPolicy()
                    host.policyPickerVisible.value = false
                } else {
                    host.statusMessage.value = ErrorInfo(MessageType.FAIL, host.getString(R.string.main_policy_not_available, policyName), 2.5f)
                }
            }
            // A null result is passed on unchanged as `null`.
            3 -> host.handleToggleResult(obj as Boolean?)
            else -> host.handleToggleResult(obj as Boolean?)
        }
    }
}
