package app.license

import com.CalreZa.KLNEKit.Utils.Notification.KLNotificationDelegate
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import app.ui3.InputTextMappers
import java.util.concurrent.atomic.AtomicBoolean

object LicenseNotificationHandler : KLNotificationDelegate {
    val receivedFlag = AtomicBoolean(false)
    val inactiveItemsState = MutableStateFlow(InactiveItems())
    val inactiveItems: StateFlow<InactiveItems> = inactiveItemsState.asStateFlow()

    override fun receiveNotification(key: String, info: Map<*, *>) {
        // Every other notification key is ignored.
        if (key != "KLLicenseInactiveItemsDidChangeNotification") {
            return
        }
        val items = InputTextMappers.parseScriptInfo(info)
        // The parsed items replace the previous value whole. A StateFlow does not notify
        // collectors when the new value equals the current one.
        inactiveItemsState.value = items
    }
}
