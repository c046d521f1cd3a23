package com.CalreZa.KLNEKit.Configurations.Rules

import com.fasterxml.jackson.databind.ObjectMapper
import com.CalreZa.KLNEKit.Utils.KLJSONPath
import java.util.Locale

/**
 * One [Body Rewrite] line: "<type> <url-regex> <arguments>". http-request and http-response take
 * regex/replacement pairs applied to the body text; the -jq types take one jq program; the
 * -jsonpath types take a "$.path" and the JSON value stored there.
 */
class KLBodyRewrite private constructor(lineNum: Int, oriString: String) : KLLine(lineNum, oriString, true) {

    var id: Int = 0
    var type: KLBodyRewriteType = KLBodyRewriteType.RESPONSE
    var urlRegex: String = ""
    var pattern: String = ""
    var replacement: String = ""
    var jqProgram: String? = null
    var jsonPath: String? = null
    var jsonValue: Any? = null

    /** The regex/replacement pairs after the first one. */
    private var additionalPairs: List<Pair<String, String>> = emptyList()
    /** The editors read the pairs after the first as two lists. */
    val additionalPatterns: List<String> get() = additionalPairs.map { it.first }
    val additionalReplacements: List<String> get() = additionalPairs.map { it.second }
    private var jqFilter: KLJQFilter? = null

    private val urlRegexObj: Regex by lazy { urlRegex.toRegex(RegexOption.IGNORE_CASE) }
    private val bodyRegex: Regex by lazy { Regex(pattern) }
    private val additionalRegexes: List<Pair<Regex, String>> by lazy {
        additionalPairs.map { Regex(it.first) to it.second }
    }

    fun canHandleURLString(url: String): Boolean = url.isNotEmpty() && urlRegexObj.containsMatchIn(url)

    /** The rewritten body, or null to keep the original (a jq or JSON path rule on a body it cannot read). */
    fun applyToData(data: ByteArray): ByteArray? {
        jqFilter?.let { return it.applyToJSONData(data) }
        val text = String(data, Charsets.UTF_8)
        val path = jsonPath
        if (path != null) {
            val json = runCatching { MAPPER.readValue(text, MutableMap::class.java) }.getOrNull() ?: return null
            @Suppress("UNCHECKED_CAST")
            KLJSONPath.set(json as MutableMap<String, Any?>, path, jsonValue)
            return MAPPER.writeValueAsBytes(json)
        }
        var result = bodyRegex.replace(text, replacement)
        for ((regex, value) in additionalRegexes) result = regex.replace(result, value)
        return result.toByteArray(Charsets.UTF_8)
    }

    override fun toString(): String = oriString

    companion object {
        private val MAPPER = ObjectMapper()

        private val TYPES: Map<String, KLBodyRewriteType> = mapOf(
            "http-request" to KLBodyRewriteType.REQUEST,
            "http-response" to KLBodyRewriteType.RESPONSE,
            "http-request-jsonpath" to KLBodyRewriteType.JSONPATH_REQUEST,
            "http-response-jsonpath" to KLBodyRewriteType.JSONPATH_RESPONSE,
            "http-request-jq" to KLBodyRewriteType.JQ_REQUEST,
            "http-response-jq" to KLBodyRewriteType.JQ_RESPONSE,
        ) + KLBodyRewriteType.entries.associateBy { it.ruleName }

        private fun typeOf(line: String): KLBodyRewriteType? =
            tokenize(KLLine.contentOfSpaceSeparatedLine(line, true).first).firstOrNull()
                ?.let { TYPES[it.lowercase(Locale.ROOT)] }

        fun isJQLine(line: String): Boolean {
            val type = typeOf(line)
            return type == KLBodyRewriteType.JQ_REQUEST || type == KLBodyRewriteType.JQ_RESPONSE
        }

        /** Null when the line is not a body rewrite: unknown type, missing arguments, a bad regex or jq program. */
        fun parse(line: String, lineNum: Int = -1): KLBodyRewrite? {
            val (content, comment) = KLLine.contentOfSpaceSeparatedLine(line, true)
            val fields = tokenize(content)
            if (fields.size < 3) return null
            val type = TYPES[fields[0].lowercase(Locale.ROOT)] ?: return null
            val rewrite = KLBodyRewrite(lineNum, line)
            rewrite.comment = comment
            rewrite.type = type
            rewrite.urlRegex = fields[1]
            runCatching { rewrite.urlRegexObj }.getOrElse { return null }
            when (type) {
                KLBodyRewriteType.JQ_REQUEST, KLBodyRewriteType.JQ_RESPONSE -> {
                    val program = unquoted(fields.drop(2).joinToString(" "))
                    rewrite.jqProgram = program
                    rewrite.jqFilter = KLJQFilter.filterWithProgram(program) ?: return null
                }
                KLBodyRewriteType.JSONPATH_REQUEST, KLBodyRewriteType.JSONPATH_RESPONSE -> {
                    val path = unquoted(fields[2])
                    if (!path.startsWith("$") || fields.size < 4) return null
                    val value = unquoted(fields.drop(3).joinToString(" "))
                    rewrite.jsonPath = path
                    rewrite.jsonValue = runCatching { MAPPER.readValue(value, Any::class.java) }.getOrDefault(value)
                }
                else -> {
                    val pairs = fields.drop(2).map { unquoted(it) }.chunked(2).map { it[0] to it.getOrElse(1) { "" } }
                    rewrite.pattern = pairs[0].first
                    rewrite.replacement = pairs[0].second
                    rewrite.additionalPairs = pairs.drop(1)
                    runCatching { rewrite.bodyRegex; rewrite.additionalRegexes }.getOrElse { return null }
                }
            }
            return rewrite
        }

        private fun unquoted(value: String): String =
            if (value.length >= 2 && value[0] == value.last() && (value[0] == '"' || value[0] == '\'')) {
                value.substring(1, value.length - 1)
            } else {
                value
            }

        /** Splits on spaces and tabs outside quotes; a backslash keeps the next character. */
        private fun tokenize(line: String): List<String> {
            val tokens = mutableListOf<String>()
            val current = StringBuilder()
            var quote = 0.toChar()
            var escaped = false
            for (ch in line) {
                when {
                    escaped -> { current.append(ch); escaped = false }
                    ch == '\\' -> { current.append(ch); escaped = true }
                    quote != 0.toChar() -> { if (ch == quote) quote = 0.toChar(); current.append(ch) }
                    ch == '"' || ch == '\'' -> { quote = ch; current.append(ch) }
                    ch == ' ' || ch == '\t' -> if (current.isNotEmpty()) { tokens += current.toString(); current.setLength(0) }
                    else -> current.append(ch)
                }
            }
            if (current.isNotEmpty()) tokens += current.toString()
            return tokens
        }
    }
}
