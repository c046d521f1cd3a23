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

import androidx.core.graphics.drawable.IconCompat

import app.chute.tasks.TaskRunner
import app.work.TaskRunnable
import com.CalreZa.KLNEKit.AdapterSocket.Tailscale.TailscaleDispatchRunnable
import com.CalreZa.KLNEKit.Utils.ValueSupplier
import com.calreza.chute.MainActivity
import com.calreza.chute.R
import com.calreza.chute.vpn.ChuteLocalProxyService
import com.calreza.chute.vpn.ChuteVpnService
import ci.Thunk
import nh.AdmissionSnapshot
import q3.i
import q3.j
import u3.c_2
import u3.e_2

class VpnNotificationManager(
    val service: Service,
    vpnMode: Int,
) {
    var paused = false
    val holder = StateHolder().apply {
        clock = ValueSupplier(14)
        wallClock = ValueSupplier(17)
    }
    val notifyManager = service.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    val handler = Handler(Looper.getMainLooper())
    /**
     * Bit 2 of vpnMode selects ChuteVpnService; otherwise ChuteLocalProxyService is used. The stop
     * and cycle actions target this class.
     */
    val serviceClass = if (vpnMode and 2 != 0) ChuteVpnService::class.java else ChuteLocalProxyService::class.java
    var channelCreated = false
    var foreground = false
    /**
     * Volatile because the post methods read it without a lock and may run off the main thread.
     */
    @Volatile
    var closed = false
    var lastStatus: AdmissionSnapshot? = null

    fun startForeground(service: Service, title: String, text: String, foregroundType: Int) {
        // Throws IllegalStateException unless called on the main thread, where every posted task
        // also runs.
        check(Looper.myLooper() == Looper.getMainLooper())
        if (closed) {
            error("Notification manager is closed")
        }
        createChannel()
        val notification = buildNotification(VpnStatus.STARTING, title, text)
        // From API 34 the foreground service type must be passed explicitly.
        if (Build.VERSION.SDK_INT >= 34) {
            service.startForeground(NOTIFICATION_ID, notification, foregroundType)
        } else {
            service.startForeground(NOTIFICATION_ID, notification)
        }
        foreground = true
        // Runs after startForeground so lastStatus and holder record STARTING only once the
        // service is in the foreground.
        updateState(VpnStatus.STARTING, title, text)
    }

    fun postStatus(status: VpnStatus, title: String, text: String) {
        if (closed) return
        handler.post(TaskRunnable(this, status, title, text, 5))
    }

    fun postStopped(first: Thunk, second: Thunk) {
        if (closed) return
        handler.post(TaskRunner(this, first, second))
    }

    fun postAction(kind: Int) {
        // Unlike the other post methods, this still posts after closed is set.
        handler.post(TailscaleDispatchRunnable(kind, this, 2))
    }

    fun postNotification(notificationId: Int, title: String, text: String) {
        if (closed) return
        handler.post(NotificationTask(this, null, title, text, notificationId))
    }

    fun buildNotification(status: VpnStatus, title: String, text: String): Notification {
        val context = service
        val contentIntent = PendingIntent.getActivity(
            context, 1, Intent(context, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val serviceClass = serviceClass
        // Request codes 1, 2 and 4 keep the three PendingIntents distinct, and FLAG_UPDATE_CURRENT
        // refreshes an existing one in place.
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
        // The first line becomes the collapsed text and the rest the expanded text. For example,
        // "A\nB\nC" gives "A" and "B · C". Single-line text leaves the expanded text null.
        val summary = text.lines()
        val builder = j(context, CHANNEL_ID)
        builder.r.icon = R.drawable.ic_notification
        val icon = Icon.createWithResource(context, R.mipmap.ic_launcher)
        // Wrap the launcher icon in an IconCompat according to its stored icon type
        builder.h = if (icon == null) {
            null
        } else {
            when (e_2.c(icon)) {
                2 -> {
                    val resPackage = e_2.b(icon)
                    IconCompat.a(e_2.a(icon), resPackage)
                }
                4 -> IconCompat(4).also { it.b = c_2.a(icon).toString() }
                6 -> IconCompat(6).also { it.b = c_2.a(icon).toString() }
                else -> IconCompat(-1).also { it.b = icon }
            }
        }
        builder.e = j.b(title)
        builder.f = j.b(summary.firstOrNull().orEmpty())
        val expandedText = summary.drop(1).takeIf { it.isNotEmpty() }?.joinToString(" · ")
        builder.l = j.b(expandedText)
        builder.g = contentIntent
        // The flag is set only while STARTING or RUNNING and cleared for any other status.
        builder.c(2, status == VpnStatus.RUNNING || status == VpnStatus.STARTING)
        builder.c(8, true)
        builder.b.add(i(0, context.getString(R.string.notif_action_stop), stopIntent))
        // Cycle mode is offered only while RUNNING, and stop is always offered.
        if (status == VpnStatus.RUNNING) {
            builder.b.add(i(0, context.getString(R.string.notif_action_cycle_mode), cycleIntent))
        }
        return builder.a()
    }

    fun createChannel() {
        // Creates the channel at most once per manager.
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
        // lastStatus is written outside the lock, and only the holder fields are guarded by it.
        lastStatus = AdmissionSnapshot(status, title, text)
        synchronized(holder) {
            holder.status = status
            holder.timestamp = (holder.clock() as Number).toLong()
        }
    }

    companion object {
        private const val CHANNEL_ID = "chute_vpn"
        private const val NOTIFICATION_ID = 1001
        private const val ACTION_COMMAND_STOP = "com.calreza.chute.STOP_VPN"
        private const val ACTION_COMMAND_CYCLE = "com.calreza.chute.CYCLE_MODE"
    }
}
