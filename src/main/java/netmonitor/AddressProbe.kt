package netmonitor

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.CalreZa.KLNEKit.Network.KLAddressFamilyAvailability
import com.CalreZa.KLNEKit.Network.KLSystemNetworkType
import java.net.Inet4Address
import java.net.Inet6Address

/** Reads the default network's type and usable address families for the engine. */
object AddressProbe {
    @Volatile
    var lastAvailability: KLAddressFamilyAvailability? = null

    /** The default network's transport; null while there is none. */
    fun networkType(connectivityManager: ConnectivityManager?): KLSystemNetworkType? {
        val manager = connectivityManager ?: return null
        val capabilities = manager.getNetworkCapabilities(manager.activeNetwork ?: return null) ?: return null
        return when {
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> KLSystemNetworkType.WiredEthernet
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> KLSystemNetworkType.WiFi
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> KLSystemNetworkType.Cellular
            else -> KLSystemNetworkType.Unknown
        }
    }

    /**
     * Which families the default network has a usable source address for: a non-loopback,
     * non-link-local IPv4 address, and a global IPv6 address (unique local fc00::/7 does not
     * count). Throws while there is no default network, which the engine reads as unknown.
     */
    fun availability(connectivityManager: ConnectivityManager?): KLAddressFamilyAvailability {
        val manager = checkNotNull(connectivityManager) { "no connectivity service" }
        val network = checkNotNull(manager.activeNetwork) { "no default network" }
        val properties = checkNotNull(manager.getLinkProperties(network)) { "no link properties" }
        val addresses = properties.linkAddresses.map { it.address }
        val ipv4 = addresses.any { address ->
            address is Inet4Address &&
                !address.isAnyLocalAddress &&
                !address.isLoopbackAddress &&
                !address.isLinkLocalAddress
        }
        // Worked example for the check below: fd00::1 has first byte 0xfd, and 0xfd and 0xfe is
        // 0xfc (252), so it is rejected.
        val ipv6 = addresses.any { address ->
            address is Inet6Address &&
                !address.isAnyLocalAddress &&
                !address.isLoopbackAddress &&
                !address.isLinkLocalAddress &&
                !address.isSiteLocalAddress &&
                !address.isMulticastAddress &&
                (address.address[0].toInt() and 0xfe) != 252
        }
        return KLAddressFamilyAvailability(ipv4, ipv6).also { lastAvailability = it }
    }
}
