package com.CalreZa.KLNEKit.Utils

import com.CalreZa.KLNEKit.Network.KLAddressFamilyHealth
import com.CalreZa.KLNEKit.Network.KLSystemNetwork
import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress

/**
 * Shared network byte/string helpers.
 */
object KLNetworkUtils {

    /**
     * Build a `host[:port]` authority, bracketing IPv6 literals and dropping any zone id.
     * Returns null for hosts with control characters or for an out-of-range port.
     */
    fun authorityForHost(host: String, port: Int, defaultPort: Int): String? {
        for (ch in host) {
            // Any control character, space or DEL rejects the host, because each would break a
            // request line or header built from it.
            if (ch.code <= 0x20 || ch.code == 0x7F) return null
        }
        val literal = host.let {
            if (it.startsWith("[") && it.endsWith("]")) it.substring(1, it.length - 1) else it
        }
        // Only a colon marks an IPv6 literal, e.g. "fe80::1%eth0" becomes "[fe80::1]". A bracketed
        // host without a colon keeps its original brackets.
        val bracketed = if (':' in literal) "[${literal.substringBefore('%')}]" else host
        // The default port is tested before the range check, so it is always omitted even when
        // outside 1..65535; e.g. port 443 with default 443 gives "example.com".
        return if (port == defaultPort) bracketed
        else if (isPortInRange(port)) "$bracketed:$port"
        else null
    }

    /**
     * getByAddress accepts only 4- or 16-byte arrays and throws for any other length.
     */
    fun formatIPv4(data: ByteArray): String = InetAddress.getByAddress(data).hostAddress

    fun formatIPv6(data: ByteArray): String = InetAddress.getByAddress(data).hostAddress

    /**
     * Build an HTTP error page response (503) with HTML content.
     */
    fun httpErrorPage(title: String, content: String): ByteArray {
        val html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>$title</title>" +
            "<style>body{font-family:-apple-system,sans-serif;margin:40px;color:#333}" +
            "h1{color:#d32f2f}p{background:#f5f5f5;padding:16px;border-radius:8px}</style></head>" +
            "<body><h1>$title</h1><p>$content</p></body></html>"
        // Content-Length must count encoded UTF-8 bytes, not characters; "é" counts as 2.
        val htmlBytes = html.toByteArray()
        val header = "HTTP/1.1 503 Service Unavailable\r\n" +
            "Content-Type: text/html; charset=utf-8\r\n" +
            "Content-Length: ${htmlBytes.size}\r\n" +
            "Connection: close\r\n" +
            "Keep-Alive: max=1\r\n" +
            "\r\n"
        return header.toByteArray() + htmlBytes
    }

    fun ipFormat(string: String?): String {
        if (string == null) return ""
        // Only IPv6 literals get brackets; anything else is returned unchanged.
        return if (KLUtils.isIPv4(string)) string else if (KLUtils.isIPv6(string)) "[$string]" else string
    }

    fun isPortInRange(port: Int): Boolean = port in 1..65535

    /** IPv6 counts as dialable only when the system has it and it is not marked degraded. */
    private fun ipv6Dialable(systemIPv6: Boolean): Boolean = systemIPv6 && !KLAddressFamilyHealth.ipv6Degraded

    /** CIDR ranges used by TUN for virtual IPs. */
    private val sharedTunIPv4Cidr: CIDRUtils by lazy { CIDRUtils("198.18.0.0/15") }
    /**
     * lazy delays CIDR parsing until the first TUN check.
     */
    private val sharedTunIPv6Cidr: CIDRUtils by lazy { CIDRUtils("fd12:1:1:1::/64") }

    fun isTUNIP(ip: String?): Boolean {
        ip ?: return false
        // Any exception from the range check becomes false.
        return runCatching {
            when {
                KLUtils.isIPv4(ip) -> sharedTunIPv4Cidr.isInRange(ip)
                KLUtils.isIPv6(ip) -> sharedTunIPv6Cidr.isInRange(ip)
                else -> false
            }
        }.getOrDefault(false)
    }

    /**
     * Put textual addresses of the family dialable on the current network first.
     * Same-family order stays stable; if both or neither family is usable, or only
     * one family is present, the original order is kept.
     */
    fun orderIPsForCurrentNetwork(ips: List<String>): List<String> {
        if (ips.size < 2) return ips.toList()
        val family = KLSystemNetwork.addressFamilies()
        val preferIPv6 = ipv6Dialable(family.ipv6)
        // No reordering when both families, or neither, are usable. Only ipv4 without dialable
        // IPv6 prefers IPv4, and the reverse prefers IPv6.
        if (family.ipv4 == preferIPv6) return ips.toList()
        val preferred = ArrayList<String>(ips.size)
        val deferred = ArrayList<String>(ips.size)
        for (ip in ips) {
            val isPreferred = if (preferIPv6) KLUtils.isIPv6(ip) else KLUtils.isIPv4(ip)
            if (isPreferred) preferred.add(ip) else deferred.add(ip)
        }
        // A list holding only one family comes back as a copy in its original order.
        if (preferred.isEmpty() || deferred.isEmpty()) return ips.toList()
        return preferred + deferred
    }

    /** Prefer the family matching the client's usable local capabilities, falling back to the first address. */
    fun preferredAddress(addresses: List<InetAddress>): InetAddress? {
        if (addresses.isEmpty()) return null
        val family = KLSystemNetwork.addressFamilies()
        val preferIPv6 = ipv6Dialable(family.ipv6)
        if (family.ipv4 == preferIPv6) return addresses.firstOrNull()
        // With no address of the preferred family, the first address is used.
        return addresses.firstOrNull { if (preferIPv6) it is Inet6Address else it is Inet4Address }
            ?: addresses.firstOrNull()
    }

    fun preferredServerIPFromIPs(ips: List<String>): String? =
        orderIPsForCurrentNetwork(ips).firstOrNull()

    fun socks5PacketHeader(host: String, port: Int): ByteArray {
        var bytes = byteArrayOf()
        // The leading byte is the SOCKS5 address type: 0x01 with 4 bytes, 0x04 with 16 bytes, or
        // 0x03 with a one-byte length and the name.
        if (KLUtils.isIPv4(host)) {
            bytes += byteArrayOf(0x01)
            bytes += InetAddress.getByName(host).address
        } else if (KLUtils.isIPv6(host)) {
            bytes += byteArrayOf(0x04)
            bytes += InetAddress.getByName(host).address
        } else {
            bytes += byteArrayOf(0x03)
            val hostBytes = host.toByteArray()
            bytes += KLUtils.byteFromUint8(hostBytes.size)
            bytes += hostBytes
        }
        bytes += KLUtils.byteFromUint16(port)
        return bytes
    }

    val HTTPDataDoubleCRLF: ByteArray = "0D0A0D0A".decodeHex()
    val HTTPHeaderConnectSuccessResponse: ByteArray = ("HTTP/1.1 200 Connection Established\r\n\r\n").toByteArray()
    val HTTPHeaderConnectForbidden: ByteArray = ("HTTP/1.1 503 Service Unavailable\r\nConnection: close\r\nKeep-Alive: max=1\r\n\r\n").toByteArray()
    val HTTP400BadRequest: ByteArray = ("HTTP/1.1 400 Bad Request\r\nConnection: close\r\nKeep-Alive: max=1\r\n\r\n").toByteArray()
    val HTTP503ServiceUnavailable: ByteArray = ("HTTP/1.1 503 Service Unavailable\r\nConnection: close\r\nKeep-Alive: max=1\r\n\r\n").toByteArray()
}
