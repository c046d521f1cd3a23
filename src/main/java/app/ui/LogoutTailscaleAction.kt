package app.ui

import com.calreza.chute.ConfigurationStructuredEditorActivity
import app.converter.StructuredConfigurationDraft
import app.ui5.logoutTailscale
import com.CalreZa.KLNEKit.AdapterSocket.Tailscale.KLTailscaleNodeSummary
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Starts a Tailscale logout and removal unless an operation is already running.
 * @param scope coroutine scope for async work.
 * @param loading loading flag state.
 * @param profileState mutable state holding the structured configuration draft.
 * @param errorState mutable state holding error text.
 * @param activity reference to owning activity.
 * @param statusState mutable state updated by the logout.
 * @param nodeState mutable state updated by the logout.
 * @param keyState mutable state updated by the logout.
 * @param confirmState mutable state updated by the logout.
 */
internal class LogoutTailscaleAction(
    private val scope: CoroutineScope,
    private val loading: androidx.compose.runtime.MutableState<Boolean>,
    private val profileState: androidx.compose.runtime.MutableState<StructuredConfigurationDraft>,
    private val errorState: androidx.compose.runtime.MutableState<String>,
    private val activity: ConfigurationStructuredEditorActivity,
    private val statusState: androidx.compose.runtime.MutableState<Boolean>,
    private val nodeState: androidx.compose.runtime.MutableState<List<KLTailscaleNodeSummary>>,
    private val keyState: androidx.compose.runtime.MutableState<String>,
    private val confirmState: androidx.compose.runtime.MutableState<String>
) : () -> Unit {
    override fun invoke() {
        // The guard rejects a logout while any operation is running.
        if (loading.value) return
        // A missing Tailscale section is treated as empty, giving the default control server and
        // an empty key.
        val tailscale = profileState.value.tailscaleSection ?: emptyMap()
        val rawControl = tailscale["control-server"] ?: ""
        // A blank control server falls back to the default Tailscale control plane.
        val server = if (rawControl.isBlank()) "https://controlplane.tailscale.com" else rawControl
        val key = tailscale["auth-key"] ?: ""
        // Set before launching so repeat taps are rejected; server and key are captured now, while
        // profileState itself is passed so the logout can update the draft.
        loading.value = true
        // Clears the previous error so only this run's outcome shows.
        errorState.value = ""
        scope.launch { logoutTailscale(server, key, activity, statusState, profileState, nodeState, keyState, confirmState, errorState, loading) }
    }
}
