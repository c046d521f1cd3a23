package notifications

import android.app.Service
import app.callbacks2.VpnNotificationManager
import config.SettingsStore

/**
 * What a running service hands the report-event handler (ChuteBackgroundTask kind 0): the service
 * for its strings, the settings holding the notify_* switches, its run log, its notification manager
 * and whether the network is unreachable right now.
 */
class EventNotifier(
    val service: Service,
    val settings: SettingsStore,
    val manager: VpnNotificationManager,
    val logger: (String) -> Unit,
    private val unreachable: () -> Boolean,
) {
    fun isNetworkUnreachable(): Boolean = unreachable()

    /** The engine's failure reason as the notification shows it: its name as the engine gives it. */
    fun parseFailureReason(reason: String): String = reason

    companion object {
        /** The event's value under [key] as text; a missing value is empty. */
        fun field(key: String, info: Map<String, Any?>): String = info[key]?.toString().orEmpty()
    }
}
