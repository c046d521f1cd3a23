/*
 * Builds the URL forms that a request is matched against. absoluteMatchURL assembles scheme,
 * authority, optional port and the normalized path from relativeMatchPath. matchURLs lists the
 * absolute form, then the relative form, without empties or duplicates. matchingHeader puts the
 * absolute form into a copy of the header.
 */
package com.CalreZa.KLNEKit.Network

import com.CalreZa.KLNEKit.Utils.KLNetworkUtils

object KLHTTPMatchURL {

    fun matchingHeader(header: KLHTTPHeader, scheme: String = schemeOf(header)): KLHTTPHeader {
        val copied = header.copy()
        copied.path = absoluteMatchURL(header, scheme)
        copied.host = header.host
        copied.port = header.port
        copied.isSSL = header.isSSL
        return copied
    }

    fun relativeMatchPath(header: KLHTTPHeader): String {
        val rawPath = header.relativePath() ?: header.path
        if (rawPath.isNullOrEmpty()) {
            return "/"
        }
        // A bare query or fragment such as ?q becomes /?q.
        if (rawPath.startsWith("?") || rawPath.startsWith("#")) {
            return "/$rawPath"
        }
        return if (rawPath.startsWith("/") || isAbsoluteURL(rawPath)) rawPath else "/$rawPath"
    }

    fun matchURLs(header: KLHTTPHeader, scheme: String = schemeOf(header)): List<String> {
        val urls = mutableListOf<String>()
        for (url in listOf(
            absoluteMatchURL(header, scheme),
            relativeMatchPath(header),
        )) {
            if (url.isEmpty() || url in urls) {
                continue
            }
            urls += url
        }
        return urls
    }

    fun absoluteMatchURL(header: KLHTTPHeader, scheme: String = schemeOf(header)): String {
        val rawPath = header.path ?: "/"
        if (isAbsoluteURL(rawPath)) {
            return rawPath
        }

        val pathQueryHash = relativeMatchPath(header)
        // Falls back to the Host header when the formatted host is empty. With neither, only the
        // relative path is returned.
        val authority = KLNetworkUtils.ipFormat(header.host).ifEmpty { header.headerFor("Host") ?: "" }
        if (authority.isEmpty()) {
            return pathQueryHash
        }

        val portNumber = header.port ?: 0
        val hasDefaultPort = (scheme == "http" && portNumber == 80) ||
            (scheme == "https" && portNumber == 443) ||
            portNumber <= 0
        // Bracketed IPv6 literals contain colons of their own, so only a colon after the closing
        // bracket counts as a port.
        val hasPort = if (authority.startsWith("[")) {
            authority.contains("]:")
        } else {
            ":" in authority
        }
        // 默认端口或 authority 已自带端口时不再追加端口
        val portSuffix = if (hasDefaultPort || hasPort) "" else ":$portNumber"

        return "$scheme://$authority$portSuffix$pathQueryHash"
    }

    fun schemeOf(header: KLHTTPHeader): String {
        return if (header.isSSL) "https" else "http"
    }

    fun isAbsoluteURL(target: String): Boolean {
        return absoluteURLPrefix.containsMatchIn(target)
    }

    private val absoluteURLPrefix = Regex("^[A-Za-z][A-Za-z0-9+.-]*://")

}
