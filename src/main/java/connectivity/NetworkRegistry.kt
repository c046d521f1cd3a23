package connectivity

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import app.callbacks2.NetworkMonitor
import app.callbacks2.NetworkWatcher
import java.util.concurrent.ConcurrentHashMap

/**
 * The networks a running service watches: the default network, whose changes reach [monitor] (VPN
 * networks are kept apart in [vpnNetworks]), and the Wi-Fi networks, whose coming and going reach
 * [onWifiChanged].
 */
class NetworkRegistry(
    context: Context,
    val monitor: NetworkMonitor,
    val onWifiChanged: (Boolean) -> Unit,
) {
    val connectivityManager: ConnectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val vpnNetworks: MutableSet<Network> = ConcurrentHashMap.newKeySet()
    val wifiNetworks: MutableSet<Network> = ConcurrentHashMap.newKeySet()
    private val watchers = listOf(NetworkWatcher(this, 0), NetworkWatcher(this, 1))

    fun register() {
        connectivityManager.registerDefaultNetworkCallback(watchers[0])
        val wifi = NetworkRequest.Builder().addTransportType(NetworkCapabilities.TRANSPORT_WIFI).build()
        connectivityManager.registerNetworkCallback(wifi, watchers[1])
    }

    fun unregister() {
        watchers.forEach { runCatching { connectivityManager.unregisterNetworkCallback(it) } }
    }
}
