/*
 * Selects a job by kind. Kinds 0 to 2 suspend collecting a monitor flow into a
 * MainActivityCollector tagged with that kind.
 */
package app.ui5

import app.callbacks2.VpnController
import app.chute.core.NetworkStatusMonitor
import app.license.LicenseManager2
import app.license.LicenseRenewalScheduler
import app.license.RenewalTrigger
import com.calreza.chute.MainActivity

suspend fun launchCollectors(kind: Int, activity: MainActivity): Any? {
    return when (kind) {
        0 -> LicenseManager2.readOnlyState.collect(MainActivityCollector(activity, 0))
        1 -> VpnController.stateStore.collect(MainActivityCollector(activity, 1))
        2 -> NetworkStatusMonitor.pendingView.collect(MainActivityCollector(activity, 2))
        else -> {
            // Any other kind, negatives included, triggers a manual license renewal instead.
            LicenseRenewalScheduler.runRenewal(activity, RenewalTrigger.MANUAL)
        }
    }
}
