/*
 * Parses one AllowedIPs entry of the form address/prefix and reports whether an address falls
 * inside it. parse checks the shape, the address family and the prefix bounds before building; if
 * CIDRUtils throws during construction, parse returns null. carries requires a matching family and
 * treats any exception from the range test as not carried.
 */
package com.CalreZa.KLNEKit.AdapterSocket.WireGuard

import com.CalreZa.KLNEKit.Utils.CIDRUtils
import com.CalreZa.KLNEKit.Utils.KLUtils

class KLWireGuardAllowedDestination private constructor(
        value: String,
        private val isIPv4: Boolean
) {
    companion object {
        fun parse(entry: String): KLWireGuardAllowedDestination? {
            val allowedIP = entry.trim()
            val delimiterIndex = allowedIP.indexOf('/')
            if (delimiterIndex <= 0 || delimiterIndex == allowedIP.lastIndex) return null
            val address = allowedIP.substring(0, delimiterIndex)
            val prefixText = allowedIP.substring(delimiterIndex + 1)
            val isIPv4 = KLUtils.isIPv4(address)
            if (!isIPv4 && !KLUtils.isIPv6(address)) return null
            val prefix = prefixText.toIntOrNull() ?: return null
            if (prefix !in 0..if (isIPv4) 32 else 128) return null
            return runCatching {
                KLWireGuardAllowedDestination(allowedIP, isIPv4)
            }.getOrNull()
        }
    }

    /**
     * Built from the trimmed entry that parse passes in.
     */
    private val range = CIDRUtils(value)

    fun carries(address: String): Boolean {
        // Match the address family first, then test the CIDR range;
        if (KLUtils.isIPv4(address) != isIPv4) return false
        return runCatching { range.isInRange(address) }.getOrDefault(false)
    }
}
