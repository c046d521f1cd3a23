package clock

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.license.LicenseGate
import app.license.LicenseRenewalScheduler
import com.calreza.chute.ChuteApplication
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * On a clock or time-zone change, screen-on or leaving doze, has the engine re-check the licence
 * expiry and renews the licence when a renewal is due.
 */
class LicenseClockReceiver(
    private val application: ChuteApplication,
    private val scope: CoroutineScope,
) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        scope.launch {
            LicenseGate.primary.getDeviceLicenseFlag()
            LicenseRenewalScheduler.launchRenewalIfDue(application, scope, isFirstRun = false)
        }
    }
}
