/*
 * Counts started activities to publish whether any activity is on screen, and locks small-screen
 * devices to portrait before each activity is created. The start and stop callbacks update the
 * shared ActivityCounter count and visible flag together under ActivityCounter.lock, so the two
 * values stay consistent. The pre-create hook leaves ChuteShortcutActivity alone.
 */
package app.ui

import android.app.Activity
import android.app.Application
import android.content.pm.ActivityInfo
import android.os.Bundle
import com.calreza.chute.vpn.ChuteShortcutActivity
import app.chute.core.ActivityCounter

class ActivityTracker : Application.ActivityLifecycleCallbacks {
    override fun onActivityStarted(activity: Activity) {
        synchronized(ActivityCounter.lock) {
            ActivityCounter.count++
            ActivityCounter.visible.value = true
        }
    }

    override fun onActivityStopped(activity: Activity) {
        synchronized(ActivityCounter.lock) {
            // Clamped at zero, so a stop without a matching start cannot make the count negative.
            // The visible flag turns false only when the last started activity stops.
            val count = (ActivityCounter.count - 1).coerceAtLeast(0)
            ActivityCounter.count = count
            ActivityCounter.visible.value = count > 0
        }
    }

    override fun onActivityPreCreated(activity: Activity, savedInstanceState: Bundle?) {
        if (activity is ChuteShortcutActivity) {
            return
        }
        // A smallestScreenWidthDp of 600 or more leaves rotation free, while a narrower value such
        // as 411 gives portrait.
        val orientation =
            if ((activity.getResources().configuration.smallestScreenWidthDp) >= 600) {
                ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            } else {
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            }
        if (activity.getRequestedOrientation() != orientation) {
            activity.setRequestedOrientation(orientation)
        }
    }

    override fun onActivityResumed(activity: Activity) = Unit
    override fun onActivityPaused(activity: Activity) = Unit
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
    override fun onActivityDestroyed(activity: Activity) = Unit
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
}
