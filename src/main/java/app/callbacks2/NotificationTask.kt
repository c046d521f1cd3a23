/*
 * Posts one event notification when run, unless the host is closed and the task is not forced. It
 * registers the event channel, builds a tap action that opens the given intent or the main screen,
 * and shows an auto-cancelling notification with expandable text, logging failures instead of
 * throwing them.
 */
package app.callbacks2

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.util.Log
import androidx.core.app.NotificationCompat
import com.calreza.chute.MainActivity
import com.calreza.chute.R

internal class NotificationTask(
    private val host: VpnNotificationManager,
    private val intent: Intent?,
    private val title: String,
    private val text: String,
    private val notificationId: Int,
    private val force: Boolean = false,
) : Runnable {
    override fun run() {
        if (host.closed && !force) return
        try {
            val channel = NotificationChannel(
                "chute_events",
                host.service.getString(R.string.notif_channel_events_name),
                NotificationManager.IMPORTANCE_DEFAULT,
            ).apply {
                description = host.service.getString(R.string.notif_channel_events_description)
            }
            // Registering an existing channel id again creates no duplicate, so doing it on each
            // run does no harm.
            host.notifyManager.createNotificationChannel(channel)
            // All events share request code 3, so FLAG_UPDATE_CURRENT makes a newer intent's
            // extras replace those of earlier pending notifications.
            val pi = PendingIntent.getActivity(
                host.service, 3,
                intent ?: Intent(host.service, MainActivity::class.java),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            val notification = NotificationCompat.Builder(host.service, "chute_events").apply {
                setSmallIcon(R.drawable.ic_notification)
                setContentTitle(title)
                setContentText(text)
                setStyle(NotificationCompat.BigTextStyle().bigText(text))
                setContentIntent(pi)
                setAutoCancel(true)
            }.build()
            // Posting again with the same id replaces the earlier notification; id 5 is shown as
            // 1105.
            host.notifyManager.notify(notificationId + 1100, notification)
        } catch (e: RuntimeException) {
            Log.w("ChuteNotification", "Notification event failed", e)
        }
    }
}
