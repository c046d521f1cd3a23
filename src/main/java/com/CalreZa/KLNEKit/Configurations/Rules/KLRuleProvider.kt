/*
 * Parses rule-provider definitions from "name = key=value, ..." config lines, or builds them from
 * inline ruleset sections, and writes them back out as text. fromConfigLine strips a trailing
 * comment and splits the name from the comma-separated parameters. It rejects lines with no name,
 * and http providers without a URL; its KLLine overload also records the source line number.
 * Equality and hashing both come from toStringLine plus rules, so fields that toStringLine leaves
 * out, such as lineNum, lastError or the conversion lists, never affect them.
 */
package com.CalreZa.KLNEKit.Configurations.Rules

import com.CalreZa.KLNEKit.Configurations.kLPolicyQuotedName
import com.CalreZa.KLNEKit.Configurations.kLPolicyUnquotedName
import com.CalreZa.KLNEKit.Manager.KLLogLevel
import com.CalreZa.KLNEKit.Manager.KLLogManager
import com.CalreZa.KLNEKit.Manager.KLLogSection

/**
 * A rule-provider definition, parsed from a config line or from an inline ruleset section.
 */
class KLRuleProvider(
    var name: String,
    var type: String = "http",
    var behavior: String = "classical",
    var url: String? = null,
    var path: String? = null,
    var interval: Long = 86400,
    var format: String = "mihomo-yaml",
) {

    /**
     * Held unquoted; toStringLine writes it back quoted, and only when it is not blank.
     */
    var downloadPolicy: String = ""
    var isInlineSection: Boolean = false

    /**
     * Volatile, like the other status fields, so a write on one thread is seen by readers on
     * others.
     */
    @Volatile
    var lastUpdated: Long = 0
    @Volatile
    var lastError: String? = null

    /**
     * Plain rules of the provider; part of equality and hashing.
     */
    var rules: List<String> = emptyList()

    /** warnings from the last conversion */
    @Volatile
    var conversionWarnings: List<String> = emptyList()

    /** errors from the last conversion */
    @Volatile
    var conversionErrors: List<String> = emptyList()

    /**
     * -1 means no source line; only the KLLine overload and inlineSection set it.
     */
    var lineNum: Int = -1
    companion object {
        fun fromConfigLine(line: String): KLRuleProvider? {
            val work = KLRuleProviderContentPart(line)

            // A result of -1 (no '=') or 0 (line starts with '=') both fail, so a provider always
            // has a non-empty name before its parameters.
            val eqIdx = work.indexOf('=')
            if (eqIdx <= 0) {
                logConfigWarning({ "Rule provider parser fail: ${KLLogManager.configSummary(work, 160)}" })
                return null
            }

            val name = work.substring(0, eqIdx).trim()
            if (name.isEmpty()) {
                logConfigWarning({ "Rule provider parser fail, empty name: ${KLLogManager.configSummary(work, 160)}" })
                return null
            }

            val provider = KLRuleProvider(name = name)
            // Parameters without a key before '=' are skipped, unknown keys are ignored, and a
            // repeated key keeps its last value.
            val params = work.substring(eqIdx + 1).split(",")
            for (param in params) {
                val keyEqIdx = param.indexOf('=')
                if (keyEqIdx > 0) {
                    val key = param.substring(0, keyEqIdx).trim()
                    val value = param.substring(keyEqIdx + 1).trim()
                    // Keys match in any case. For example, "r1 = type=HTTP, behavior=Domain,
                    // interval=x" gives type "http", behavior "domain" and interval 86400, because
                    // a non-numeric interval falls back to the default.
                    when (key.lowercase()) {
                        "type" -> provider.type = value.lowercase()
                        "behavior" -> provider.behavior = value.lowercase()
                        "url" -> provider.url = value
                        "path" -> provider.path = value
                        "interval" -> provider.interval = value.toLongOrNull() ?: 86400
                        "format" -> provider.format = value.lowercase()
                        "policy" -> provider.downloadPolicy = value.kLPolicyUnquotedName()
                    }
                }
            }

            // An http provider needs a URL
            if (provider.type == "http" && (provider.url.isNullOrEmpty())) {
                // The type defaults to "http", so a line that gives neither type nor url is
                // rejected here.
                logConfigWarning({ "Rule provider ${KLLogManager.boundedString(provider.name, 96)} has no URL" })
                return null
            }

            return provider
        }

        /**
         * Parse a KLRuleProvider from a [KLLine], preserving the source line number.
         */
        fun fromConfigLine(line: KLLine): KLRuleProvider? {
            val provider = fromConfigLine(line.oriString)
            if (provider != null) {
                provider.lineNum = line.lineNum
            }
            return provider
        }

        /**
         * A blank name returns null. The lines are copied with toList, so later changes to the
         * caller's list do not reach this provider.
         */
        fun inlineSection(name: String, lines: List<String>, lineNum: Int): KLRuleProvider? {
            val sectionName = name.trim()
            if (sectionName.isEmpty()) return null
            return KLRuleProvider(
                name = sectionName,
                type = "inline",
                behavior = "classical",
                interval = -1L,
                format = "native",
            ).also {
                it.rules = lines.toList()
                it.isInlineSection = true
                it.lineNum = lineNum
            }
        }

        /**
         * Returns the line up to a trailing comment ("//", or '#' / ';' at the start or after whitespace),
         * ignoring comment markers inside quotes or after a backslash escape.
         */
        private fun KLRuleProviderContentPart(s: String): String {
            var i = 0
            var escaped = false
            var inSingleQuote = false
            var inDoubleQuote = false
            // A backslash skips the next character even inside quotes, and a quote of one kind is
            // plain text inside the other. For example, "a = b # note" returns "a = b ", while
            // "x#y" is kept whole because '#' does not follow whitespace.
            while (i < s.length) {
                val c = s[i]
                if (escaped) {
                    i++
                    escaped = false
                    continue
                }
                if (c == '"' && !inSingleQuote) {
                    inDoubleQuote = !inDoubleQuote
                    i++
                    continue
                }
                if (c == '\'' && !inDoubleQuote) {
                    inSingleQuote = !inSingleQuote
                    i++
                    continue
                }
                if (c == '\\') {
                    i++
                    escaped = true
                    continue
                }
                if (!inSingleQuote && !inDoubleQuote) {
                    if (c == '/' && i + 1 < s.length && s[i + 1] == '/') {
                        // A "//" outside quotes only ends the line when KLLine.opensSlashComment
                        // accepts this position.
                        if (KLLine.opensSlashComment(s, i)) {
                            return s.substring(0, i)
                        }
                    } else if ((c == '#' || c == ';') && (i == 0 || s[i - 1].isWhitespace())) {
                        return s.substring(0, i)
                    }
                }
                i++
            }
            return s
        }

        private fun logConfigWarning(message: () -> String) {
            val manager = KLLogManager
            val level = KLLogLevel.Warning
            // Logs only when the warning level is within the file log level and logging sections
            // are not all turned off; the message stays a lambda until then.
            if (level.priority <= manager.fileLogLevel.priority &&
                manager.logSection != KLLogSection.None.mask
            ) {
                manager.logFromCaller(message, level)
            }
        }
    }

    /**
     * Compares in any case, because a behavior set through the constructor or the setter is not
     * lowercased.
     */
    val isDomainSet: Boolean
        get() = behavior.lowercase() == "domain"

    fun toStringLine(): String {
        // The inline form leaves out the rules, so inlineSectionString is needed to write them.
        if (isInlineSection) return name + " = type=inline, format=native"

        val params = mutableListOf<String>()
        params.add("type=" + type)
        params.add("behavior=" + behavior)
        if (!url.isNullOrEmpty()) params.add("url=" + url)
        if (!path.isNullOrEmpty()) params.add("path=" + path)
        params.add("interval=" + interval)
        params.add("format=" + format)
        if (downloadPolicy.isNotBlank()) {
            params.add("policy=" + downloadPolicy.kLPolicyQuotedName())
        }
        return name + " = " + params.joinToString(", ")
    }

    fun inlineSectionString(): String {
        val sb = StringBuilder()
        sb.append("[Ruleset ")
        sb.append(name)
        sb.append("]\n")
        for (r in rules) {
            // Empty rules are dropped from the output, but equals still compares the full rules
            // list, blanks included.
            if (r.isNotEmpty()) sb.append(r).append('\n')
        }
        return sb.toString()
    }

    override fun toString(): String = toStringLine()

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is KLRuleProvider) return false
        // Two inline providers with the same name have the same line, so only their rules can tell
        // them apart.
        return this.toStringLine() == other.toStringLine() && this.rules == other.rules
    }

    override fun hashCode(): Int {
        // Built from the same two parts as equals, so equal providers hash alike.
        val result = toStringLine().hashCode()
        return 31 * result + rules.hashCode()
    }
}
