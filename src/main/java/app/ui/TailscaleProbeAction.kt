/*
 * Starts a Tailscale control-server probe with the given auth key and control URL, using the
 * probing flag to block a new start while it is true. A TailscaleProbeCallback receives the
 * activity and every state holder, so this class itself only handles a failure thrown by the start
 * call.
 */
package app.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.CalreZa.KLNEKit.AdapterSocket.Tailscale.KLTailscaleEngine
import com.calreza.chute.ConfigurationStructuredEditorActivity

class TailscaleProbeAction(
    val activity: ConfigurationStructuredEditorActivity,
    val entries: SnapshotStateList<Any?>,
    val probing: MutableState<Boolean>,
    val errorMessage: MutableState<String?>,
    val serverState: MutableState<String?>,
    val statusState: MutableState<String?>,
    val settingsState: MutableState<String?>,
    val keyState: MutableState<String?>,
    val tagState: MutableState<String?>,
    val routeState: MutableState<String?>,
    val autoProbe: Boolean,
) : Function2<String, String, Unit> {

    override fun invoke(
        authKey: String,
        controlUrl: String
    ) {

        val mutableState10 = probing
        // A call made while probing is true starts nothing; otherwise the flag is set and the old
        // error is cleared before the probe begins.
        if (!mutableState10.value) {
            mutableState10.value = true
            errorMessage.value = null
            val result11 = runCatching {
                KLTailscaleEngine.probeControlServer(
                    controlUrl,
                    authKey,
                    30000L,
                    TailscaleProbeCallback(
                        activity, probing, serverState, statusState, autoProbe, activity, entries,
                        settingsState, keyState, tagState, routeState, errorMessage
                    )
                )
            }
            // Only an exception thrown by probeControlServer lands here. probing is cleared so a
            // later invoke can start again, and the error's message, or its toString when the
            // message is null, goes to errorMessage.
            result11.exceptionOrNull()?.let { error ->
                probing.value = false
                errorMessage.value = error.message ?: error.toString()
            }
        }
    }
}
