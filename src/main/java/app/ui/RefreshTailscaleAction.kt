package app.ui

import app.config.StructuredConfigDraft
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Starts a Tailscale diagnostics refresh unless one is already running.
 * @param scope coroutine scope for async work.
 * @param loading loading flag state.
 * @param profileState mutable state holding the structured configuration draft.
 * @param errorState mutable state holding refresh error text.
 * @param diagnosticsState mutable state holding refresh diagnostics.
 */
class RefreshTailscaleAction(
    private val scope: CoroutineScope,
    private val loading: androidx.compose.runtime.MutableState<Boolean>,
    private val profileState: androidx.compose.runtime.MutableState<StructuredConfigDraft>,
    private val errorState: androidx.compose.runtime.MutableState<String?>,
    private val diagnosticsState: androidx.compose.runtime.MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        // The guard rejects a second refresh while one is running.
        if (loading.value) return
        val tailscale = profileState.value.tailscaleSection ?: emptyMap()
        val rawControl = tailscale["control-server"] ?: ""
        // A blank control server falls back to the default Tailscale control plane.
        val server = if (rawControl.isBlank()) "https://controlplane.tailscale.com" else rawControl
        // A missing auth key is passed on as an empty string rather than null.
        val key = tailscale["auth-key"] ?: ""
        // Set before launching so a tap arriving before the coroutine starts already hits the
        // guard; server and key are read now, so later draft edits do not affect this run.
        loading.value = true
        // Clears the previous error so only this run's outcome shows.
        errorState.value = null
        scope.launch { refreshTailscaleDiagnostics(server, key, diagnosticsState, errorState, loading) }
    }
}
