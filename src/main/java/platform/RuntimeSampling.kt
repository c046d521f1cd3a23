package platform

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.chute.core.NetworkStatusMonitor
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Follows whether the screen is on: the runtime polls (traffic, state) at a slower cadence while
 * it is off. [interactive] is the monitor's active flag.
 */
object RuntimeSampling {
    @Volatile
    var receiverRegistered = false

    val interactive: MutableStateFlow<Boolean>
        get() = NetworkStatusMonitor.activeFlow

    val screenReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                Intent.ACTION_SCREEN_ON -> interactive.value = true
                Intent.ACTION_SCREEN_OFF -> interactive.value = false
                else -> return
            }
            applySampling()
        }
    }

    /** Recomputes the monitor's pending flag from the screen and foreground states. */
    fun applySampling() {
        synchronized(NetworkStatusMonitor.Instance) {
            NetworkStatusMonitor.updatePendingFlag()
        }
    }
}
