package app.chute.core

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull

object NetworkStatusMonitor {

    @JvmField
    var retries: Int = 0

    @JvmField
    var checking: Boolean = false

    @JvmField
    val Instance: NetworkStatusMonitor = this

    // Starts as not idle, app active and nothing pending.
    @JvmField
    val idleFlow = MutableStateFlow(false)

    @JvmField
    val activeFlow = MutableStateFlow(true)

    @JvmField
    val pendingFlow = MutableStateFlow(false)

    @JvmField
    val pendingView: StateFlow<Boolean> = pendingFlow.asStateFlow()

    @JvmField
    val activeView: StateFlow<Boolean> = activeFlow.asStateFlow()

    /**
     * Waits one poll interval chosen from the flags. The waits of an inactive app and of an active
     * app in the background end early once the app becomes active or comes to the foreground.
     */
    @JvmStatic
    suspend fun awaitPollDelay(forceFastMode: Boolean, followUpCheck: Boolean) {
        val appIsActive = activeFlow.value
        val deviceIdle = idleFlow.value
        // A follow-up check always takes 1 s. An inactive app takes 15 s. An active, non-idle app
        // takes 2 s in fast mode and 5 s otherwise. Active and idle takes 1 s.
        val delayDuration = when {
            followUpCheck -> 1000L
            !appIsActive -> 15000L
            !deviceIdle -> if (forceFastMode) 2000L else 5000L
            else -> 1000L
        }
        if (!appIsActive) {
            // The wait is capped at delayDuration, and the null timeout result is not inspected.
            withTimeoutOrNull(delayDuration) { activeFlow.first { it } }
        } else if (idleFlow.value) {
            delay(delayDuration)
        } else {
            withTimeoutOrNull(delayDuration) { idleFlow.first { it } }
        }
    }

    @JvmStatic
    fun updatePendingFlag() {
        // Pending is true only when the device is idle and the app is active at once.
        pendingFlow.value = idleFlow.value && activeFlow.value
    }
}
