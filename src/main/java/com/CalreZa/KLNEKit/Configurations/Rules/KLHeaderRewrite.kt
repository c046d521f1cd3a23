/*
 * Parses one header-rewrite rule line into a case-insensitive URL regex, a request or response
 * direction, an action type and its arguments, and applies that action to KLHTTPHeader objects.
 * The constructor tokenizes the line, skips an optional http-request or http-response prefix, and
 * calls setError then throws on any malformed part. matches tests a header's URLs against the
 * regex, applyTo rewrites a copy of the header, and toConfigurationString renders the rule back
 * into line form, optionally redacting values of sensitive headers.
 */
package com.CalreZa.KLNEKit.Configurations.Rules

import com.CalreZa.KLNEKit.Manager.KLLogManager
import com.CalreZa.KLNEKit.Network.KLHTTPHeader
import com.CalreZa.KLNEKit.Network.KLHTTPMatchURL
import java.util.Locale

class KLHeaderRewrite: KLLine {

    @Throws(Exception::class)
    constructor(lineNum: Int = 0, oriString: String, noComment: Boolean = false) : super(lineNum, oriString, noComment) {
        if (oriString.isBlank()) {
            setError("Header rewrite empty")
            throw Exception()
        }

        var line0 = oriString
        // Unless noComment is set, contentOfSpaceSeparatedLine splits off trailing comment text,
        // which is kept in comment and echoed by toConfigurationString.
        if (!noComment) {
            val contentOfLines = contentOfSpaceSeparatedLine(oriString, false)
            line0 = contentOfLines.first
            comment = contentOfLines.second
        }
        val fields = tokenize(line0)
        if (fields.size < 3) {
            setError("Header rewrite illegal")
            throw Exception()
        }

        var fieldIndex = 0
        val rawType = fields[fieldIndex].lowercase(Locale.ROOT)
        when (rawType) {
            "http-request", "http-response" -> {
                fieldIndex += 1
            }
        }

        val urlPatternIndex = fieldIndex++
        val actionIndex = fieldIndex++
        val paramIndex = fieldIndex++

        // Direction given by the line prefix; a "header-response-" action overrides it
        var lineDirection = KLHeaderRewriteDirection.Request
        if (rawType == "http-response") {
            lineDirection = KLHeaderRewriteDirection.Response
        }

        // Guarantees at least one argument token after the action; with a prefix, three fields
        // alone fail here.
        if (fields.size <= paramIndex) {
            setError("Header rewrite illegal")
            throw Exception()
        }

        urlRegex = fields[urlPatternIndex]
        if (urlRegex.isEmpty()) {
            setError("Header rewrite empty")
            throw Exception()
        }

        // Compiled case-insensitively and used unanchored by matches; an invalid pattern throws
        // from toRegex without calling setError.
        regex = urlRegex.toRegex(RegexOption.IGNORE_CASE)
        val action = fields[actionIndex].lowercase(Locale.ROOT)
        // A header-response- action forces Response direction even on an http-request line and is
        // normalized, so header-response-del becomes header-del.
        val normalizedAction = when {
            action.startsWith("header-response-") -> {
                direction = KLHeaderRewriteDirection.Response
                "header-" + action.removePrefix("header-response-")
            }
            else -> {
                direction = lineDirection
                action
            }
        }

        when (normalizedAction) {
            "header-add" -> {
                // Needs the header name plus at least one value token; the remaining tokens are
                // rejoined with single spaces, so extra whitespace inside the value collapses.
                if (fields.size < paramIndex + 2) {
                    setError("Header rewrite parameters not enough")
                    throw Exception()
                }
                type = KLHeaderRewriteType.Add
                parameter = fields[paramIndex]
                value = joinedValue(fields, paramIndex + 1)
            }
            "header-del" -> {
                // Delete takes exactly the header name; any extra token is rejected.
                if (fields.size != paramIndex + 1) {
                    setError("Header rewrite parameters not enough")
                    throw Exception()
                }
                type = KLHeaderRewriteType.Delete
                parameter = fields[paramIndex]
            }
            "header-replace" -> {
                if (fields.size < paramIndex + 2) {
                    setError("Header rewrite parameters not enough")
                    throw Exception()
                }
                type = KLHeaderRewriteType.Replace
                parameter = fields[paramIndex]
                value = joinedValue(fields, paramIndex + 1)
            }
            "header-replace-regex" -> {
                // Needs name, pattern and replacement; surrounding double quotes are stripped from
                // the pattern and from the joined replacement as a whole.
                if (fields.size < paramIndex + 3) {
                    setError("Header rewrite parameters not enough")
                    throw Exception()
                }
                type = KLHeaderRewriteType.ReplaceRegex
                parameter = fields[paramIndex]
                pattern = unquoted(fields[paramIndex + 1])
                value = unquoted(joinedValue(fields, paramIndex + 2))
                // The value pattern is compiled case-sensitively, unlike the URL regex, and an
                // invalid one becomes null so it is reported as an error.
                valueRegex = runCatching { pattern?.toRegex() }.getOrNull()
                if (valueRegex == null) {
                    setError("Header rewrite illegal value regex")
                    throw Exception()
                }
            }
            else -> {
                setError("Header rewrite has an unknown action")
                throw Exception()
            }
        }
    }

    @Throws(Exception::class)
    constructor(oriString: String): this(-1, oriString, false)

    @Throws(Exception::class)
    constructor(line: KLLine): this(line.lineNum, line.oriString, line.noComment)

    var id = 0
    var type = KLHeaderRewriteType.Unknown
    var direction = KLHeaderRewriteDirection.Request
    var urlRegex = ""
    var parameter = ""
    var value = ""
    var pattern: String? = null

    private var regex: Regex? = null
    private var valueRegex: Regex? = null

    /**
     * Works on a copy so the caller's header is not modified here. Add writes unconditionally,
     * while Replace and ReplaceRegex write only when the header already exists.
     */
    fun applyTo(header: KLHTTPHeader): KLHTTPHeader {
        val transformed = header.copy()
        when (type) {
            KLHeaderRewriteType.Add -> transformed.add(value, parameter)
            KLHeaderRewriteType.Delete -> transformed.removeHeader(parameter)
            KLHeaderRewriteType.Replace -> {
                if (transformed.hasHeader(parameter)) {
                    transformed.add(value, parameter)
                }
            }
            KLHeaderRewriteType.ReplaceRegex -> {
                val regex = valueRegex
                if (regex != null && transformed.hasHeader(parameter)) {
                    // Every match in the current value is replaced and the replacement may
                    // reference groups: pattern v(\d) with value w$1 turns "v1 v2" into "w1 w2".
                    val oldValue = transformed.headerFor(parameter) ?: ""
                    transformed.add(regex.replace(oldValue, value), parameter)
                }
            }
            KLHeaderRewriteType.Unknown -> {
                // Keep the source headers unchanged for unknown actions.
            }
        }
        return transformed
    }

    /**
     * True when any URL from KLHTTPMatchURL.matchURLs contains a match of the URL regex anywhere;
     * no URLs, or no compiled regex, gives false.
     */
    fun matches(header: KLHTTPHeader): Boolean {
        val regex = regex ?: return false
        val matchedUrls = KLHTTPMatchURL.matchURLs(header)
        if (matchedUrls.isEmpty()) return false
        return matchedUrls.any { regex.containsMatchIn(it) }
    }

    fun toConfigurationString(redacted: Boolean): String {
        // Redaction applies only when requested and KLLogManager reports the header name as
        // sensitive; otherwise values and comment appear verbatim.
        val shouldRedact = redacted && KLLogManager.headerNameIsSensitive(parameter)
        val renderedValue = if (shouldRedact) "<redacted>" else value
        val renderedPattern = if (shouldRedact) "<redacted>" else pattern
        // An http-request or http-response prefix is not written back; Response direction is
        // carried by the header-response- action form, which the constructor reads again.
        val responsePrefix = if (direction == KLHeaderRewriteDirection.Response) "header-response" else "header"
        val body = when (type) {
            KLHeaderRewriteType.Add -> "$urlRegex $responsePrefix-add $parameter $renderedValue"
            KLHeaderRewriteType.Delete -> "$urlRegex $responsePrefix-del $parameter"
            KLHeaderRewriteType.Replace -> "$urlRegex $responsePrefix-replace $parameter $renderedValue"
            KLHeaderRewriteType.ReplaceRegex -> "$urlRegex $responsePrefix-replace-regex $parameter \"${renderedPattern ?: ""}\" \"$renderedValue\""
            KLHeaderRewriteType.Unknown -> return ""
        }
        // A null or empty comment yields the body alone.
        val suffix = comment?.takeIf { it.isNotEmpty() } ?: return body
        if (!shouldRedact) {
            return "$body // $suffix"
        }
        // Besides the full value and pattern, their pieces split on spaces, tabs and quotes are
        // scrubbed from the comment when at least three characters long, so value "Bearer abc123"
        // also hides "Bearer" and "abc123".
        val redactionValues = listOf(value, pattern ?: "")
        val redactedComment = KLLogManager.textRedactingValues(
            suffix,
            redactionValues + redactionValues
                .flatMap { it.split(' ', '\t', '"', '\'') }
                .filter { it.length >= 3 },
        )
        return "$body // $redactedComment"
    }

    override fun toString(): String = toConfigurationString(redacted = false)

    private fun joinedValue(fields: List<String>, startIndex: Int): String {
        return fields.drop(startIndex).joinToString(" ")
    }

    private fun unquoted(value: String): String {
        // Strips only one enclosing pair of double quotes; a lone quote character is returned
        // unchanged.
        return if (value.length >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
            value.substring(1, value.length - 1)
        } else {
            value
        }
    }

    // Splits on spaces and tabs outside double quotes; the quotes stay in the tokens.
    private fun tokenize(line: String): List<String> {
        val tokens = mutableListOf<String>()
        val current = StringBuilder()
        var inQuotes = false

        for (char in line) {
            when {
                // Quotes toggle the in-quote state and stay in the token; an unbalanced quote
                // makes the rest of the line one token, so the line a "b c yields the tokens a and
                // "b c.
                char == '"' -> {
                    inQuotes = !inQuotes
                    current.append(char)
                }
                (char == ' ' || char == '\t') && !inQuotes -> {
                    if (current.isNotEmpty()) {
                        tokens += current.toString()
                        current.setLength(0)
                    }
                }
                else -> current.append(char)
            }
        }

        if (current.isNotEmpty()) {
            tokens += current.toString()
        }
        return tokens
    }
}
