package app.callbacks2

import android.content.Context
import android.os.SystemClock
import androidx.compose.runtime.MutableLongState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.update

/**
 * kind 0 counts a stable session; other kinds repeat a check each second until time is reached.
 */
class ProxyBackgroundTask(
    private val kind: Int,
    private val time: Long,
    private val payload: Any?,
    private val target: Any?,
) {
    suspend fun run() {
        when (kind) {
            0 -> {
                recordStableSession(target as Context, payload as Long?)
            }
            else -> {
                val watchdog = target as MutableLongState
                // Refreshes the current time every second until the deadline is reached.
                while (true) {
                    val epoch = System.currentTimeMillis()
                    watchdog.longValue = epoch
                    if (watchdog.longValue >= time) {
                        @Suppress("UNCHECKED_CAST")
                        val thunk = payload as () -> Unit
                        thunk.invoke()
                        return
                    }
                    delay(1000L)
                }
            }
        }
    }

    // Counts a run as a stable session once it has lasted a minute; each session start is counted once.
    private suspend fun recordStableSession(context: Context, startedAt: Long?) {
        if (startedAt == null) return
        // -1 means the run starts now, so the full minute is waited.
        val sessionStartedAt = if (startedAt == -1L) SystemClock.elapsedRealtime() else startedAt
        // If the run started 20 s ago, this is 60000 - 20000 = 40000 ms. At zero or below a minute
        // has passed and there is no wait.
        val code = sessionStartedAt + 60_000L - SystemClock.elapsedRealtime()
        if (code > 0L) delay(code)
        // Turns the elapsed-realtime start into wall-clock time, cut to whole seconds so later
        // calls for the same start give the same key, e.g. 1234567 becomes 1234000.
        val sessionWallClock =
            ((System.currentTimeMillis() - (SystemClock.elapsedRealtime() - sessionStartedAt)) / 1_000L) * 1_000L
        val file = context.applicationContext.getSharedPreferences("Chute_Stable_Sessions", 0)
        val updated: Boolean
        synchronized(StableSessionStats) {
            // A start that was already counted is not counted again.
            if (file.getLong("counted_session_start", 0L) == sessionWallClock) {
                updated = false
            } else {
                val editor = file.edit().putLong("counted_session_start", sessionWallClock)
                val count = file.getInt("stable_session_count", 0) + 1
                editor.putInt(
                    "stable_session_count",
                    if (count > 10_000) 10_000 else count,
                )
                // The first-session time is written only once.
                if (file.getLong("first_stable_session_at", 0L) <= 0L) {
                    editor.putLong("first_stable_session_at", sessionWallClock)
                }
                editor.apply()
                updated = true
            }
        }
        // The in-memory counter is raised outside the lock, and only when a new session was saved.
        if (updated) StableSessionStats.counter.update { it + 1 }
    }
}

/** Stable sessions counted by this process (at most once per run start). */
object StableSessionStats {
    val counter = MutableStateFlow(0)
}
