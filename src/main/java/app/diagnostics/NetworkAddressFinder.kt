/*
 * Returns the dotted IPv4 text of the first site-local, non-loopback address on an up,
 * non-loopback interface, in the order the system lists them. The result is null when there is no
 * such address, when the interface list is null, or when any lookup throws.
 */
package app.diagnostics

import java.net.Inet4Address
import java.net.NetworkInterface
import java.util.Collections

object NetworkAddressFinder {
    fun getLocalIpAddress(): String? {
        val address = runCatching {
            NetworkInterface.getNetworkInterfaces()?.let { interfaces ->
                Collections.list(interfaces)
                    .asSequence()
                    .filter { networkInterface -> networkInterface.isUp && !networkInterface.isLoopback }
                    .flatMap { networkInterface -> networkInterface.inetAddresses.asSequence() }
                    .filterIsInstance<Inet4Address>()
                    .firstOrNull { inetAddress ->
                        !inetAddress.isLoopbackAddress && inetAddress.isSiteLocalAddress
                    }
                    ?.hostAddress
            }
        }.getOrNull()
        return address
    }
}
