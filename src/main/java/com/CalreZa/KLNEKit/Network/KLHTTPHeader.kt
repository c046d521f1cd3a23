/*
 * Parses the head of an HTTP/1.x request or response (start line plus header fields) into a
 * mutable model, works out the destination host, port and TLS mode, lets callers read and edit
 * fields, and writes the head back out as text. Every store and lookup passes field names through
 * canonicalName, so the LinkedHashMap holds one entry per canonical name in first-seen order, with
 * repeated values in arrival order. The string constructor does all parsing in order: start line,
 * fields, then either the CONNECT authority or host resolution followed by the HTTP/1.1
 * origin-form rewrite. toString rebuilds text from the parsed state, and copy re-parses that text
 * before carrying over the derived destination state.
 */
package com.CalreZa.KLNEKit.Network

import com.CalreZa.KLNEKit.Manager.KLLogLevel
import com.CalreZa.KLNEKit.Manager.KLLogManager
import com.CalreZa.KLNEKit.Manager.KLLogSection
import com.CalreZa.KLNEKit.Utils.KLNetworkUtils
import java.net.URI

/**
 * The primary constructor leaves every property at its default; the two secondary constructors
 * fill them from raw header text.
 */
class KLHTTPHeader() {
    /**
     * Outcome of resolveHostAndPortFromAbsolutePath: None sends resolution on to the other
     * sources, Resolved means host and port were set from the target, and Invalid means an
     * explicit port of 0 or above 65535 was found.
     */
    enum class AbsoluteTarget {
        None,
        Resolved,
        Invalid,
    }

    /**
     * Set only by setRequestTarget when host, port or TLS mode differs from before, and carried
     * over by copy.
     */
    var destinationChanged = false
    /**
     * Parse failures clear this and stop parsing at once, so fields after the failure point stay
     * at their defaults.
     */
    var isValid = true
    var isResponse = false
    var httpVersion: String? = null
    var code: Int? = null
    var status: String? = null
    var method: String? = null
    var path: String? = null
    var isConnect = false
    /**
     * Set for CONNECT and by setRequestTarget from the scheme; absoluteURL and setRequestTarget
     * use it to pick the scheme and default port.
     */
    var isSSL = false
    var host: String? = null
    var port: Int? = null
    /**
     * Kept exactly as given by the byte constructor; later edits, toString and toData never read
     * or update it.
     */
    var rawHeader: ByteArray? = null
    /**
     * Keys are always in canonicalName form. No method here stores an empty list, because
     * setHeaderValues removes the key instead.
     */
    private var headers: LinkedHashMap<String, MutableList<String>> = LinkedHashMap()

    /**
     * Decodes the bytes as UTF-8 for parsing and keeps the original bytes in rawHeader.
     */
    constructor(headerData: ByteArray, isResponse: Boolean): this(headerData.toString(Charsets.UTF_8), isResponse) {
        rawHeader = headerData
    }

    constructor(headerString: String, isResponse: Boolean): this() {
        this.isResponse = isResponse
        // Lines split only on CRLF; the empty strings produced by the closing blank line are
        // skipped by the field loop below.
        val headerLines = headerString.split("\r\n")
        if (headerLines.isEmpty()) {
            return
        }
        val firstLine = headerLines[0].split(" ")
        if (firstLine.isEmpty()) {
            return
        }

        if (isResponse) {
            // A response needs a version token and a code, e.g. "HTTP/1.1 200 OK" gives
            // httpVersion "HTTP/1.1", code 200 and status "OK".
            if (firstLine.size < 2 || !firstLine[0].startsWith("HTTP/")) {
                isValid = false
                return
            }
            httpVersion = firstLine[0]
            code = firstLine[1].toIntOrNull()
            if (code == null) {
                isValid = false
                // With a non-numeric code the status keeps everything after the version, e.g.
                // "HTTP/1.1 abc def" gives status "abc def".
                status = firstLine.drop(1).joinToString(" ")
                return
            }
            // Tokens rejoin with single spaces, so "HTTP/1.1 204" gives status "" and a double
            // space before the reason leaves one leading space in status.
            status = firstLine.subList(2, firstLine.size).joinToString(" ")
        } else {
            // Only the first three tokens are used, as method, target and version; any tokens
            // after the third are ignored.
            if (firstLine.size < 3) {
                isValid = false
                return
            }
            method = firstLine[0]
            path = firstLine[1]
            httpVersion = firstLine[2]
        }
        for (idx in 1 until headerLines.size) {
            val line = headerLines[idx]
            if (line.isEmpty()) continue
            // Splitting at the first colon keeps later colons in the value, e.g. "Host:
            // a.com:8080" stores "a.com:8080". Lines with no colon are dropped.
            val separator = line.indexOf(':')
            if (separator < 0) continue
            // The name is not trimmed, so whitespace before the colon becomes part of a separate
            // key.
            val key = parseHeaderKey(line.substring(0, separator))
            val value = line.substring(separator + 1).trim {
                isFieldWhitespace(it)
            }
            // A repeated name appends to the existing list, so the field keeps its first-seen
            // position in the map.
            if (headers[key] != null) {
                headers[key]?.add(value)
            } else {
                headers[key] = mutableListOf(value)
            }
        }
        if (!isResponse) {
            // CONNECT targets are authority-form, so the last colon-separated piece is the port
            // and the rest is the host, e.g. "[::1]:443" gives host "[::1]" and port 443. A target
            // with no colon returns with host and port left null and the header still valid.
            if (method?.uppercase() == "CONNECT") {
                isConnect = true
                isSSL = true
                val components = path?.split(":")
                if (components == null || components.size < 2) return
                val portNumber = components.last().toIntOrNull()
                if (portNumber == null || portNumber !in 1..65535) {
                    isValid = false
                    return
                }
                host = components.dropLast(1).joinToString(":")
                port = portNumber
            } else {
                // Resolution runs first and may rewrite the Host field to the target's own
                // authority, so the loop below compares against that rewritten value.
                resolveNonConnectHostAndPort()
                if (httpVersion?.uppercase() == "HTTP/1.1") {
                    // Turn an absolute-form target that points at a Host header value into origin-form
                    for (rawHost in headers["Host"].orEmpty()) {
                        val absolutePrefix = "http://$rawHost"
                        val requestPath = path ?: return
                        if (!requestPath.startsWith(absolutePrefix, ignoreCase = true)) continue
                        var remainder = requestPath.substring(absolutePrefix.length)
                        // A bracketed IPv6 host has colons inside it, so an explicit port is
                        // detected by "]:" rather than by any colon.
                        val normalizedAuthority = if (rawHost.startsWith("[")) "]:" else ":"
                        val hasExplicitPort = rawHost.contains(normalizedAuthority)
                        val hasDefaultPort = remainder.startsWith(":80") && (remainder.length == 3
                                || remainder[3] == '/'
                                || remainder[3] == '?'
                                || remainder[3] == '#')
                        if (!hasExplicitPort && hasDefaultPort) {
                            remainder = remainder.substring(3)
                        }
                        if (remainder.isEmpty()) {
                            path = "/"
                        } else if (remainder.startsWith("/")) {
                            path = remainder
                        } else if (remainder.startsWith("?") || remainder.startsWith("#")) {
                            path = "/$remainder"
                        } else {
                            continue
                        }
                        break
                    }
                }
            }
        }
    }

    // Tab or any Unicode space separator
    private fun isFieldWhitespace(c: Char): Boolean {
        return c == '\t' || Character.getType(c) == Character.SPACE_SEPARATOR.toInt()
    }

    /**
     * Stores and lookups both go through here, so callers may pass names in any casing.
     */
    private fun parseHeaderKey(key: String): String {
        return canonicalName(key)
    }

    /**
     * Host starts as "" and port as 80, and they stay that way if no source resolves. The sources
     * are tried in order: an absolute URI, then KLHTTPURL.parse, then the Host field.
     */
    private fun resolveNonConnectHostAndPort() {
        host = ""
        port = 80

        val target = path ?: return
        when (resolveHostAndPortFromAbsolutePath(target)) {
            AbsoluteTarget.Resolved -> return
            AbsoluteTarget.Invalid -> {
                isValid = false
                return
            }
            AbsoluteTarget.None -> Unit
        }

        val parsedURL = KLHTTPURL.parse(target)
        if (parsedURL?.host?.isNotEmpty() == true) {
            val rawPort = parsedURL!!.port
            // A port of -1 is treated as absent; any other value outside 1..65535 invalidates the
            // header.
            if (rawPort != -1 && rawPort !in 1..0xFFFF) {
                isValid = false
                return
            }

            host = parsedURL.host
            val normalizedPort = if (rawPort != -1) rawPort else 80
            port = normalizedPort

            // The Host field is rewritten only when the parsed target carried a scheme, and it
            // includes the port only when one was given explicitly.
            if (parsedURL.scheme?.isNotEmpty() == true) {
                replaceHostWithTargetAuthority(parsedURL.host!!, if (rawPort != -1) rawPort else null)
            }
            return
        }

        // Fall back to the first usable Host header
        for (rawHost in headers["Host"].orEmpty()) {
            val parsed = parseHostHeaderValue(rawHost) ?: continue
            host = parsed.first
            port = parsed.second
            return
        }
    }

    private fun resolveHostAndPortFromAbsolutePath(path: String): AbsoluteTarget {
        if (!path.contains("://")) return AbsoluteTarget.None
        val parsed = runCatching { URI(path) }
            .getOrNull()
            ?: return AbsoluteTarget.None
        if (parsed.scheme.isNullOrEmpty() || parsed.host.isNullOrEmpty()) {
            return AbsoluteTarget.None
        }
        if (parsed.port == 0 || parsed.port > 65535) {
            return AbsoluteTarget.Invalid
        }

        host = parsed.host
        port = if (parsed.port > 0) {
            parsed.port
        } else if (parsed.scheme.equals("https", ignoreCase = true)) {
            443
        } else {
            80
        }
        replaceHostWithTargetAuthority(parsed.host, if (parsed.port > 0) parsed.port else null)
        return AbsoluteTarget.Resolved
    }

    /**
     * Bracketed IPv6 keeps its brackets: "[::1]:8080" gives ("[::1]", 8080), "[::1]" defaults to
     * 80, and any other text after ']' is rejected. An unbracketed value with two or more colons
     * is taken whole as the host on port 80. "a.com:" and ":80" return null, and any positive port
     * is accepted.
     */
    private fun parseHostHeaderValue(rawHost: String): Pair<String, Int>? {
        val trimmed = rawHost.trim()
        if (trimmed.isEmpty()) return null
        if (trimmed.startsWith("[")) {
            val end = trimmed.indexOf(']')
            if (end == -1) return null
            val endIndex = end + 1
            val resolvedHost = trimmed.substring(0, endIndex)
            if (endIndex == trimmed.length) {
                return Pair(resolvedHost, 80)
            }
            if (trimmed[endIndex] != ':') return null
            val resolvedPort = trimmed.substring(endIndex + 1).toIntOrNull() ?: return null
            if (resolvedPort <= 0) return null
            return Pair(resolvedHost, resolvedPort)
        }

        val firstColon = trimmed.indexOf(':')
        val lastColon = trimmed.lastIndexOf(':')
        if (firstColon == -1 || firstColon != lastColon) {
            return Pair(trimmed, 80)
        }
        val resolvedHost = trimmed.substring(0, lastColon)
        val resolvedPort = trimmed.substring(lastColon + 1).toIntOrNull() ?: return null
        if (resolvedHost.isEmpty() || resolvedPort <= 0) return null
        return Pair(resolvedHost, resolvedPort)
    }

    /**
     * Does nothing when Host already holds exactly this single value. Otherwise it clears and
     * refills the existing list, so Host keeps its map position and collapses to one value.
     */
    private fun replaceHostWithTargetAuthority(hostName: String, port: Int?) {
        val authority = if (port != null) {
            "$hostName:$port"
        } else {
            hostName
        }
        val existing = headers["Host"]
        if (existing != null && existing.size == 1 && existing[0] == authority) {
            return
        }
        headers["Host"] = if (existing != null) {
            existing.apply {
                clear()
                add(authority)
            }
        } else {
            mutableListOf(authority)
        }
    }

    /**
     * Returns the live map behind a read-only type, so later edits show through it.
     */
    fun allHeaders(): Map<String, List<String>> {
        return headers
    }

    /**
     * The copy round-trips through toString, so rawHeader is not carried over and validity and
     * CONNECT state are re-derived from the text. Host, port, TLS mode and destinationChanged are
     * then overwritten with this header's current values.
     */
    fun copy(): KLHTTPHeader {
        val newHeader = KLHTTPHeader(toString(), isResponse)
        newHeader.isSSL = isSSL
        newHeader.host = host
        newHeader.port = port
        newHeader.destinationChanged = destinationChanged
        return newHeader
    }

    /**
     * Returns only the first of several values.
     */
    fun headerFor(key: String): String? {
        return headers[parseHeaderKey(key)]?.firstOrNull()
    }

    fun headersFor(key: String): List<String>? {
        return headers[parseHeaderKey(key)]
    }

    /**
     * Flattens in map order and then value order, so two Set-Cookie values give two pairs.
     */
    fun headerFields(): List<Pair<String, String>> {
        return headers.flatMap { (key, values) ->
            values.map { key to it }
        }
    }

    fun hasHeader(key: String): Boolean {
        return headers[parseHeaderKey(key)] != null
    }

    /**
     * Replaces every value and moves the field to the end of the serialized order because of the
     * remove; an empty list just removes the field.
     */
    fun setHeaderValues(values: List<String>, key: String) {
        val canonicalKey = parseHeaderKey(key)
        headers.remove(canonicalKey)
        if (values.isNotEmpty()) {
            headers[canonicalKey] = values.toMutableList()
        }
    }

    /** The Content-Length field; null when absent or not a number. Setting null removes it. */
    // The JVM names keep these properties apart from getContentLength()/setContentLength(), which
    // read only the first value and add a field rather than replace it.
    var contentLength: Int?
        @JvmName("contentLengthField") get() = headerFor("Content-Length")?.trim()?.toIntOrNull()
        /**
         * Because setHeaderValues removes the key first, setting this moves Content-Length to the
         * end of the order. The getter accepts negative numbers, unlike getContentLength.
         */
        @JvmName("replaceContentLengthField") set(value) {
            setHeaderValues(if (value == null) emptyList() else listOf(value.toString()), "Content-Length")
        }

    /** The last coding in Transfer-Encoding, which frames the body. */
    val transferCoding: HTTPTransferCoding
        /**
         * Tokens from all values are split on commas, and the last non-empty one decides, e.g.
         * "gzip, chunked" gives Chunked.
         */
        @JvmName("transferCodingField") get() = when (lastCoding("Transfer-Encoding")) {
            null, "" -> HTTPTransferCoding.Empty
            "chunked" -> HTTPTransferCoding.Chunked
            "compress", "x-compress" -> HTTPTransferCoding.Compress
            "deflate" -> HTTPTransferCoding.Deflate
            "gzip", "x-gzip" -> HTTPTransferCoding.GZIP
            else -> HTTPTransferCoding.Unknown
        }

    /** The last coding in Content-Encoding, the one to undo first. */
    val contentCoding: HTTPContentCoding
        @JvmName("contentCodingField") get() = when (lastCoding("Content-Encoding")) {
            null, "", "identity" -> HTTPContentCoding.Empty
            "aes128gcm" -> HTTPContentCoding.AES128GCM
            "br" -> HTTPContentCoding.BR
            "compress", "x-compress" -> HTTPContentCoding.Compress
            "deflate" -> HTTPContentCoding.Deflate
            "exi" -> HTTPContentCoding.Exi
            "gzip", "x-gzip" -> HTTPContentCoding.GZIP
            "zstd" -> HTTPContentCoding.ZSTD
            else -> HTTPContentCoding.Unknown
        }

    /** Close when the Connection field says so, or for HTTP/1.0 without keep-alive. */
    val connection: HTTPConnection
        @JvmName("connectionField") get() {
            // Tokens from every Connection value count, and "close" wins over "keep-alive". With
            // neither present, an exact "HTTP/1.0" version means Close.
            val tokens = headersFor("Connection").orEmpty().flatMap { it.split(',') }.map { it.trim().lowercase() }
            return when {
                "close" in tokens -> HTTPConnection.Close
                "keep-alive" in tokens -> HTTPConnection.KeepAlive
                httpVersion == "HTTP/1.0" -> HTTPConnection.Close
                else -> HTTPConnection.KeepAlive
            }
        }

    private fun lastCoding(key: String): String? =
        headersFor(key)?.flatMap { it.split(',') }?.map { it.trim().lowercase() }?.lastOrNull { it.isNotEmpty() }

    fun removeHeader(key: String) {
        headers.remove(parseHeaderKey(key))
    }

    /**
     * Strips the hop-by-hop proxy fields Proxy-Authenticate, Proxy-Authorization and
     * Proxy-Connection.
     */
    fun removeProxyHeader() {
        for (key in arrayOf("Proxy-Authenticate", "Proxy-Authorization", "Proxy-Connection")) {
            removeHeader(key)
        }
    }

    /**
     * The value comes first and the name second. All earlier values are replaced, and the field
     * moves to the end of the order.
     */
    fun add(header: String, key: String) {
        val canonicalKey = parseHeaderKey(key)
        headers.remove(canonicalKey)
        headers[canonicalKey] = mutableListOf(header)
    }

    /**
     * Appends to an existing field in place, keeping its position.
     */
    fun addMultiple(header: String, key: String) {
        val canonicalKey = parseHeaderKey(key)
        val existing = headers[canonicalKey]
        if (existing != null) {
            existing.add(header)
        } else {
            headers[canonicalKey] = mutableListOf(header)
        }
    }

    /**
     * Only the whole first Connection value is compared, so "keep-alive, Upgrade" or a missing
     * field gives Close whatever the version.
     */
    fun getConnection(): HTTPConnection {
        return if (headerFor("Connection")?.lowercase() == "keep-alive") {
            HTTPConnection.KeepAlive
        } else {
            HTTPConnection.Close
        }
    }

    /**
     * Compares the whole first value, so "gzip, br" and "x-gzip" both give Unknown, unlike the
     * contentCoding property.
     */
    fun getContentCoding(): HTTPContentCoding {
        val raw = headerFor("Content-Encoding") ?: return HTTPContentCoding.Empty
        if (raw.isEmpty()) return HTTPContentCoding.Empty
        return when (raw.lowercase()) {
            "identity" -> HTTPContentCoding.Empty
            "gzip" -> HTTPContentCoding.GZIP
            "deflate" -> HTTPContentCoding.Deflate
            "br" -> HTTPContentCoding.BR
            "compress" -> HTTPContentCoding.Compress
            "exi" -> HTTPContentCoding.Exi
            "zstd" -> HTTPContentCoding.ZSTD
            "aes128gcm" -> HTTPContentCoding.AES128GCM
            else -> HTTPContentCoding.Unknown
        }
    }

    // The first known coding in the list decides; unknown tokens are skipped
    fun acceptContentCoding(type: HTTPContentCoding): Boolean {
        // Reads only the first Accept-Encoding value, with spaces removed and lowercased. A token
        // with parameters such as "gzip;q=0" matches no case and is skipped. With "identity, br,
        // gzip", br decides, so asking for GZIP returns false.
        val raw = headerFor("Accept-Encoding")
        if (raw.isNullOrEmpty()) return false
        for (token in raw.replace(" ", "").lowercase().split(",")) {
            return when (token) {
                "gzip" -> type == HTTPContentCoding.GZIP
                "deflate" -> type == HTTPContentCoding.Deflate
                "br" -> type == HTTPContentCoding.BR
                "compress" -> type == HTTPContentCoding.Compress
                "exi" -> type == HTTPContentCoding.Exi
                "zstd" -> type == HTTPContentCoding.ZSTD
                "aes128gcm" -> type == HTTPContentCoding.AES128GCM
                else -> continue
            }
        }
        return false
    }

    /**
     * Compares the whole first value, so "gzip, chunked" gives Unknown.
     */
    fun getTransferCoding(): HTTPTransferCoding {
        val raw = headerFor("Transfer-Encoding") ?: return HTTPTransferCoding.Empty
        if (raw.isEmpty()) return HTTPTransferCoding.Empty
        return when (raw.lowercase()) {
            "chunked" -> HTTPTransferCoding.Chunked
            "gzip" -> HTTPTransferCoding.GZIP
            "deflate" -> HTTPTransferCoding.Deflate
            "compress" -> HTTPTransferCoding.Compress
            else -> HTTPTransferCoding.Unknown
        }
    }

    fun absoluteURL(): String? {
        val currentHost = host ?: return null
        val currentPort = port ?: return null
        val scheme = if (isSSL) "https" else "http"
        val displayHost = KLNetworkUtils.ipFormat(currentHost)
        val portSuffix = when {
            isSSL && currentPort == 443 -> ""
            !isSSL && currentPort == 80 -> ""
            else -> ":$currentPort"
        }
        return "$scheme://$displayHost$portSuffix${path ?: "/"}"
    }

    /**
     * Returns the origin-form path without changing state. Targets that are not absolute URLs,
     * such as "*", come back unchanged.
     */
    fun relativePath(): String? {
        val currentPath = path
        if (currentPath != null && currentPath.isNotEmpty() && currentPath.first() != '/') {
            return urlMatchRelativePath(currentPath) ?: currentPath
        }
        return currentPath
    }

    /**
     * The in-place form of relativePath; path is left alone unless it is an absolute URL.
     */
    fun rewriteToRelativePath() {
        val currentPath = path
        if (!currentPath.isNullOrEmpty() && currentPath.first() != '/') {
            urlMatchRelativePath(currentPath)?.let { path = it }
        }
    }

    private fun urlMatchRelativePath(urlString: String): String? {
        if (!KLHTTPMatchURL.isAbsoluteURL(urlString)) {
            return null
        }
        val authorityStart = urlString.indexOf("://") + 3
        if (authorityStart >= urlString.length) {
            return "/"
        }
        val pathStart = urlString.indexOfAny(charArrayOf('/', '?', '#'), authorityStart)
        if (pathStart < 0) {
            return "/"
        }
        val suffix = urlString.substring(pathStart)
        return if (suffix.startsWith("?") || suffix.startsWith("#")) "/$suffix" else suffix
    }

    /**
     * Only the first value is checked, since the loop breaks after one pass. "  12 " gives 12,
     * while "-1" or a non-number gives null.
     */
    fun getContentLength(): Int? {
        for (raw in headers["Content-Length"] ?: return null) {
            raw.trim().toIntOrNull()?.takeIf { it >= 0 }?.let { return it }
            break
        }
        return null
    }

    /**
     * Null removes the field; otherwise the number replaces all values through add.
     */
    fun setContentLength(length: Int?) {
        if (length == null) removeHeader("Content-Length") else add(length.toString(), "Content-Length")
    }

    /**
     * An origin-form target is accepted only when a non-empty host is already known, and host,
     * port, TLS mode and Host stay as they are. Otherwise only absolute http or https URLs are
     * accepted.
     */
    fun setRequestTarget(requestTarget: String): Boolean {
        if (requestTarget.isEmpty()) return false
        if (requestTarget.startsWith("/")) {
            if (host.isNullOrEmpty()) return false
            path = requestTarget
            return true
        }
        if (!requestTarget.startsWith("http://", ignoreCase = true) &&
            !requestTarget.startsWith("https://", ignoreCase = true)
        ) {
            return false
        }

        val url = KLHTTPURL.parse(requestTarget) ?: return false
        val targetScheme = url.scheme ?: return false
        val targetHost = url.host ?: return false
        if (targetHost.isEmpty()) return false

        if (!targetScheme.equals("http", ignoreCase = true) &&
            !targetScheme.equals("https", ignoreCase = true)
        ) {
            val level = KLLogLevel.Warning
            // The warning is logged only when its priority falls within the file log level and
            // some log section is enabled.
            if (level.priority <= KLLogManager.fileLogLevel.priority &&
                KLLogManager.logSection != KLLogSection.None.mask
            ) {
                KLLogManager.logFromCaller(
                    { "URL rewrite skipped: replacement scheme '$targetScheme' is not http(s)" },
                    level
                )
            }
            return false
        }

        val targetPort = if (url.port > 0) {
            url.port
        } else if (targetScheme.equals("https", ignoreCase = true)) {
            443
        } else {
            80
        }
        val wantsSSL = targetScheme.equals("https", ignoreCase = true)
        val currentHost = host ?: ""
        // With no port yet, the current default follows the TLS mode.
        val currentPort = port ?: if (isSSL) 443 else 80
        val hostsEqual = targetHost.equals(currentHost, ignoreCase = true)
        val portsEqual = targetPort == currentPort
        val modeEqual = wantsSSL == isSSL
        destinationChanged = !hostsEqual || !portsEqual || !modeEqual

        val relativePath = url.relativePath
        // The new path is "/" followed by the parsed relativePath, or just "/" when that is empty.
        path = if (relativePath.isEmpty()) "/" else "/$relativePath"
        host = targetHost
        port = targetPort
        isSSL = wantsSSL

        var authority = KLNetworkUtils.ipFormat(targetHost)
        if (!(wantsSSL && targetPort == 443 || !wantsSSL && targetPort == 80)) {
            authority += ":$targetPort"
        }
        add(authority, "Host")
        return true
    }

    /**
     * Replaces any Connection and Keep-Alive values with "close" and "max=1".
     */
    fun pipeliningModify() {
        add("close", "Connection")
        add("max=1", "Keep-Alive")
    }

    /**
     * Kotlin's toByteArray defaults to UTF-8.
     */
    fun toData(): ByteArray {
        return toString().toByteArray()
    }

    /**
     * The head is built from parsed state, not rawHeader: a null path prints "/", each repeated
     * value gets its own line, and the blank line ends the head.
     */
    override fun toString(): String {
        var output = if (isResponse) {
            "$httpVersion $code $status\r\n"
        } else {
            "$method ${path ?: "/"} $httpVersion\r\n"
        }
        for ((key, values) in headers) {
            for (value in values) {
                output += "$key: $value\r\n"
            }
        }
        output += "\r\n"
        return output
    }

    companion object {
        // Upper-cases the first letter of each letter run and lower-cases the rest
        fun canonicalName(key: String): String {
            // For example, "content-TYPE" gives "Content-Type" and "x1abc" gives "X1Abc", since
            // digits start a new run. An apostrophe, caret or backtick is copied without starting
            // one, so "it's" gives "It's".
            val builder = StringBuilder(key.length)
            var upperNext = true
            for (character in key) {
                if (character == '\'' || character == '^' || character == '`') {
                    builder.append(character)
                } else if (character.isLetter()) {
                    builder.append(if (upperNext) character.uppercaseChar() else character.lowercaseChar())
                    upperNext = false
                } else {
                    builder.append(character)
                    upperNext = true
                }
            }
            return builder.toString()
        }
    }
}
