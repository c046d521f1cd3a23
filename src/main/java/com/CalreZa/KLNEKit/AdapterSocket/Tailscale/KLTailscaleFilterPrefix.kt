/*
 * Turns filter strings such as "*", an address range or an address with a prefix length into an
 * immutable matcher, then tests IPv4 or IPv6 addresses against it. Instances come only from
 * fromString, because the constructor is private. The any, isRange and isV6 flags decide which
 * stored fields a match reads. IPv4 values are held as big-endian Ints compared unsigned, and IPv6
 * values as 16-byte arrays compared as unsigned bytes.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Tailscale

import java.net.Inet6Address
import java.net.InetAddress

class KLTailscaleFilterPrefix private constructor(
    val any: Boolean = false,
    val isRange: Boolean = false,
    val isV6: Boolean = false,
    val v4Host: Int = 0,
    val v4HostHi: Int = 0,
    private val v6: ByteArray? = null,
    private val v6Hi: ByteArray? = null,
    val len: Int = 0,
) {
    fun matchesV4(ipHost: ByteArray): Boolean {
        if (any) return true
        if (isV6) return false

        val ipv4 = ipv4HostOrder(ipHost) ?: return false
        if (isRange) {
            return Integer.compareUnsigned(ipv4, v4Host) >= 0 && Integer.compareUnsigned(ipv4, v4HostHi) <= 0
        }
        // Kotlin takes Int shift counts mod 32, so shifting by 32 would leave -1 unchanged; a
        // zero-length prefix is therefore handled here as matching everything.
        if (len == 0) return true
        val shift = 32 - len
        val mask = (-1 shl shift)
        return (ipv4 and mask) == (v4Host and mask)
    }

    fun matchesV4(dstIP: String): Boolean {
        // A string that is not a dotted IPv4 address becomes an empty array, which the byte
        // overload rejects.
        val bytes = ipv4Bytes(dstIP) ?: byteArrayOf()
        return matchesV4(bytes)
    }
    fun matchesV4Bytes(dstIP: String): Boolean  {
        return matchesV4(dstIP)
    }

    fun matchesV6(ip: ByteArray): Boolean {
        if (any) return true
        if (!isV6) return false
        if (ip.size != 16) return false

        if (isRange) {
            val low = v6!!
            return compareBytes(ip, low) >= 0 && compareBytes(ip, v6Hi!!) <= 0
        }

        val network = v6!!
        // Walks whole bytes until len bits are covered, keeping only the leading bits of the byte
        // where the prefix ends: len 52 gives remaining 4 at byte 6, so the mask is 0xF0.
        for (byteIndex in 0 until 16) {
            val bitOffset = byteIndex * 8
            if (bitOffset >= len) break
            val remaining = len - bitOffset
            val mask = if (remaining >= 8) 0xFF else (0xFF shl (8 - remaining)) and 0xFF
            if ((ip[byteIndex].toInt() and mask) != (network[byteIndex].toInt() and mask)) {
                return false
            }
        }
        return true
    }

    companion object {
        // Accepts "*", "lo-hi" ranges and "host[/prefixLen]" for IPv4 or IPv6.
        fun fromString(s: String?): KLTailscaleFilterPrefix? {
            if (s.isNullOrEmpty()) return null

            if (s == "*") {
                return KLTailscaleFilterPrefix(any = true)
            }

            // The dash is checked before any slash, so "lo-hi" is read as a range. Both ends must
            // be the same family, and lo must not exceed hi.
            val dashIndex = s.indexOf('-')
            if (dashIndex >= 0) {
                val lo = s.substring(0, dashIndex)
                val hi = s.substring(dashIndex + 1)
                if (lo.contains(':') != hi.contains(':')) return null
                if (lo.contains(':')) {
                    val loIp = ipv6Bytes(lo) ?: return null
                    val hiIp = ipv6Bytes(hi) ?: return null
                    if (compareBytes(loIp, hiIp) > 0) return null
                    return KLTailscaleFilterPrefix(isRange = true, isV6 = true, v6 = loIp, v6Hi = hiIp)
                }
                val loIp4 = ipv4HostOrder(lo) ?: return null
                val hiIp4 = ipv4HostOrder(hi) ?: return null
                if (Integer.compareUnsigned(loIp4, hiIp4) > 0) return null
                return KLTailscaleFilterPrefix(isRange = true, v4Host = loIp4, v4HostHi = hiIp4)
            }

            val parts = s.split("/")
            val host = parts.first()
            val isV6 = host.contains(':')
            // A bare host means a full-length prefix of 32 or 128. More than one slash, or a
            // non-numeric length, rejects the string.
            val prefix = when (parts.size) {
                1 -> if (isV6) 128 else 32
                2 -> parts[1].toIntOrNull() ?: return null
                else -> return null
            }
            if (isV6) {
                if (prefix !in 0..128) return null
                val hostBytes = ipv6Bytes(host) ?: return null
                return KLTailscaleFilterPrefix(isV6 = true, v6 = hostBytes, len = prefix)
            } else {
                if (prefix !in 0..32) return null
                val hostIp4 = ipv4HostOrder(host) ?: return null
                return KLTailscaleFilterPrefix(v4Host = hostIp4, len = prefix)
            }
        }

        private fun compareBytes(a: ByteArray, b: ByteArray): Int {
            val n = minOf(a.size, b.size)
            for (i in 0 until n) {
                // Masking to 0..255 makes bytes of 0x80 and above sort after lower ones, which
                // gives numeric address order.
                val diff = (a[i].toInt() and 0xFF) - (b[i].toInt() and 0xFF)
                if (diff != 0) return diff
            }
            return a.size - b.size
        }

        fun ipv4HostOrder(s: String): Int? {
            val parts = s.split(".")
            if (parts.size != 4) return null
            return parts.fold(0) { acc, p ->
                val octet = p.toIntOrNull() ?: return null
                if (octet !in 0..255) return null
                (acc shl 8) or octet
            }
        }

        fun ipv4HostOrder(bytes: ByteArray): Int? {
            if (bytes.size != 4) return null
            return ((bytes[0].toInt() and 0xFF) shl 24) or
                ((bytes[1].toInt() and 0xFF) shl 16) or
                ((bytes[2].toInt() and 0xFF) shl 8) or
                (bytes[3].toInt() and 0xFF)
        }

        fun ipv4Bytes(s: String): ByteArray? {
            val value = ipv4HostOrder(s) ?: return null
            return byteArrayOf(
                ((value ushr 24) and 0xFF).toByte(),
                ((value ushr 16) and 0xFF).toByte(),
                ((value ushr 8) and 0xFF).toByte(),
                (value and 0xFF).toByte(),
            )
        }

        fun ipv6Bytes(s: String): ByteArray? {
            return try {
                val address = InetAddress.getByName(s) as? Inet6Address ?: return null
                address.address
            } catch (_: Exception) {
                null
            }
        }
    }
}
