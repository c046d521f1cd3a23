package network

import android.net.ConnectivityManager
import android.net.Network
import app.license.LicenseRenewalScheduler
import com.calreza.chute.ChuteApplication
import kotlinx.coroutines.CoroutineScope

/** Renews the licence, when a renewal is due, once a default network comes up. */
class LicenseNetworkCallback(
    private val application: ChuteApplication,
    private val scope: CoroutineScope,
) : ConnectivityManager.NetworkCallback() {
    override fun onAvailable(network: Network) {
        LicenseRenewalScheduler.launchRenewalIfDue(application, scope, isFirstRun = false)
    }
}
