package com.CalreZa.KLNEKit.Network

import com.CalreZa.KLNEKit.Utils.KLNetworkUtils
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.MalformedURLException
import java.net.URL
import java.util.Base64

// Follows the redirects of one download request within an overall deadline
// and a byte budget shared by all hops. Credentials in the initial URL become
// a Basic Authorization header, and credential headers are dropped when a
// redirect leaves the origin.
class KLDownloadChain @Throws(IOException::class) constructor(
    url: URL,
    timeoutMillis: Long,
    maxBytes: Long,
) {
    companion object {
        // Most redirects one chain follows; the next one fails.
        const val MAXIMUM_REDIRECTS: Int = 5

        /**
         * Whether a redirect response's Location is followed
         * (301/302/303/307/308).
         */
        fun isFollowedRedirect(statusCode: Int): Boolean =
            statusCode == 301 || statusCode == 302 || statusCode == 303 ||
                statusCode == 307 || statusCode == 308

        /**
         * Resolves a Location (absolute or relative) against the current URL.
         * Only http and https targets with a host are accepted, an explicit
         * port must lie in 1-65535, and an https URL may not redirect to http.
         * Anything unparseable is refused.
         */
        @Throws(IOException::class)
        fun redirectURL(current: URL, locationValue: String?): URL {
            if (locationValue.isNullOrEmpty()) {
                throw IOException("redirect without a Location")
            }
            // A relative Location resolves against the current URL. A string URL cannot parse
            // becomes null and is refused below.
            val resolved = runCatching { URL(current, locationValue.trim()) }.getOrNull()
            val scheme = resolved?.protocol?.lowercase()
            val host = resolved?.host
            if (resolved == null || host.isNullOrEmpty() ||
                (scheme != "http" && scheme != "https")
            ) {
                throw IOException("redirect to an unsupported URL")
            }
            // A port of -1 means none was given, so the scheme default applies.
            if (resolved.port != -1 && !KLNetworkUtils.isPortInRange(resolved.port)) {
                throw IOException("redirect to a port outside 1-65535")
            }
            // Only downgrades are refused; http to https passes.
            if (current.protocol.equals("https", ignoreCase = true) && scheme == "http") {
                throw IOException("redirect from https to http refused")
            }
            return resolved
        }

        /**
         * Turns the URL's user info into an `Authorization: Basic` header.
         * User and password are percent-decoded separately, split at the first
         * ':'. No header is produced without user info or with an empty user.
         */
        @Throws(IOException::class)
        fun credentialHeaders(url: URL): Map<String, String> {
            val userInfo = url.userInfo ?: return emptyMap()
            // The split happens before decoding, so an encoded colon stays in the user:
            // "a%3Ab:p:q" gives user "a:b" and password "p:q".
            val user = percentDecoded(userInfo.substringBefore(':'))
            if (user.isEmpty()) return emptyMap()
            val password = if (':' in userInfo) {
                percentDecoded(userInfo.substringAfter(':'))
            } else {
                ""
            }
            val credentials = "$user:$password".toByteArray(Charsets.UTF_8)
            val encoded = Base64.getEncoder().encodeToString(credentials)
            return mapOf("Authorization" to "Basic $encoded")
        }

        // UTF-8 percent-decoding: well-formed sequences decode (invalid
        // UTF-8 becomes U+FFFD), malformed or truncated tokens stay literal.
        @Throws(IOException::class)
        private fun percentDecoded(value: String): String {
            if ('%' !in value) return value
            val out = ByteArrayOutputStream(value.length)
            var i = 0
            var literalStart = 0
            while (i < value.length) {
                // A '%' needs two following characters; in "ab%4" the "%4" stays literal.
                if (value[i] == '%' && i + 2 < value.length) {
                    val hi = Character.digit(value[i + 1], 16)
                    val lo = Character.digit(value[i + 2], 16)
                    if (hi >= 0 && lo >= 0) {
                        // Pending literal text is written before each decoded byte so the bytes
                        // stay in order; "a%C3%A9" gives bytes 61 C3 A9, decoded as "aé".
                        out.write(value.substring(literalStart, i).toByteArray(Charsets.UTF_8))
                        out.write((hi shl 4) or lo)
                        literalStart = i + 3
                        i += 3
                        continue
                    }
                }
                i++
            }
            out.write(value.substring(literalStart).toByteArray(Charsets.UTF_8))
            return out.toString(Charsets.UTF_8.name())
        }

        // Effective port: the explicit port, else the scheme default (80/443).
        private fun effectivePort(url: URL): Int =
            if (url.port != -1) url.port
            else if (url.protocol.equals("https", ignoreCase = true)) 443 else 80

        // The URL as sent: rebuilt without user info and fragment when it
        // has either, else returned unchanged.
        @Throws(MalformedURLException::class)
        fun requestURL(url: URL): URL {
            if (url.userInfo != null || url.ref != null) {
                // url.file keeps the path and query; the port stays -1 when none was given.
                return URL(url.protocol, url.host, url.port, url.file)
            }
            return url
        }

        // Same scheme, host and effective port; scheme and host compare
        // case-insensitively.
        fun sharesOrigin(a: URL, b: URL): Boolean =
            a.protocol.equals(b.protocol, ignoreCase = true) &&
                a.host.equals(b.host, ignoreCase = true) &&
                effectivePort(a) == effectivePort(b)

        /**
         * The next hop's headers: a same-origin target keeps every header of
         * the current hop, a cross-origin target loses Authorization,
         * Proxy-Authorization and Cookie in any letter case.
         */
        fun redirectHeaders(current: KLDownloadRequest, next: URL): Map<String, String> {
            // Returns the current hop's map itself, not a copy.
            if (sharesOrigin(current.url, next)) return current.headers
            // LinkedHashMap keeps the remaining headers in their original order.
            return LinkedHashMap<String, String>().apply {
                current.headers.forEach { (name, value) ->
                    if (!name.equals("Authorization", ignoreCase = true) &&
                        !name.equals("Proxy-Authorization", ignoreCase = true) &&
                        !name.equals("Cookie", ignoreCase = true)
                    ) {
                        put(name, value)
                    }
                }
            }
        }
    }

    /**
     * A negative timeout counts as zero, so the first remainingMillis call already throws.
     */
    private val deadlineNanos: Long =
        System.nanoTime() + (if (timeoutMillis < 0) 0L else timeoutMillis) * 1_000_000
    /**
     * Holds request URLs without user info and fragment, so Locations differing only there count
     * as the same target.
     */
    private val visited = mutableSetOf<String>()
    var redirects: Int = 0
        private set
    /**
     * Zero or negative maxBytes means no byte limit.
     */
    var remainingBytes: Long =
        if (maxBytes > 0) maxBytes else Long.MAX_VALUE
        private set
    /**
     * Credentials leave the URL and travel only as a header.
     */
    var request: KLDownloadRequest = KLDownloadRequest(requestURL(url), credentialHeaders(url))
        private set

    init {
        // Seeding with the start URL makes a redirect back to it a loop.
        visited.add(request.url.toExternalForm())
    }

    /**
     * Milliseconds left until the chain's deadline; throws once the deadline
     * has passed.
     */
    @Throws(java.net.SocketTimeoutException::class)
    fun remainingMillis(): Long {
        // Integer division truncates: 999_999 ns left gives 0, which already throws.
        val remaining = (deadlineNanos - System.nanoTime()) / 1_000_000
        if (remaining <= 0) throw java.net.SocketTimeoutException("request timed out")
        return remaining
    }

    /**
     * The next request for a redirect response, or null when the status is
     * not a followed redirect. Fails on too many redirects, a redirect loop,
     * an unsupported target, or when the response's expected body size does
     * not fit the remaining byte budget; otherwise that size is charged
     * against the budget.
     */
    @Throws(IOException::class)
    fun follow(
        statusCode: Int,
        locationValue: String?,
        expectedBodySize: Long,
    ): KLDownloadRequest? {
        if (!isFollowedRedirect(statusCode)) {
            return null
        }
        val current = request
        val nextURL = redirectURL(current.url, locationValue)
        val canonical = requestURL(nextURL).toExternalForm()
        // The Location is validated first, so a bad target is reported even at the limit. With a
        // limit of 5, the sixth redirect fails.
        if (redirects >= MAXIMUM_REDIRECTS) {
            throw IOException("too many redirects")
        }
        if (canonical in visited) {
            throw IOException("redirect loop")
        }
        // All checks run before any state changes.
        if (expectedBodySize >= remainingBytes) {
            throw IOException("response exceeds maximum size")
        }
        // A size equal to the remaining budget is refused above. A budget of 1000 and a 200-byte
        // redirect body leave 800 for later hops.
        if (expectedBodySize > 0) remainingBytes -= expectedBodySize
        redirects++
        visited.add(canonical)
        // Headers derive from the current hop, so credentials dropped once stay dropped for every
        // later hop.
        request = KLDownloadRequest(
            requestURL(nextURL),
            redirectHeaders(current, nextURL),
        )
        return request
    }
}
