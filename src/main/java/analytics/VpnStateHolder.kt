// STAND-IN for an analytics service (not rebuilt): the paywall events go to the device log only.
package analytics

import android.util.Log

/**
 * One paywall session of the licence screen: where it was opened from, for which feature, and
 * whether it has been counted as shown. Events go to the log only; nothing leaves the device.
 */
class VpnStateHolder(
    val source: String,
    val feature: String,
    var shown: Boolean,
) {
    fun logEvent(name: String, params: Map<String, String>) {
        runCatching { Log.i("ChuteFunnel", "$name $params") }
    }
}
