/*
 * Acts as a ConnectivityManager callback that keeps a NetworkRegistry's network sets current. With
 * kind 0 it keeps VPN-transport networks in vpnNetworks and reports every other gained or lost
 * network to registry.monitor. Any other kind maintains wifiNetworks, calling onWifiChanged(true)
 * on each gain and onWifiChanged(false) once the set becomes empty.
 */
package app.callbacks2

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import connectivity.NetworkRegistry

class NetworkWatcher(
    private val registry: NetworkRegistry,
    private val kind: Int,
) : ConnectivityManager.NetworkCallback() {
    override fun onAvailable(network: Network) {
        when (kind) {
            0 -> {
                // getNetworkCapabilities may return null, and such a network is treated as non-VPN
                // and reported to the monitor.
                val caps = registry.connectivityManager.getNetworkCapabilities(network)
                if (caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                    registry.vpnNetworks += network
                } else {
                    registry.monitor.onNetworkChanged(network)
                }
            }
            else -> {
                // No capability check happens here. onCapabilitiesChanged later removes the
                // network if it lacks Wi-Fi transport or internet.
                registry.wifiNetworks += network
                registry.onWifiChanged(true)
            }
        }
    }

    override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) {
        when (kind) {
            0 -> {
                // Capability changes on non-VPN networks are ignored, so the monitor hears only of
                // gains and losses.
                if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                    registry.vpnNetworks += network
                }
            }
            else -> {
                val known = registry.wifiNetworks
                val isWifi = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) &&
                    capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                if (isWifi) {
                    known += network
                    registry.onWifiChanged(true)
                } else {
                    // With two known networks, if one loses internet the set keeps one and no
                    // false is sent. Only removing the last network reports false.
                    known -= network
                    if (known.isEmpty()) registry.onWifiChanged(false)
                }
            }
        }
    }

    override fun onLost(network: Network) {
        when (kind) {
            0 -> {
                // A lost VPN network is only dropped from the set; any other loss means no network.
                if (registry.vpnNetworks.remove(network)) return
                registry.monitor.onNetworkChanged(null)
            }
            else -> {
                val known = registry.wifiNetworks
                known -= network
                if (known.isEmpty()) registry.onWifiChanged(false)
            }
        }
    }
}
