/*
 * Posts script notifications on a dedicated channel. showNotification returns early when
 * notifications are disabled and creates the channel on each call. It then takes a rotating ID
 * from the shared idCounter and builds a notification whose tap opens the script's URL. If that
 * URL cannot be used, the tap opens MainActivity instead.
 */
package app.notify

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import com.calreza.chute.MainActivity
import com.calreza.chute.R
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import java.util.concurrent.atomic.AtomicInteger

object ScriptNotifications {
    private const val CHANNEL_ID = "chute_scripts"
    private const val NOTIFICATION_ID_BASE = 3000

    @JvmField
    @Volatile
    var delegate: ScriptNotificationDelegate? = null

    @JvmField
    val idCounter = AtomicInteger()

    @JvmStatic
    fun showNotification(context: Context, content: ScriptNotificationContent) {
        // Nothing is posted when the user has turned notifications off or the service is
        // unavailable.
        if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) return
        val manager = context.getSystemService(NotificationManager::class.java) ?: return

        val channel = NotificationChannel(
            /* id = */ CHANNEL_ID,
            /* name = */ context.getString(R.string.notif_channel_scripts_name),
            /* importance = */ NotificationManager.IMPORTANCE_DEFAULT
        ).apply { description = context.getString(R.string.notif_channel_scripts_description) }
        // Creating a channel whose ID already exists adds no duplicate and only refreshes its name
        // and description, so doing it on every post is harmless.
        manager.createNotificationChannel(channel)

        // Masking with 0x3FF keeps IDs in 3000..4023, even after the counter wraps negative. After
        // 1024 posts an ID repeats and replaces any notification still showing under it, e.g.
        // counter 1025 gives 3001.
        val notificationId = NOTIFICATION_ID_BASE +
                (idCounter.getAndIncrement() and 0x3FF)

        val builder = NotificationCompat.Builder(context, CHANNEL_ID).apply {
            setSmallIcon(R.drawable.ic_notification)
            // A URL intent that fails to build yields null, so the elvis falls back to an intent
            // that opens MainActivity.
            setContentIntent(
                content.openUrl?.let { url ->
                    runCatching {
                        // The notification ID serves as request code, so each posted URL gets its
                        // own PendingIntent rather than overwriting a previous one.
                        PendingIntent.getActivity(
                            context,
                            notificationId,
                            Intent(Intent.ACTION_VIEW, Uri.parse(url))
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                        )
                    }.onFailure {
                        Log.w(TAG, "Script notification URL cannot be opened; the tap opens Chute instead", it)
                    }.getOrNull()
                } ?: PendingIntent.getActivity(
                    context,
                    NOTIFICATION_ID_BASE,
                    Intent(context, MainActivity::class.java),
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                )
            )
            // Tapping the notification also removes it.
            setAutoCancel(true)
            content.title?.let { setContentTitle(it) }
            content.subtitle?.let { setSubText(it) }
            content.body?.let { text ->
                setContentText(text)
                setStyle(NotificationCompat.BigTextStyle().bigText(text))
            }
            // Only set when the script asked for auto-dismiss; otherwise the notification stays
            // until dismissed or tapped.
            content.timeoutAfterMillis?.let { setTimeoutAfter(it) }
        }
        // A failure while posting is logged rather than thrown to the caller.
        runCatching { manager.notify(notificationId, builder.build()) }
            .onFailure { Log.w(TAG, "Script notification could not be posted", it) }
    }

    private const val TAG = "ScriptNotifications"
}
