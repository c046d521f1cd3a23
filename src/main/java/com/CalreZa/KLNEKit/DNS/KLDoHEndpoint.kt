package com.CalreZa.KLNEKit.DNS

import java.net.InetAddress
import java.net.URL

/**
 * Parser for DoH transport endpoints.
 *
 * An empty `service` returns `null`. IPv6 literal authorities may omit the
 * brackets, e.g. `https://::1/...`.
 */
object KLDoHEndpoint {
    private const val HTTPS_PREFIX = "https://"
    private const val SCHEME_SEPARATOR = "://"
    private const val DEFAULT_WIRE_PATH = "/dns-query"

    /// Wraps a bare IPv6 literal authority in brackets so `java.net.URL`
    /// can parse it.
    private fun bracketBareIPv6Authority(raw: String): String {
        if (raw.startsWith("[")) return raw
        // The authority ends at the first '/', '?' or '#'.
        var terminator = -1
        for (i in raw.indices) {
            val c = raw[i]
            if (c == '/' || c == '?' || c == '#') { terminator = i; break }
        }
        // "::1/dns-query" becomes "[::1]/dns-query".
        val authority = if (terminator < 0) raw else raw.substring(0, terminator)
        if (!isIPv6Literal(authority)) return raw
        val rest = if (terminator < 0) "" else raw.substring(terminator)
        return "[$authority]$rest"
    }

    private fun isIPv6Literal(authority: String): Boolean {
        // Requiring two colons keeps "host:port" authorities such as "example.com:443" out of the
        // address lookup.
        if (authority.count { it == ':' } < 2) return false
        return try {
            InetAddress.getByName(authority).address.size == 16
        } catch (_: Throwable) {
            false
        }
    }

    /**
     * Parse a DoH service value.
     *
     * Returns `null` for a blank string, a scheme other than `https`, an
     * unparsable URL or a blank host.
     */
    fun parse(service: String): URL? {
        val trimmed = service.trim()
        if (trimmed.isEmpty()) return null
        val afterScheme = when {
            // The scheme match ignores case, and the prefix is added back in lower case below.
            trimmed.startsWith(HTTPS_PREFIX, ignoreCase = true) -> trimmed.substring(HTTPS_PREFIX.length)
            // Any other scheme is rejected. Input without a scheme is treated as an https host.
            trimmed.contains(SCHEME_SEPARATOR) -> return null
            else -> trimmed
        }
        val candidate = bracketBareIPv6Authority(afterScheme)
        val url = try {
            URL(HTTPS_PREFIX + candidate)
        } catch (_: Throwable) {
            return null
        }
        if (!url.protocol.equals("https", ignoreCase = true)) return null
        return if (url.host.isBlank()) null else url
    }

    /**
     * HTTP-transport URL for a DoH service: a non-empty path is kept as
     * configured, while an empty path becomes [DEFAULT_WIRE_PATH] and keeps
     * the original query. `null` follows [parse]'s rules.
     */
    fun wireURL(service: String): URL? {
        val url = parse(service) ?: return null
        if (url.path.isNotEmpty()) return url
        val query = url.query?.let { "?$it" } ?: ""
        return try {
            // `authority` keeps the port and IPv6 brackets. Any fragment is dropped.
            URL(HTTPS_PREFIX + url.authority + DEFAULT_WIRE_PATH + query)
        } catch (_: Throwable) {
            url
        }
    }
}
