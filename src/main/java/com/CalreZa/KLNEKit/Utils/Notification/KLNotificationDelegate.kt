package com.CalreZa.KLNEKit.Utils.Notification

/**
 * Receives what KLNotificationCenter posts under the keys it registered for.
 */
interface KLNotificationDelegate {
    fun receiveNotification(key: String, info: Map<String, Any?>)
}
