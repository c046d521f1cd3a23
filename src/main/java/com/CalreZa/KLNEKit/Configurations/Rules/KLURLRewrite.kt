/*
 * Parses one URL rewrite rule line into a case-insensitive regex, a replacement value and an
 * action type, then applies that rule to requests. The constructor splits the line into tokens,
 * chooses the action type and compiles the regex that every later match uses. When a request
 * matches, the value template is expanded against the match. For the header action, the result is
 * resolved into a new host, port, path and scheme and written back into the request header; for
 * 302 and 307 it becomes a redirect response. The reject actions return fixed raw HTTP responses.
 */
package com.CalreZa.KLNEKit.Configurations.Rules

import com.CalreZa.KLNEKit.Manager.KLLogLevel
import com.CalreZa.KLNEKit.Manager.KLLogManager
import com.CalreZa.KLNEKit.Manager.KLLogSection
import com.CalreZa.KLNEKit.Network.KLHTTPHeader
import com.CalreZa.KLNEKit.Network.KLHTTPMatchURL
import com.CalreZa.KLNEKit.Utils.KLNetworkUtils
import com.CalreZa.KLNEKit.Utils.KLUtils
import java.util.Locale

class KLURLRewrite : KLLine {
    var id: Int = 0

    var type: KLURLRewriteType = KLURLRewriteType.Unknown
    var urlRegex: String = ""
    var value: String = ""

    /**
     * Lines built from a bare string get line number -1.
     */
    constructor(oriString: String) : this(-1, oriString, false)

    constructor(line: KLLine) : this(line.lineNum, line.oriString, line.noComment)

    constructor(lineNum: Int = 0, oriString: String, noComment: Boolean = false) : super(
        lineNum,
        oriString,
        noComment
    ) {
        // Each parse failure records its reason with setError and then throws a bare Exception, so
        // callers must catch it and read the reason from the line rather than from the exception.
        if (oriString.isBlank()) {
            super.setError("URL rewrite empty")
            throw Exception()
        }

        val tokens = ArrayList<String>()
        for (i in whitespaceSeparatedTokens(oriString)) {
            if (i.startsWith("#") || i.startsWith(";") || i.startsWith("//")) break
            tokens.add(i)
        }
        // A rule needs at least a regex and one more token.
        if (tokens.size < 2) {
            super.setError("URL illegal")
            throw Exception()
        }

        urlRegex = tokens[0]
        if (urlRegex.isEmpty()) {
            super.setError("URL empty")
            throw Exception()
        }

        // Compiled once here; every match and rewrite in this class reuses this case-insensitive
        // pattern.
        regex = urlRegex.toRegex(RegexOption.IGNORE_CASE)

        // With exactly two tokens, a reject keyword sets that reject type with an empty value, and
        // any other second token becomes the value of a header rewrite.
        if (tokens.size == 2) {
            val reject = kLURLRewriteRejectTypeForKeyword(tokens[1])
            if (reject != null) {
                type = reject
                value = ""
            } else {
                type = KLURLRewriteType.Header
                value = tokens[1]
            }
        } else {
            // With three or more tokens, the second token is the value and the third must be an
            // action keyword; any further tokens are ignored.
            value = tokens[1]
            val actionType = kLURLRewriteTypeForKeyword(tokens[2])
            if (actionType == null) {
                super.setError(
                    "URL Rewrite type '${tokens[2]}' is not a rewrite action -- a URL Rewrite line can rewrite or reject, not route; write a URL-REGEX rule to send matching requests to a policy"
                )
                throw Exception()
            }
            type = actionType
        }
    }

    /**
     * The class has no primary constructor, so this initializer runs before the constructor body
     * and does not overwrite the regex compiled above.
     */
    private var regex: Regex? = null

    // Returns the first candidate URL of the request that the rule's regex matches.
    fun matchedURL(request: KLHTTPHeader): String? {
        return matchedURL(KLHTTPMatchURL.matchURLs(request))
    }

    /**
     * Empty candidates are skipped, and containsMatchIn accepts a match anywhere in the URL unless
     * the pattern itself is anchored; the candidate list's order decides which URL wins.
     */
    fun matchedURL(candidates: List<String>): String? {
        val compiled = regex ?: return null
        return candidates.firstOrNull { it.isNotEmpty() && compiled.containsMatchIn(it) }
    }

    // Rule text for log messages, redacted and capped at 160 characters.
    internal fun ruleSummary(): String =
        KLLogManager.redactedString(toString(), 160)

    /**
     * When no location is given or the regex doesn't match it, the raw value template is sent
     * unexpanded; the response has an empty body and asks for the connection to close.
     */
    private fun redirectResponse(status: String, location: String?): ByteArray {
        val rewritten = rewrittenURL(location) ?: value
        return "HTTP/1.1 $status\r\nLocation: $rewritten\r\nContent-Length: 0\r\nConnection: close\r\n\r\n"
            .toByteArray(Charsets.UTF_8)
    }

    /**
     * Holds the output of splitAbsoluteURL, where port is always filled in, either explicitly or
     * from the scheme default.
     */
    class SplitURL(val scheme: String, val host: String, val port: Int, val path: String)

    /**
     * Changes the header in place and returns the same object; nothing changes for other action
     * types or when no URL matches.
     */
    fun handleHTTPHeader(header: KLHTTPHeader): KLHTTPHeader {
        if (type != KLURLRewriteType.Header) return header
        applyMapRemote(header, matchedURL(header))
        return header
    }

    /**
     * An unknown request port is passed on as 0, so mapRemoteTarget falls back to the scheme's
     * default port.
     */
    fun applyMapRemote(header: KLHTTPHeader, matchedURL: String?): KLURLRewriteTarget? {
        if (type != KLURLRewriteType.Header) return null
        val target = mapRemoteTarget(matchedURL, header.host, header.port ?: 0, header.isSSL) ?: return null

        header.path = target.path
        header.host = target.host
        header.port = target.port
        header.isSSL = target.isSSL
        header.destinationChanged = target.destinationChanged
        val formattedHost = KLNetworkUtils.ipFormat(target.host)
        // The Host header leaves out the port when it is the scheme default or not positive, so
        // https on port 443 gives "b.com" and http on port 8080 gives "b.com:8080".
        header.add(
            if ((target.isSSL && target.port == 443) || (!target.isSSL && target.port == 80) || target.port <= 0) {
                formattedHost
            } else {
                "$formattedHost:${target.port}"
            },
            "Host"
        )
        return target
    }

    /**
     * Without a location this sends the value as written; with one, the location is rewritten
     * through the regex first.
     */
    fun handleHTTP302(location: String? = null): ByteArray =
        location.let { redirectResponse("302 Found", it) }

    fun handleHTTP307(location: String? = null): ByteArray =
        location.let { redirectResponse("307 Temporary Redirect", it) }

    /**
     * Uses the given location verbatim, with no regex rewrite and no fallback to the value.
     */
    fun handleHTTP307WithLocation(location: String): ByteArray {
        return "HTTP/1.1 307 Temporary Redirect\r\nLocation: $location\r\nContent-Length: 0\r\nConnection: close\r\n\r\n"
            .toByteArray(Charsets.UTF_8)
    }

    /**
     * Sends only a status line with no headers and no body.
     */
    fun handleReject(): ByteArray =
        "HTTP/1.1 503 Service Unavailable\r\n\r\n".toByteArray(Charsets.UTF_8)

    fun handleReject200(): ByteArray =
        "HTTP/1.1 200 OK\r\nContent-Length: 0\r\n\r\n".toByteArray(Charsets.UTF_8)

    /**
     * Content-Length 2 matches the two-byte body "[]"; the reject-dict response below is built the
     * same way with "{}".
     */
    fun handleRejectArray(): ByteArray =
        "HTTP/1.1 200 OK\r\nContent-Type: application/json; charset=utf-8\r\nContent-Length: 2\r\n\r\n[]"
            .toByteArray(Charsets.UTF_8)

    fun handleRejectDict(): ByteArray =
        "HTTP/1.1 200 OK\r\nContent-Type: application/json; charset=utf-8\r\nContent-Length: 2\r\n\r\n{}"
            .toByteArray(Charsets.UTF_8)

    fun handleRejectImg(): ByteArray {
        val gif = byteArrayOf(
            71, 73, 70, 56, 57, 97, 1, 0, 1, 0, 128.toByte(), 0, 0, 255.toByte(), 255.toByte(), 255.toByte(),
            0, 0, 0, 33, 249.toByte(), 4, 0, 0, 0, 0, 0,
            44, 0, 0, 0, 0, 1, 0, 1, 0, 0,
            2, 2, 68, 1, 0, 59
        )
        // The fixed Content-Length must stay equal to the size of the byte array above if that
        // array is changed.
        val header = "HTTP/1.1 200 OK\r\nContent-Type: image/gif\r\nContent-Length: 43\r\n\r\n".toByteArray(Charsets.UTF_8)
        return header + gif
    }

    /**
     * Sends exactly the same bytes as the reject-img response.
     */
    fun handleRejectTinyGif(): ByteArray =
        handleRejectImg()

    fun matches(header: KLHTTPHeader): Boolean {
        return matchedURL(header) != null
    }

    // Splits on whitespace, dropping empty tokens.
    private fun whitespaceSeparatedTokens(input: String): List<String> {
        // A start of -1 means the scan is between tokens; otherwise it marks where the current
        // token began, so "  a  b" gives ["a", "b"].
        val tokens = ArrayList<String>()
        var start = -1
        for (index in input.indices) {
            val char = input[index]
            if (char.isWhitespace()) {
                if (start >= 0) {
                    tokens.add(input.substring(start, index))
                    start = -1
                }
            } else if (start < 0) {
                start = index
            }
        }
        // Adds the last token when the input does not end in whitespace.
        if (start >= 0) tokens.add(input.substring(start))
        return tokens
    }

    // Resolves where a 'header' rewrite sends the request; null when the rule doesn't apply
    // or the replacement can't be used as a destination.
    internal fun mapRemoteTarget(
        matchedURL: String?,
        requestHost: String?,
        requestPort: Int,
        requestIsSSL: Boolean
    ): KLURLRewriteTarget? {
        if (type != KLURLRewriteType.Header) return null

        val replacement = rewrittenURL(matchedURL)
        if (replacement.isNullOrEmpty()) return null
        // A request port of 0 or less is replaced by the scheme default, for example 443 for an
        // SSL request with port 0.
        val fallbackPort = if (requestPort > 0) requestPort else if (requestIsSSL) 443 else 80

        val scheme: String?
        val host: String?
        val port: Int?
        val path: String?
        if (KLHTTPMatchURL.isAbsoluteURL(replacement)) {
            val parts = splitAbsoluteURL(replacement)
            if (parts == null) {
                // An absolute replacement that can't be split into host, port and path is skipped
                // and logged (e.g. `https://host:99999/` is invalid → dropped here).
                if (KLLogLevel.Warning.priority <= KLLogManager.fileLogLevel.priority && KLLogManager.logSection != KLLogSection.None.mask) {
                    KLLogManager.logFromCaller({ "URL rewrite skipped: replacement is not a dialable URL, rule: ${ruleSummary()}" }, KLLogLevel.Warning)
                }
                return null
            }
            scheme = parts.scheme
            if (scheme != "http" && scheme != "https") {
                if (KLLogLevel.Warning.priority <= KLLogManager.fileLogLevel.priority && KLLogManager.logSection != KLLogSection.None.mask) {
                    KLLogManager.logFromCaller({ "URL rewrite skipped: replacement scheme '$scheme' is not http(s), rule: ${ruleSummary()}" }, KLLogLevel.Warning)
                }
                return null
            }
            host = parts.host
            port = parts.port
            path = parts.path
        } else {
            // A relative replacement must be an absolute path such as "/v2/x", which keeps the
            // request's host, port and scheme and replaces only the path.
            if (!replacement.startsWith("/")) {
                if (KLLogLevel.Warning.priority <= KLLogManager.fileLogLevel.priority && KLLogManager.logSection != KLLogSection.None.mask) {
                    KLLogManager.logFromCaller({ "URL rewrite skipped: 'header' replacement must be an absolute URL or an absolute path, rule: ${ruleSummary()}" }, KLLogLevel.Warning)
                }
                return null
            }
            // A path-only rewrite needs the request's host, because it has no host of its own.
            if (requestHost.isNullOrEmpty()) return null

            host = requestHost
            port = fallbackPort
            scheme = if (requestIsSSL) "https" else "http"
            path = replacement
        }

        // Both branches assign host before this point, so the !! and the one on port below cannot
        // fail.
        val resolvedHost = host!!
        val resolvedPath = if (path.isNullOrEmpty()) "/" else path
        val sameHost = !requestHost.isNullOrEmpty() && resolvedHost.equals(requestHost, ignoreCase = true)
        val destinationChanged = !sameHost || port != fallbackPort || scheme != if (requestIsSSL) "https" else "http"

        return KLURLRewriteTarget(
            replacement,
            resolvedHost,
            port!!,
            resolvedPath,
            scheme == "https",
            destinationChanged
        )
    }

    // Applies the rule's regex to the matched URL, expanding the value template for each match;
    // null when nothing matches.
    fun rewrittenURL(matchedURL: String?): String? {
        // A URL that doesn't match gives null rather than coming back unchanged.
        if (matchedURL.isNullOrEmpty()) return null
        val compiled = regex ?: return null
        if (!compiled.containsMatchIn(matchedURL)) return null
        return compiled.replace(matchedURL) { match2 -> expandTemplate(value, match2) }
    }

    override fun toString(): String {
        // Rebuilds the rule from its parsed parts, so trailing comments and any extra tokens from
        // the original line are not included.
        val actions = "$urlRegex $value"
        return when (this.type) {
            KLURLRewriteType.C302 -> actions + " 302"
            KLURLRewriteType.C307 -> actions + " 307"
            KLURLRewriteType.Header -> actions + " header"
            KLURLRewriteType.Reject -> actions + " reject"
            KLURLRewriteType.RejectArray -> actions + " reject-array"
            KLURLRewriteType.RejectDict -> actions + " reject-dict"
            KLURLRewriteType.RejectImg -> actions + " reject-img"
            KLURLRewriteType.RejectTinyGif -> actions + " reject-tinygif"
            KLURLRewriteType.Reject200 -> actions + " reject-200"
            KLURLRewriteType.Unknown -> actions
        }
    }

    companion object {
        // Splits an absolute URL into scheme, host, port and path; null when the authority is not usable.
        private fun splitAbsoluteURL(url: String): SplitURL? {
            val separator = url.indexOf("://")
            // A separator at index 0 or no separator at all means there is no scheme, and the URL
            // is rejected.
            if (separator <= 0) return null
            val scheme = url.substring(0, separator).lowercase(Locale.ROOT)
            val afterScheme = url.substring(separator + 3)
            // The path starts at the first '/', '?' or '#'; a path that begins with '?' or '#'
            // gets a leading slash, so "b.com?q" gives path "/?q".
            val pathStart = afterScheme.indexOfAny(charArrayOf('/', '?', '#'))
            var authority: String
            var path: String
            if (pathStart >= 0) {
                authority = afterScheme.substring(0, pathStart)
                val rawPath = afterScheme.substring(pathStart)
                path = if (rawPath.startsWith("/")) rawPath else "/$rawPath"
            } else {
                authority = afterScheme
                path = "/"
            }
            val userInfo = authority.lastIndexOf('@')
            if (userInfo >= 0) authority = authority.substring(userInfo + 1)

            var host: String
            var port: Int
            var explicitPort: Boolean
            if (authority.isEmpty()) {
                return null
            } else if (authority.startsWith("[")) {
                val end = authority.indexOf(']')
                // A closing bracket at index below 2 means there is nothing inside the brackets
                // (for example "[]"), or that no closing bracket exists.
                if (end < 2) return null
                host = authority.substring(1, end)
                val tail = authority.substring(end + 1)
                if (tail.isEmpty()) {
                    port = 0
                    explicitPort = false
                } else {
                    if (!tail.startsWith(":")) return null
                    // The bracketed form reads the port leniently, so ":80x" gives 80 and ":x"
                    // gives 0, which the range check below then rejects.
                    port = objcIntegerValue(tail.substring(1))
                    explicitPort = true
                }
            } else {
                // For "b.com:8080" the host is "b.com" and the port is 8080; an empty or non-digit
                // port such as "b.com:" rejects the URL.
                val portSeparator = authority.lastIndexOf(':')
                if (portSeparator < 0) {
                    host = authority
                    port = 0
                    explicitPort = false
                } else {
                    val tail = authority.substring(portSeparator + 1)
                    if (tail.isEmpty() || !tail.all { it.isDigit() }) return null
                    port = tail.toIntOrNull() ?: return null
                    host = authority.substring(0, portSeparator)
                    explicitPort = true
                }
            }

            host = formatURLHost(host)
            // An explicit port must be between 1 and 65535, so "b.com:99999" parses but is
            // rejected here.
            if (host.isEmpty() || (explicitPort && (port <= 0 || port > 65535))) return null
            // A port of 0 is only a placeholder until here; without an explicit port, https gets
            // 443 and every other scheme gets 80.
            if (!explicitPort) port = if (scheme == "https") 443 else 80
            return SplitURL(scheme, host, port, path)
        }

        private fun formatURLHost(host: String): String {
            // Brackets are removed only when what they enclose passes KLUtils.isIPv6; otherwise
            // the host is returned as given.
            if (host.length >= 2 && host.startsWith("[") && host.endsWith("]")) {
                val inner = host.substring(1, host.length - 1)
                if (KLUtils.isIPv6(inner)) {
                    return inner
                }
            }
            return host
        }

        // Parses a leading integer like Objective-C's integerValue: optional whitespace and sign,
        // then digits; anything else gives 0.
        private fun objcIntegerValue(input: String): Int {
            // " 12abc" gives 12, "abc" gives 0, and a number too big for an Int also gives 0
            // because toIntOrNull returns null.
            return Regex("^\\s*[+-]?\\d+").find(input)?.value?.trim()?.toIntOrNull() ?: 0
        }

        // Expands $n group references and backslash escapes in the replacement template.
        internal fun expandTemplate(template: String, match: MatchResult): String {
            // A template with no '$' or backslash can be returned as is, without walking through
            // it.
            if (!template.contains('$') && !template.contains('\\')) return template
            val groups = match.groupValues
            val groupCount = groups.size - 1
            val output = StringBuilder(template.length + 16)
            var index = 0
            while (index < template.length) {
                val char = template[index]
                // A backslash copies the next character literally, so "\$1" gives "$1"; a lone
                // backslash at the end is copied as it is.
                if (char == '\\' && index + 1 < template.length) {
                    output.append(template[index + 1])
                    index += 2
                    continue
                }
                // A '$' that is not followed by a digit is kept as literal text.
                if (char != '$' || index + 1 >= template.length || !template[index + 1].isDigit()) {
                    output.append(char)
                    index += 1
                    continue
                }
                var groupIndex = template[index + 1] - '0'
                index += 2
                // Digits are taken greedily while the number still names an existing group: with
                // 12 groups, "$12" means group 12, but with 3 groups it means group 1 followed by
                // a literal "2".
                while (index < template.length && template[index].isDigit()) {
                    val next = groupIndex * 10 + (template[index] - '0')
                    if (next > groupCount) break
                    groupIndex = next
                    index += 1
                }
                // A reference to a group that doesn't exist, such as "$5" with only two groups,
                // produces nothing; "$0" inserts the whole match, and a group that did not take
                // part in the match inserts an empty string.
                if (groupIndex <= groupCount) output.append(groups[groupIndex])
            }
            return output.toString()
        }
    }
}
