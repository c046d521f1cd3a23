/*
 * Application-wide activity callbacks with two jobs. Before each activity is created, except
 * ChuteShortcutActivity, the orientation is set from the device's smallest width. On every start
 * and stop, a count of started activities is kept in NetworkStatusMonitor.retries, and idleFlow
 * and the pending flag are derived from it.
 */
package app.ui5

import android.app.Activity
import android.app.Application
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
import android.os.Bundle
import app.chute.core.NetworkStatusMonitor
import com.calreza.chute.vpn.ChuteShortcutActivity

class ActivityLifecycleTracker : Application.ActivityLifecycleCallbacks {
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    override fun onActivityPreCreated(activity: Activity, savedInstanceState: Bundle?) {
        if (activity !is ChuteShortcutActivity) {
            val resources = activity.resources
            val smallestDp = resources.configuration.smallestScreenWidthDp
            // Example: a phone with smallestScreenWidthDp 411 is locked to portrait, while a
            // tablet at 800 is left unspecified and can rotate freely.
            val target = if (smallestDp >= 600) SCREEN_ORIENTATION_UNSPECIFIED else SCREEN_ORIENTATION_PORTRAIT
            if (activity.requestedOrientation != target) {
                activity.requestedOrientation = target
            }
        }
    }

    override fun onActivityResumed(activity: Activity) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityStarted(activity: Activity) {
        val monitor = NetworkStatusMonitor

        // The counter, idleFlow and updatePendingFlag change together under one lock on
        // monitor.Instance, so concurrent starts and stops cannot leave them out of step.
        synchronized(monitor.Instance) {
            monitor.retries = monitor.retries + 1
            monitor.idleFlow.value = true
            monitor.updatePendingFlag()
        }
    }

    override fun onActivityPaused(activity: Activity) {}

    override fun onActivityStopped(activity: Activity) {
        val monitor = NetworkStatusMonitor

        synchronized(monitor.Instance) {
            val counter = monitor.retries
            // The count is clamped at zero, so an unmatched stop cannot make it negative. For
            // example, 1 becomes 0 and sets idleFlow false, while 0 stays 0.
            val nextCounter = if (counter - 1 < 0) 0 else counter - 1
            monitor.retries = nextCounter
            monitor.idleFlow.value = nextCounter > 0
            monitor.updatePendingFlag()
        }
    }

    override fun onActivityDestroyed(activity: Activity) {}
}
