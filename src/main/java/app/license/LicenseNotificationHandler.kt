/*
 * Listens for engine notifications and keeps only the inactive-items change. It parses that
 * change's info into InactiveItems and publishes it through a read-only StateFlow, then calls the
 * optional refresh handler.
 */
package app.license

import com.CalreZa.KLNEKit.Utils.Notification.KLNotificationDelegate
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import app.ui3.parseScriptInfo
import java.util.concurrent.atomic.AtomicBoolean

object LicenseNotificationHandler : KLNotificationDelegate {
    val receivedFlag = AtomicBoolean(false)
    val inactiveItemsState = MutableStateFlow(InactiveItems())
    val inactiveItems: StateFlow<InactiveItems> = inactiveItemsState.asStateFlow()

    /** Runs after the engine reports changed inactive items; set once per process at start. */
    @Volatile
    var refreshHandler: (() -> Unit)? = null

    override fun receiveNotification(key: String, info: Map<String, Any?>) {
        if (key != "KLLicenseInactiveItemsDidChangeNotification") {
            return
        }
        val items = parseScriptInfo(info)
        // The state is set before the handler runs, so the handler reads the new items; a
        // StateFlow ignores a value equal to its current one.
        inactiveItemsState.value = items
        refreshHandler?.invoke()
    }
}
