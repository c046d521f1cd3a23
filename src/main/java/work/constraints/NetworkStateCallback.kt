/*
 * Shared connectivity callback that passes network events to listeners registered per
 * NetworkRequest in callbacks, with access guarded by lock.
 */
package work.constraints

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import androidx.work.Logger

object NetworkStateCallback : ConnectivityManager.NetworkCallback() {

    val lock = Any()
    val callbacks = LinkedHashMap<NetworkRequest, (f6.c_2) -> Unit>()

    override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
        Logger.get()
        // callbacks are invoked on a copy taken under the lock
        val snapshot = synchronized(this.lock) { ph.m_2.n0(this.callbacks.entries) }
        for ((networkRequest, onStateChanged) in snapshot) {
            // A request that the new capabilities satisfy gets f6.a_2.a; every other request gets
            // f6.b_2(7).
            onStateChanged(if (networkRequest.canBeSatisfiedBy(networkCapabilities)) f6.a_2.a else f6.b_2(7))
        }
    }

    override fun onLost(network: Network) {
        Logger.get()
        val snapshot = synchronized(this.lock) { ph.m_2.n0(this.callbacks.values) }
        // Losing the network reports f6.b_2(7) to every listener, whatever its request.
        for (onStateChanged in snapshot) {
            onStateChanged(f6.b_2(7))
        }
    }
}
