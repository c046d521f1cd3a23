/*
 * Interleaves IPv6 and IPv4 addresses, starting with the family of the preferred address (or of
 * the first address) and keeping each family's original order.
 */
@file:JvmName("KLURLSessionAddressRaceKt")

package com.CalreZa.KLNEKit.Network

import com.CalreZa.KLNEKit.Utils.KLNetworkUtils
import java.net.Inet6Address
import java.net.InetAddress

/** 首选地址未连上时启动下一地址前的默认等待（毫秒）。 */
const val URL_SESSION_ALTERNATE_ADDRESS_DELAY_MILLIS = 300L

/**
 * 按地址族交错排列候选地址：首选地址所属的地址族在前，两族依次交替。
 */
fun urlSessionDialOrder(addresses: List<InetAddress>, usePreferredAddress: Boolean): List<InetAddress> {
    // Lists with fewer than two entries are returned as a copy without consulting the preferred
    // address.
    if (addresses.size < 2) return addresses.toList()
    val preferred = if (usePreferredAddress) KLNetworkUtils.preferredAddress(addresses) else null
    val firstIsIpv6 = (preferred ?: addresses.first()) is Inet6Address
    val primary = addresses.filter { (it is Inet6Address) == firstIsIpv6 }
    val secondary = addresses.filter { (it is Inet6Address) != firstIsIpv6 }
    val ordered = ArrayList<InetAddress>(addresses.size)
    // E.g. [v6a, v6b, v6c, v4a] starting with IPv6 gives [v6a, v4a, v6b, v6c]; the longer family's
    // leftover addresses run at the end.
    for (i in 0 until maxOf(primary.size, secondary.size)) {
        primary.getOrNull(i)?.let { ordered.add(it) }
        secondary.getOrNull(i)?.let { ordered.add(it) }
    }
    return ordered
}
