/*
 * Starts a Tailscale diagnostics fetch using the configuration draft's Tailscale section, and
 * reports the result or the error message through Compose state. The action is itself a
 * no-argument function, so it can serve directly as a click handler.
 */
package app.ui5

import androidx.compose.runtime.MutableState
import app.converter.StructuredConfigurationDraft
import com.CalreZa.KLNEKit.AdapterSocket.Tailscale.KLTailscaleEngineDiagnostics
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal class TailscaleRefreshAction(
    private val scope: CoroutineScope,
    private val loading: MutableState<Boolean>,
    private val diagnostics: MutableState<StructuredConfigurationDraft>,
    private val error: MutableState<String>,
    private val refreshState: MutableState<KLTailscaleEngineDiagnostics?>,
) : () -> Unit {
    override operator fun invoke() {
        if (loading.value) return
        val ts = diagnostics.value.tailscaleSection.orEmpty()
        // Missing keys read as empty text, and a blank control server falls back to the public
        // control plane.
        val server = ts["control-server"].orEmpty().ifBlank { "https://controlplane.tailscale.com" }
        val apiKey = ts["auth-key"].orEmpty()
        loading.value = true
        // Loading is set before the launch, so a second tap during the fetch returns at the guard
        // above.
        error.value = ""
        scope.launch { fetchTailscaleDiagnostics(server, apiKey, refreshState, error, loading) }
    }
}

/**
 * Reads the diagnostics of the engine for [server] through a short-lived factory, torn down
 * afterwards, off the main thread; a failure's message goes to [error]. [loading] ends either way.
 */
internal suspend fun fetchTailscaleDiagnostics(
    server: String,
    authKey: String,
    refreshState: MutableState<KLTailscaleEngineDiagnostics?>,
    error: MutableState<String>,
    loading: MutableState<Boolean>,
) {
    // runCatching sits inside the IO block, so a throw from the engine comes back as a failed
    // Result. The state writes below run after withContext resumes in the caller's context.
    val result = withContext(Dispatchers.IO) {
        runCatching { withTailscaleEngine(server, authKey) { it.diagnosticsSnapshot() } }
    }
    result.onSuccess { refreshState.value = it }
    result.onFailure { error.value = it.message ?: it.toString() }
    loading.value = false
}
