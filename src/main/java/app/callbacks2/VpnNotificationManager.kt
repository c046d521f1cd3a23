/*
 * Keeps the ongoing notification for a running VPN or local proxy service, and posts further
 * notifications for it. startForeground must run first on the main thread: it creates the channel,
 * promotes the service and records the STARTING state. Later updates can come from any thread
 * through postStatus, which moves onto a main-looper handler before it replaces the notification
 * under the same id and updates lastStatus. Once closed is set, postStatus and postNotification
 * stop posting, but postTerminalStop still posts.
 */
package app.callbacks2

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Icon
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock

import androidx.core.app.NotificationCompat

import com.calreza.chute.MainActivity
import com.calreza.chute.R
import com.calreza.chute.vpn.ChuteLocalProxyService
import com.calreza.chute.vpn.ChuteVpnService

class VpnNotificationManager(
    val service: Service,
    vpnMode: Int,
) {
    var paused = false
    /** The status last shown and when (elapsed realtime, ms). */
    @Volatile
    var lastStatusAt = 0L
    val notifyManager = service.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    val handler = Handler(Looper.getMainLooper())
    /**
     * Bit 2 of vpnMode picks the service that the stop and cycle buttons target. A vpnMode of 3
     * gives 3 and 2 = 2, so ChuteVpnService; a vpnMode of 1 gives 0, so ChuteLocalProxyService.
     */
    val serviceClass = if (vpnMode and 2 != 0) ChuteVpnService::class.java else ChuteLocalProxyService::class.java
    var channelCreated = false
    var foreground = false
    /**
     * Volatile because postStatus and postNotification read it on the caller's thread before
     * posting.
     */
    @Volatile
    var closed = false
    var lastStatus: Triple<VpnStatus, String, String>? = null

    fun startForeground(service: Service, title: String, text: String, foregroundType: Int) {
        // Throws IllegalStateException when called off the main thread, the same thread the
        // handler's posted updates run on.
        check(Looper.myLooper() == Looper.getMainLooper())
        if (closed) {
            error("Notification manager is closed")
        }
        // The channel is created before the notification that names it is built and shown.
        createChannel()
        val notification = buildNotification(VpnStatus.STARTING, title, text)
        // From API 34 the foreground type is passed to the platform. Older releases use the
        // two-argument form, and foregroundType is ignored there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            service.startForeground(NOTIFICATION_ID, notification, foregroundType)
        } else {
            service.startForeground(NOTIFICATION_ID, notification)
        }
        foreground = true
        updateState(VpnStatus.STARTING, title, text)
    }

    fun postStatus(status: VpnStatus, title: String, text: String) {
        if (closed) return
        handler.post {
            // Checked again on the main thread, so a status posted just before closing is dropped.
            if (closed) return@post
            notifyManager.notify(NOTIFICATION_ID, buildNotification(status, title, text))
            updateState(status, title, text)
        }
    }

    /**
     * Shows why a run ended in the events channel. Unlike the other post methods, this still posts
     * after closed is set, since a run closes the manager before it reports its end.
     */
    fun postTerminalStop(title: String, text: String) {
        handler.post(NotificationTask(this, null, title, text, 0, force = true))
    }

    fun postAction(kind: Int) {
        handler.post {
            // The id cancelled is kind plus 1100, as postNotification offsets it.
            runCatching { notifyManager.cancel(kind + 1100) }
        }
    }

    fun postNotification(notificationId: Int, title: String, text: String) {
        if (closed) return
        handler.post(NotificationTask(this, null, title, text, notificationId))
    }

    fun buildNotification(status: VpnStatus, title: String, text: String): Notification {
        val context = service
        // The request codes 1, 2 and 4 keep the three PendingIntents apart. FLAG_UPDATE_CURRENT
        // refreshes an existing intent rather than adding another.
        val contentIntent = PendingIntent.getActivity(
            context, 1, Intent(context, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val serviceClass = serviceClass
        val stopIntent = PendingIntent.getService(
            context,
            2,
            Intent(context, serviceClass).setAction(ACTION_COMMAND_STOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val cycleIntent = PendingIntent.getService(
            context,
            4,
            Intent(context, serviceClass).setAction(ACTION_COMMAND_CYCLE),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        // The first line of text becomes the collapsed text, and the remaining lines are joined
        // for the expanded view. For example, "Connected\n12 MB\n3 peers" shows "Connected" and
        // expands to "12 MB · 3 peers". A single line, or an empty text (one empty line), sets no
        // BigTextStyle.
        val summary = text.lines()
        val builder = NotificationCompat.Builder(context, CHANNEL_ID)
        builder.setSmallIcon(R.drawable.ic_notification)
        builder.setLargeIcon(Icon.createWithResource(context, R.mipmap.ic_launcher))
        builder.setContentTitle(title)
        builder.setContentText(summary.firstOrNull().orEmpty())
        val expandedText = summary.drop(1).takeIf { it.isNotEmpty() }?.joinToString(" · ")
        if (expandedText != null) builder.setStyle(NotificationCompat.BigTextStyle().bigText(expandedText))
        builder.setContentIntent(contentIntent)
        // Starting and running notifications cannot be swiped away; other statuses can be
        // dismissed.
        builder.setOngoing(status == VpnStatus.RUNNING || status == VpnStatus.STARTING)
        builder.setOnlyAlertOnce(true)
        builder.addAction(0, context.getString(R.string.notif_action_stop), stopIntent)
        // The stop button appears in every status, but cycle-mode appears only while RUNNING.
        if (status == VpnStatus.RUNNING) {
            builder.addAction(0, context.getString(R.string.notif_action_cycle_mode), cycleIntent)
        }
        return builder.build()
    }

    fun createChannel() {
        // The flag is per instance, so each manager registers the channel once.
        if (channelCreated) return
        val context = service
        val channel = NotificationChannel(
            CHANNEL_ID,
            context.getString(R.string.notif_channel_vpn_name),
            NotificationManager.IMPORTANCE_LOW,
        )
        channel.description = context.getString(R.string.notif_channel_vpn_description)
        notifyManager.createNotificationChannel(channel)
        channelCreated = true
    }

    fun updateState(status: VpnStatus, title: String, text: String) {
                lastStatus = Triple(status, title, text)
        // elapsedRealtime counts from boot and ignores wall-clock changes, so gaps between stamps
        // stay meaningful.
        lastStatusAt = SystemClock.elapsedRealtime()
    }

    companion object {
        private const val CHANNEL_ID = "chute_vpn"
        /**
         * Shared by startForeground and postStatus, so each status replaces the foreground
         * notification instead of adding one.
         */
        private const val NOTIFICATION_ID = 1001
        private const val ACTION_COMMAND_STOP = "com.calreza.chute.STOP_VPN"
        private const val ACTION_COMMAND_CYCLE = "com.calreza.chute.CYCLE_MODE"
    }
}
