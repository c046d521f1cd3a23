/*
 * Asks the system network manager whether an SSID-based suspend is in force and returns the answer
 * as a verdict. Each suspend-state-changed notification triggers a new evaluation, and the verdict
 * goes to cachedCallback when one is set.
 */
package app.vpn2

import com.CalreZa.KLNEKit.Manager.KLSystemNetworkManager
import com.CalreZa.KLNEKit.Utils.Notification.KLNotificationDelegate
import java.util.concurrent.atomic.AtomicBoolean

object SsidSuspendMonitor : KLNotificationDelegate {

    val registered = AtomicBoolean(false)
    @Volatile var cachedCallback: ((SsidSuspendVerdict) -> Unit)? = null

    fun evaluateSsidSuspend(): SsidSuspendVerdict {
        return try {
            val manager = KLSystemNetworkManager.INSTANCE
            if (!manager.suspendActive()) {
                SsidSuspendVerdict(active = false, selector = null)
            } else {
                val entry = manager.activeSuspendEntry()
                // The entry's SSID is used when it has no selector. If both are null, or there is
                // no entry, the verdict is active with a null selector.
                val selector = entry?.getSelector()
                        ?: entry?.getSSID()
                SsidSuspendVerdict(active = true, selector = selector)
            }
        } catch (throwable: Throwable) {
            // Any exception from the manager is treated as "not suspended".
            SsidSuspendVerdict(active = false, selector = null)
        }
    }

    override fun receiveNotification(key: String, info: Map<*, *>) {
        if (key == "KLSSIDSuspendStateChangedNotification") {
            val cb = cachedCallback
            if (cb != null) {
                val verdict = evaluateSsidSuspend()
                cb.invoke(verdict)
            }
        }
    }
}
