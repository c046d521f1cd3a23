package app.ui5

import androidx.compose.runtime.MutableState
import app.converter.StructuredConfigurationDraft
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class TailscaleRefreshAction(
    private val scope: CoroutineScope,
    private val loading: MutableState<Boolean>,
    private val diagnostics: MutableState<StructuredConfigurationDraft>,
    private val error: MutableState<Any?>,
    private val refreshState: MutableState<Any?>,
) : () -> Unit {
    override operator fun invoke() {
        // Ignores repeat taps while a fetch is in flight.
        if (loading.value) return
        val ts = diagnostics.value.tailscaleSection.orEmpty()
        // A missing or blank control-server falls back to the public Tailscale control plane.
        val server = ts["control-server"].orEmpty().ifBlank { "https://controlplane.tailscale.com" }
        val apiKey = ts["auth-key"].orEmpty()
        // Set before launching, so a second call in the same frame returns early.
        loading.value = true
        error.value = null
        scope.launch { fetchTailscaleDiagnostics(server, apiKey, refreshState, error, loading) }
    }
}
