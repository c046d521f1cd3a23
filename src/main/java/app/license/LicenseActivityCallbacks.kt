/*
 * Counts started activities in a shared counter and starts a licence renewal whenever the count
 * rises from zero, that is, when the app returns to the foreground; each stop lowers the count
 * again.
 */
package app.license

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.util.Log
import com.calreza.chute.ChuteApplication
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class LicenseActivityCallbacks(
    private val application: ChuteApplication,
    private val scope: CoroutineScope,
) : Application.ActivityLifecycleCallbacks {
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    override fun onActivityStarted(activity: Activity) {
        // Only the first started activity brings the app to the foreground.
        if (LicenseRenewalScheduler.failureCount.getAndIncrement() != 0) return
        LicenseRenewalScheduler.launchRenewalIfDue(application, scope, isFirstRun = false)
        scope.launch {
            runCatching { LicenseRenewalScheduler.runRenewal(application, RenewalTrigger.FOREGROUND) }
                .onFailure { Log.w("ChuteLicense", "Licence renewal on foreground failed", it) }
        }
    }

    override fun onActivityResumed(activity: Activity) {}

    override fun onActivityPaused(activity: Activity) {}

    override fun onActivityStopped(activity: Activity) {
        // The count is floored at 0, so an extra stop cannot push it negative and block the next
        // foreground renewal.
        LicenseRenewalScheduler.failureCount.updateAndGet { if (it > 0) it - 1 else 0 }
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {}
}
