package app.callbacks2

import com.CalreZa.KLNEKit.Manager.KLSystemNetworkManager
import com.CalreZa.KLNEKit.Utils.Notification.KLNotificationDelegate
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Listens for SSID-suspend state changes and reports the current suspend
 * state to [listener].
 */
object SsidSuspendWatcher : KLNotificationDelegate {
    private const val NOTIFICATION = "KLSSIDSuspendStateChangedNotification"

    @Volatile
    var listener: ((SsidSuspendVerdict) -> Unit)? = null

    val registered = AtomicBoolean(false)

    /**
     * Current suspend state projected from [KLSystemNetworkManager]; any failure
     * counts as not suspended.
     */
    fun getSuspendState(): SsidSuspendVerdict = runCatching {
        // A failure anywhere in this block yields "not suspended" through getOrElse.
        if (!KLSystemNetworkManager.suspendActive()) {
            SsidSuspendVerdict(active = false, selector = null)
        } else {
            val entry = KLSystemNetworkManager.activeSuspendEntry()
            // The selector falls back to the entry's SSID and is null when there is no active
            // entry.
            SsidSuspendVerdict(active = true, selector = entry?.selector ?: entry?.SSID)
        }
    }.getOrElse { SsidSuspendVerdict(active = false, selector = null) }

    override fun receiveNotification(key: String, info: Map<String, Any?>) {
        // Only the suspend-state notification refreshes the listener.
        if (key == NOTIFICATION) listener?.invoke(getSuspendState())
    }
}
