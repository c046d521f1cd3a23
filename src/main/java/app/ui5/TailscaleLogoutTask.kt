package app.ui5

import androidx.compose.runtime.MutableState
import app.converter.StructuredConfigurationDraft
import com.CalreZa.KLNEKit.Manager.KLRunManager
import com.calreza.chute.ConfigurationStructuredEditorActivity
import com.calreza.chute.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Logs out of Tailscale in the background, then clears the editor's Tailscale state on success. */
private suspend fun logoutTailscale(
    preAuthKey: String,
    controlUrl: String,
    activity: ConfigurationStructuredEditorActivity,
    isLoggingOut: MutableState<Boolean>,
    loadedConfig: MutableState<StructuredConfigurationDraft>,
    preselectedConfigs: MutableState<List<String>>,
    error: MutableState<String?>,
    toastMessage: MutableState<String?>,
    restartKlnErrorMessage: MutableState<String?>,
    tailscaleFeatureEnabled: MutableState<Boolean>,
) {
    // The logout runs on the IO dispatcher. Its outcome comes back as a Result, so a failure is
    // handled below and never thrown to the caller.
    val result =
        withContext(Dispatchers.IO) {
            tailscaleLogoutWork(preAuthKey, controlUrl)
        }
    result.onSuccess {
        KLRunManager.setTailscaleEnabled(false)
        isLoggingOut.value = false
        // Only the Tailscale state is dropped from the draft. The rest of the loaded configuration
        // is kept.
        loadedConfig.value = loadedConfig.value.copy(tailscaleState = null)
        preselectedConfigs.value = emptyList()
        error.value = null
        toastMessage.value = activity.getString(R.string.ef_tailscale_logout_complete)
    }
    result.onFailure { throwable ->
        restartKlnErrorMessage.value = throwable.message ?: throwable.toString()
    }
    // This runs after both success and failure, so the feature is always switched off once the
    // logout attempt ends.
    tailscaleFeatureEnabled.value = false
}
