/*
 * Parses one proxy provider line of the form "name = key=value, key=value" into a KLProxyProvider
 * and renders it back to that form. The KLLine constructor goes through parseLine, which first
 * cuts off a trailing comment with rawContentPart, then separates the name from the options and
 * checks them; the private Parsed constructor then copies the fields across. Builder instead makes
 * an inline provider from policy lines parsed one at a time. Equality and hashing use the rendered
 * text plus the policy list. The class itself writes none of the mutable status fields except
 * lineNum.
 */
package com.CalreZa.KLNEKit.Configurations.Policy

import util.isBlankChar
import com.CalreZa.KLNEKit.Configurations.KLPolicy
import com.CalreZa.KLNEKit.Configurations.kLPolicyQuotedName
import com.CalreZa.KLNEKit.Configurations.kLPolicyUnquotedName
import com.CalreZa.KLNEKit.Configurations.Rules.KLLine

/**
 * The constructor defaults type to "inline", while parseLine defaults it to "http" when no type
 * key is given.
 */
class KLProxyProvider(
    val name: String,
    val type: String = "inline",
    val url: String = "",
    val path: String = "",
    val interval: Int = 86400,
    val format: String = "mihomo-yaml",
    val filter: String = "",
    val excludeFilter: String = "",
    val policies: List<KLPolicy> = emptyList(),
    val underlyingProxy: String = "",
    val downloadPolicy: String = "",
) {
    var globalClientFingerprint: String = ""
    var lineNum: Int = -1
    @Volatile var conversionErrors: List<String> = emptyList()
    @Volatile var conversionWarnings: List<String> = emptyList()
    @Volatile var lastUpdated: Long = 0L
    @Volatile var policyCount: Int = 0
    @Volatile var lastError: String = ""
    var policyModifiers: List<String> = emptyList()
    var synthesizedFromGroup: Boolean = false

    /**
     * lineNum is set only once parseLine succeeds, because a malformed line throws before this
     * body runs.
     */
    constructor(kLLine: KLLine) : this(parseLine(kLLine)) {
        lineNum = kLLine.lineNum
    }

    class Builder(private val name: String) {
        private val policies = mutableListOf<KLPolicy>()
        /**
         * A line that KLPolicy rejects returns false instead of throwing, and the list is left as
         * it was.
         */
        fun addPolicy(line: String): Boolean {
            try {
                policies += KLPolicy(line)
                return true
            } catch (_: Exception) {
                return false
            }
        }
        /**
         * toList copies the policies, so addPolicy calls made after build do not change the built
         * provider.
         */
        fun build() = KLProxyProvider(name = name, policies = policies.toList())
    }

    private constructor(parsed: Parsed) : this(
        name = parsed.name,
        type = parsed.type,
        url = parsed.url,
        path = parsed.path,
        interval = parsed.interval,
        format = parsed.format,
        filter = parsed.filter,
        excludeFilter = parsed.excludeFilter,
        underlyingProxy = parsed.underlyingProxy,
        downloadPolicy = parsed.downloadPolicy,
    )

    /**
     * toString leaves out policies, lineNum and the status fields, so two providers that differ
     * only in those mutable fields still compare equal.
     */
    override fun equals(other: Any?): Boolean {
        return if (this === other) {
            true
        } else { other is KLProxyProvider && toString() == other.toString() && policies == other.policies }
    }

    override fun hashCode() = toString().hashCode() * 31 + policies.hashCode()

    /**
     * Blank optional fields are skipped, while interval and format are always written. For
     * example, name p1 with url u gives "p1 = type=http, url=u, interval=86400,
     * format=mihomo-yaml".
     */
    override fun toString(): String {
        val parts = arrayListOf("type=$type")
        if (url.isNotBlank()) parts += "url=$url"
        if (path.isNotBlank()) parts += "path=$path"
        parts += "interval=$interval"
        parts += "format=$format"
        if (filter.isNotBlank()) parts += "filter=$filter"
        if (excludeFilter.isNotBlank()) parts += "exclude-filter=$excludeFilter"
        if (underlyingProxy.isNotBlank()) parts += "underlying-proxy=${underlyingProxy.kLPolicyQuotedName()}"
        if (downloadPolicy.isNotBlank()) parts += "policy=${downloadPolicy.kLPolicyQuotedName()}"

        val body = parts.joinToString(", ")
        return "$name = $body"
    }

    companion object {
        data class Parsed(
            val name: String,
            val type: String,
            val url: String,
            val path: String,
            val interval: Int,
            val format: String,
            val filter: String,
            val excludeFilter: String,
            val underlyingProxy: String,
            val downloadPolicy: String,
        )

        private fun parseLine(kLLine: KLLine): Parsed {
            /**
             * limit = 2 splits only at the first '=', so the '=' signs inside the options stay in
             * the body.
             */
            val split = rawContentPart(kLLine.oriString).split("=", limit = 2)
            if (split.size != 2) {
                throw Exception("Proxy provider parser fail")
            } else {
                val name = split[0].trim().kLPolicyUnquotedName()
                if (name.isEmpty()) throw Exception("Proxy provider parser fail, empty name")

                var type = "http"
                var url = ""
                var path = ""
                var interval = 86400
                var format = "mihomo-yaml"
                var filter = ""
                var excludeFilter = ""
                var underlyingProxy = ""
                var downloadPolicy = ""

                // Pieces without '=' and unknown keys are ignored, and a repeated key keeps its
                // last value. A non-numeric interval leaves the current value in place.
                split[1].split(",").forEach { part ->
                    val kv = part.split("=", limit = 2)
                    if (kv.size == 2) {
                        val key = kv[0].trim().lowercase()
                        val value = kv[1].trim()
                        when (key) {
                            "type" -> type = value.lowercase()
                            "url" -> url = value
                            "path" -> path = value
                            "interval" -> value.toIntOrNull()?.let { interval = it }
                            "format" -> format = value.lowercase()
                            "filter" -> filter = value
                            "exclude-filter" -> excludeFilter = value
                            "underlying-proxy" -> underlyingProxy = value.kLPolicyUnquotedName()
                            "policy" -> downloadPolicy = value.kLPolicyUnquotedName()
                        }
                    }
                }

                // Only the http and file types are checked for a location; any other type is
                // accepted as it is.
                if (type == "http" && url.isEmpty()) {
                    throw Exception("Proxy provider $name has no URL")
                }
                if (type == "file" && path.isEmpty()) {
                    throw Exception("Proxy provider $name has no path")
                }

                return Parsed(name, type, url, path, interval, format, filter, excludeFilter, underlyingProxy, downloadPolicy)
            }
        }

        // Strips a trailing comment that starts outside of quotes.
        private fun rawContentPart(raw: String): String {
            // A backslash copies the next character as it is, and each quote kind toggles only
            // outside the other kind. So in "x # a" the text from the '#' on is dropped, while
            // "u#f" keeps its '#' because no blank comes before it.
            val out = StringBuilder()
            var escaped = false
            var inSingle = false
            var inDouble = false
            for (i in raw.indices) {
                val ch = raw[i]
                when {
                    escaped -> {
                        out.append(ch)
                        escaped = false
                    }
                    ch == '\\' -> {
                        out.append(ch)
                        escaped = true
                    }
                    ch == '\'' && !inDouble -> {
                        inSingle = !inSingle
                        out.append(ch)
                    }
                    ch == '"' && !inSingle -> {
                        inDouble = !inDouble
                        out.append(ch)
                    }
                    // Escapes and quotes are handled before these comment checks, so comment
                    // markers inside quotes are kept.
                    !inSingle && !inDouble && KLLine.opensSlashComment(raw, i) -> break
                    !inSingle && !inDouble && (ch == '#' || ch == ';') && (i == 0 || isBlankChar(raw[i - 1])) -> break
                    else -> out.append(ch)
                }
            }
            return out.toString()
        }
    }
}
