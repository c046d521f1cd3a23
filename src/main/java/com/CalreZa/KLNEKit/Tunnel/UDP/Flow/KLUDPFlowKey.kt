/*
 * Identifies one UDP flow by source and destination host and port plus an optional context string.
 * Both hosts are put into canonical form once, at construction, so different spellings of the same
 * IP literal give equal keys. Equality and hashing use only the canonical hosts, the ports and the
 * context. The reversed key swaps the two ends and keeps the context.
 */
package com.CalreZa.KLNEKit.Tunnel.UDP.Flow

import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress
import java.util.Locale

class KLUDPFlowKey(
    sourceHost: String,
    val sourcePort: Int,
    destinationHost: String,
    val destinationPort: Int,
    val context: String? = null,
) {

    val sourceHost: String = canonicalHost(sourceHost)
    val destinationHost: String = canonicalHost(destinationHost)

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is KLUDPFlowKey) return false
        return sourcePort == other.sourcePort &&
            destinationPort == other.destinationPort &&
            sourceHost == other.sourceHost &&
            destinationHost == other.destinationHost &&
            context == other.context
    }

    /**
     * Hashing combines the same five fields that equality compares, so equal keys always give
     * equal hashes and the keys work in hash-based maps.
     */
    override fun hashCode(): Int {
        var result = sourceHost.hashCode()
        result = 31 * result + sourcePort
        result = 31 * result + destinationHost.hashCode()
        result = 31 * result + destinationPort
        result = 31 * result + (context?.hashCode() ?: 0)
        return result
    }

    /**
     * The hosts passed here are already canonical, so canonicalizing them a second time leaves
     * them unchanged.
     */
    fun reversedKey(): KLUDPFlowKey {
        return KLUDPFlowKey(
            sourceHost = destinationHost,
            sourcePort = destinationPort,
            destinationHost = sourceHost,
            destinationPort = sourcePort,
            context = context,
        )
    }

    override fun toString(): String {
        val contextSuffix = if (context.isNullOrEmpty()) "" else " ctx=${context}"
        return "<KLUDPFlowKey ${sourceHost}:${sourcePort} -> ${destinationHost}:${destinationPort}${contextSuffix}>"
    }

    companion object {
        // Normalizes literal IP addresses (unwrapping IPv4-mapped IPv6) and lowercases hostnames.
        fun canonicalHost(host: String): String {
            if (host.isEmpty()) return ""

            val stripped = host.trim()
            // Square brackets are removed only when something lies between them, so "[]" passes
            // through without change.
            val body = if (stripped.startsWith("[") && stripped.endsWith("]") && stripped.length > 2) {
                stripped.substring(1, stripped.length - 1)
            } else {
                stripped
            }

            // The scope after '%' is split off so that the bare address can be parsed. It is added
            // back only for an IPv6 result that is not mapped to IPv4.
            val scopeIndex = body.indexOf('%')
            val addressPart: String
            val scopeSuffix: String
            if (scopeIndex >= 0) {
                addressPart = body.substring(0, scopeIndex)
                scopeSuffix = body.substring(scopeIndex)
            } else {
                addressPart = body
                scopeSuffix = ""
            }

            return try {
                // Hostnames return early, lowercased, so getByName receives only literal text and
                // does not start a name lookup.
                if (!isLiteralIP(addressPart)) {
                    return body.lowercase(Locale.ROOT)
                }
                val address = InetAddress.getByName(addressPart)
                when (address) {
                    is Inet4Address -> address.hostAddress ?: body.lowercase(Locale.ROOT)
                    is Inet6Address -> {
                        val mappedIPv4 = toCanonicalIPv4IfMapped(address)
                        if (mappedIPv4 != null) {
                            mappedIPv4
                        } else {
                            (address.hostAddress ?: body.lowercase(Locale.ROOT)) + scopeSuffix
                        }
                    }
                    else -> body.lowercase(Locale.ROOT)
                }
            } catch (e: Exception) {
                // Text that fails to parse, such as a malformed value containing ':', falls back
                // to the lowercased body.
                body.lowercase(Locale.ROOT)
            }
        }

        // Any value containing ':' is treated as an IPv6 literal; otherwise it must be a dotted quad.
        private fun isLiteralIP(value: String): Boolean {
            if (value.isEmpty()) return false
            // A colon alone is enough to make a value count as IPv6 here. A malformed value is
            // caught later, when parsing fails.
            if (value.contains(':')) return true

            val parts = value.split('.')
            if (parts.size != 4) return false

            return parts.all { part ->
                if (part.isEmpty() || part.toIntOrNull() == null) {
                    false
                } else {
                    val numeric = part.toInt()
                    numeric in 0..255
                }
            }
        }

        private fun toCanonicalIPv4IfMapped(address: Inet6Address): String? {
            val bytes = address.address
            if (bytes.size != 16) return null

            // These tests match the ::ffff:0:0/96 prefix: ten zero bytes followed by two 0xFF
            // bytes, which appear as signed -1.
            val isMapped = bytes[0].toInt() == 0 &&
                bytes[1].toInt() == 0 &&
                bytes[2].toInt() == 0 &&
                bytes[3].toInt() == 0 &&
                bytes[4].toInt() == 0 &&
                bytes[5].toInt() == 0 &&
                bytes[6].toInt() == 0 &&
                bytes[7].toInt() == 0 &&
                bytes[8].toInt() == 0 &&
                bytes[9].toInt() == 0 &&
                bytes[10].toInt() == -1 &&
                bytes[11].toInt() == -1

            if (!isMapped) return null
            // The 0xFF mask turns signed bytes into values from 0 to 255. For example, byte -64
            // becomes 192.
            val a = bytes[12].toInt() and 0xFF
            val b = bytes[13].toInt() and 0xFF
            val c = bytes[14].toInt() and 0xFF
            val d = bytes[15].toInt() and 0xFF
            return "$a.$b.$c.$d"
        }
    }
}
