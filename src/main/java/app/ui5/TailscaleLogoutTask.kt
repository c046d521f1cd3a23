package app.ui5

import androidx.compose.runtime.MutableState
import app.converter.StructuredConfigurationDraft
import com.CalreZa.KLNEKit.AdapterSocket.Factory.KLTailscaleAdapterFactory
import com.CalreZa.KLNEKit.AdapterSocket.Tailscale.KLTailscaleEngine
import com.CalreZa.KLNEKit.AdapterSocket.Tailscale.KLTailscaleNodeSummary
import com.CalreZa.KLNEKit.Manager.KLRunManager
import com.calreza.chute.ConfigurationStructuredEditorActivity
import com.calreza.chute.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Logs out of Tailscale in the background, then clears the editor's Tailscale state on success. */
internal suspend fun logoutTailscale(
    controlServer: String,
    authKey: String,
    activity: ConfigurationStructuredEditorActivity,
    runtimeEnabled: MutableState<Boolean>,
    loadedConfig: MutableState<StructuredConfigurationDraft>,
    nodes: MutableState<List<KLTailscaleNodeSummary>>,
    error: MutableState<String>,
    toastMessage: MutableState<String>,
    errorMessage: MutableState<String>,
    loggingOut: MutableState<Boolean>,
) {
    // The logout runs on the IO dispatcher. Its outcome comes back as a Result, so a failure is
    // handled below and never thrown to the caller.
    val result =
        withContext(Dispatchers.IO) {
            tailscaleLogoutWork(controlServer, authKey)
        }
    result.onSuccess {
        KLRunManager.tailscaleEnabled = false
        runtimeEnabled.value = false
        // Only the Tailscale section is dropped from the draft. The rest of the loaded
        // configuration is kept.
        loadedConfig.value = loadedConfig.value.copy(tailscaleSection = null)
        nodes.value = emptyList()
        error.value = ""
        toastMessage.value = activity.getString(R.string.ef_tailscale_logout_complete)
    }
    result.onFailure { throwable ->
        errorMessage.value = throwable.message ?: throwable.toString()
    }
    // This runs after both success and failure, so the logout is over once the attempt ends.
    loggingOut.value = false
}

private fun tailscaleLogoutWork(controlServer: String, authKey: String): Result<Unit> =
    runCatching { withTailscaleEngine(controlServer, authKey) { it.logout() } }

// Runs [work] on the engine for the control server through a short-lived factory, torn down afterwards.
internal fun <T> withTailscaleEngine(controlServer: String, authKey: String, work: (KLTailscaleEngine) -> T): T {
    val factory = KLTailscaleAdapterFactory(controlServer, authKey, null)
    try {
        return work(factory.engine)
    } finally {
        factory.teardown()
    }
}
