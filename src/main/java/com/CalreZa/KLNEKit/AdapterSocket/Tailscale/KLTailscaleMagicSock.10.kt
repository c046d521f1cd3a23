package com.CalreZa.KLNEKit.AdapterSocket.Tailscale

import java.net.NetworkInterface
import java.util.Locale

/**
 * 枚举本机可用的非回环地址，跳过隧道/虚拟/桥接类网卡。
 * 枚举失败时返回空列表。
 */
internal fun enumerateTailscaleLocalAddresses(): List<String> {
    val addresses = ArrayList<String>()
    try {
        val interfaces = NetworkInterface.getNetworkInterfaces() ?: return emptyList()
        while (interfaces.hasMoreElements()) {
            val networkInterface = interfaces.nextElement()
            // Lower-cased with Locale.ROOT so the prefix filter ignores case and is not changed by
            // the device locale.
            val name = networkInterface.name.lowercase(Locale.ROOT)
            if (!name.startsWith("utun") && !name.startsWith("ipsec") && !name.startsWith("bridge") &&
                !name.startsWith("vmnet") && !name.startsWith("vmenet") &&
                !name.startsWith("vnic") && !name.startsWith("awdl") && !name.startsWith("llw") &&
                !name.startsWith("docker") && networkInterface.isUp && !networkInterface.isLoopback
            ) {
                val inetAddresses = networkInterface.inetAddresses
                while (inetAddresses.hasMoreElements()) {
                    val address = inetAddresses.nextElement()
                    if (!address.isLoopbackAddress) {
                        val hostAddress = address.hostAddress
                        // Entries whose hostAddress is null are skipped.
                        if (hostAddress != null) {
                            addresses.add(hostAddress)
                        }
                    }
                }
            }
        }
        // Any exception during enumeration discards the addresses already collected, so callers
        // get the full list or an empty one, never a partial list.
        return addresses
    } catch (e: Exception) {
    }
    return emptyList()
}
