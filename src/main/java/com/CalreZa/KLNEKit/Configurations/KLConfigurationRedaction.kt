package com.CalreZa.KLNEKit.Configurations

import util.isBlankChar
import com.CalreZa.KLNEKit.Configurations.Rules.KLLine
import com.CalreZa.KLNEKit.Manager.KLLogManager

/**
 * Section classification and redaction rules for configuration lines.
 *
 * Anything that must recognize a section name, classify a line as possibly secret, or rewrite
 * a line for redaction lives here.
 */
object KLConfigurationRedaction {

    /** The text that replaces a redacted value. */
    const val PLACEHOLDER = "<redacted>"

    // -- section classification ------------------------------------------------------------

    /** The section names whose line contents are kept verbatim rather than parsed. */
    val ADVISORY_SECTIONS: Set<String> = setOf(
        "panel", "ponte", "mtproto", "keystore", "portforwarding", "testing", "", "snellserver",
    )

    /** The generic section names that [sectionOfHeader] reports by their own name. */
    private val DISPATCHED_SECTIONS: Set<String> = setOf(
        "general", "replica", "proxy", "proxygroup",
        "rule", "ruleprovider", "proxyprovider",
        "host",
        "urlrewrite",
        "headerrewrite",
        "maplocal",
        "bodyrewrite",
        "script",
        "module",
        "ssidsetting", "ssidsuspend",
        "dns",
        "mitm",
        "tailscale",
    )

    /** The `[general]` keys whose values are credentials. */
    val GENERAL_SECRET_KEYS: Set<String> = setOf(
        "http-auth",
        "external-http-secret",
        "external-controller-access",
        "http-api",
        "http-api-secret",
    )

    /** Platform directive prefixes together with the platform each of them declares. */
    private val PLATFORM_DIRECTIVES: List<Pair<String, String>> = listOf(
        // (prefix, declared platform value)
        "" to "",
        "#!macos-only" to "macos",
        "#!tvos-only" to "tvos",
    )

    // -- peer / ruleset / regexes ----------------------------------------------------------

    private val WIREGUARD_PEER_SECRET =
        Regex("(\\bpreshared-key\\s*=\\s*)(?:\"[^\"]*\"|[^,)\\s]+)", RegexOption.IGNORE_CASE)

    val ARGUMENTS_DIRECTIVE = Regex("^\\s*#!\\s*arguments\\s*=", RegexOption.IGNORE_CASE)
    private val WIREGUARD_HEADER = Regex("", RegexOption.IGNORE_CASE)
    private val INLINE_RULESET_HEADER = Regex("^\\[\\s*ruleset\\s+([^\\]]+?)\\s*\\]$", RegexOption.IGNORE_CASE)
    private val NAMED_TAILSCALE_HEADER = Regex("^\\[\\s*tailscale\\s+[^\\]]+\\]$", RegexOption.IGNORE_CASE)
    private val GENERIC_HEADER = Regex("")
    val POLICY_LINE_SHAPE = Regex("")

    // -- helpers ---------------------------------------------------------------------------

    /**
     * The result of splitting a platform directive off a line.
     *
     * @property platform The platform the directive declares.
     * @property directive The literal text in front of [inner] as it appeared in the raw line,
     * so the line can be written back verbatim.
     * @property inner The trimmed text once the directive has been peeled off.
     */
    data class PlatformLine(val platform: String, val directive: String, val inner: String)

    /**
     * The trimmed text after the first `=` of a line's content, or an empty string when the
     * content has no `=`.
     */
    fun rawValueOfLine(rawLine: String): String {
        val text = KLLine.contentStringOf(rawLine)
        val equals = text.indexOf('=')
        if (equals < 0) return ""
        return text.substring(equals + 1).trim()
    }

    /**
     * Splits a commented-out line into its lead-in (indentation, marker and the blanks after
     * it) and the comment content.
     *
     * Returns `null` when the line is not a `//`, `#` or `;` comment, or when nothing follows
     * the marker.
     */
    fun commentContent(line: String): Pair<String, String>? {
        var start = 0
        while (start < line.length && (line[start] == ' ' || line[start] == '\t')) start++
        val rest = line.substring(start)
        val prefix = when {
            // "//!" is a normal line, not a disabled one.
            rest.startsWith("//") && !rest.startsWith("//!") -> 2
            rest.startsWith("#") && !rest.startsWith("#!") -> 1
            rest.startsWith(";") -> 1
            else -> return null
        }
        var contentStart = start + prefix
        while (contentStart < line.length && (line[contentStart] == ' ' || line[contentStart] == '\t')) {
            contentStart++
        }
        if (contentStart >= line.length) return null
        return line.substring(0, contentStart) to line.substring(contentStart)
    }

    /**
     * Whether a comment body reads as a real node entry rather than an explanatory note.
     *
     * A body in node shape (see [lineIsNodeShaped]) is an entry. Otherwise the text at the left
     * of the first `=` serves as the entry name; when it is a single word and the right-hand
     * side carries a URI scheme, as in `DE = https://…`, the comment is an entry too.
     *
     * @param content The comment body, with the `;` / `#` / `//` marker already stripped.
     * @return `true` for a node entry, `false` for an explanatory note.
     */
    fun commentLooksLikeNode(content: String): Boolean {
        val text = content.trim()
        if (text.isEmpty()) return false
        if (lineIsNodeShaped(text)) return true
        val equals = text.indexOf('=')
        if (equals < 0) return false
        val name = text.substring(0, equals).trim()
        val rhs = text.substring(equals + 1).trim()
        if (
            name.isEmpty() ||
            rhs.isEmpty() ||
            name.contains("://") ||
            name.contains(' ') ||
            name.contains(':')
        ) return false
        // An entry carries a scheme-prefixed value; any other `key = value` text stays a note.
        return rhs.contains("://")
    }

    /** Whether [content] is a generic `[anything]` section header. */
    fun isGenericSectionHeader(content: String): Boolean = GENERIC_HEADER.matches(content)

    /**
     * Returns whether [line] could carry a secret value under the given [section].
     *
     * A missing, empty or unparsed section (including the advisory ones), `proxy`, `mitm`,
     * `tailscale` and peer sections may carry a secret anywhere. In `general`, only the keys
     * in [GENERAL_SECRET_KEYS] do. Any platform directive in front of the line is ignored.
     *
     * This is a conservative predicate: it may return `true` for a line that turns out to be
     * harmless.
     */
    fun lineCanHoldSecret(section: String?, line: String): Boolean {
        val inner = platformOfLine(line)?.inner ?: line
        // Sections that are not parsed, or whose values may hold key material, are treated as
        // secret throughout.
        if (section == null || section.isEmpty() || sectionIsUnparsed(section) || section == "proxy" ||
            section == "mitm" || section == "tailscale" || sectionIsPeer(section)
        ) return true
        if (section == "general") {
            val content = KLLine(inner).string
            val colon = content.indexOf('=')
            if (colon > 0 && content.substring(0, colon).trim().lowercase() in GENERAL_SECRET_KEYS) {
                return true
            }
        }
        return false
    }

    /**
     * Returns whether a text reads as a node entry.
     *
     * The text has to contain the policy line shape, and the comma-delimited field after the
     * first `=` is the type token; any recognized policy type or `scheme` makes it a node.
     *
     * @param text The trimmed comment body.
     * @return `true` for a node line, `false` for an ordinary note.
     */
    fun lineIsNodeShaped(text: String): Boolean {
        if (!POLICY_LINE_SHAPE.containsMatchIn(text)) return false
        val equals = text.indexOf('=')
        val comma = text.indexOf(',', equals + 1)
        if (equals < 0 || comma < 0) return false
        val typeToken = text.substring(equals + 1, comma).trim()
        return kLPolicyTypeTokenIsKnown(typeToken) || typeToken.equals("scheme", ignoreCase = true)
    }

    /**
     * Peels a leading platform directive such as `#!macos-only` or `#!tvos-only` off a line
     * and returns the remaining content together with the platform it declared.
     *
     * The returned `inner` is the trimmed content; the `directive` is reported so the caller
     * can re-emit it verbatim.
     *
     * @param raw The full line text, e.g. `"#!macos-only [rule]"`.
     * @return A [PlatformLine] describing the line, or `null` when it carries no directive or
     * nothing after it.
     */
    fun platformOfLine(raw: String): PlatformLine? {
        val trimmed = raw.trim()
        if (!trimmed.startsWith("#!")) return null
        val lowered = trimmed.lowercase()
        for ((prefix, value) in PLATFORM_DIRECTIVES) {
            if (lowered.startsWith(prefix)) {
                // The directive has to be followed by a blank or the end of the line, otherwise
                // the line is not platform-conditional.
                if (trimmed.length > prefix.length && !isBlankChar(trimmed[prefix.length])) return null
                val directive = trimmed.substring(prefix.length)
                val restTrim = directive.trim()
                if (restTrim.isEmpty()) return null // bare directive, ignore it
                return PlatformLine(value, trimmed.substring(0, trimmed.length - restTrim.length), restTrim)
            }
        }
        return null
    }

    /**
     * Replaces the value of every `name: value` module argument whose name is in [names] with
     * [PLACEHOLDER].
     *
     * Returns `null` when [line] is not an `#!arguments=` directive, and the line unchanged
     * when nothing was redacted.
     */
    fun redactedModuleArgumentsLine(line: String, names: Set<String>): String? {
        val match = ARGUMENTS_DIRECTIVE.find(line) ?: return null
        val head = line.substring(0, match.range.last + 1)
        val body = line.substring(match.range.last + 1)
        // Split on commas that are outside double quotes; the quotes stay in the text.
        val arguments = ArrayList<String>()
        val current = StringBuilder()
        var inQuotes = false
        for (ch in body) {
            if (ch == '"') {
                inQuotes = !inQuotes
            } else if (ch == ',' && !inQuotes) {
                arguments.add(current.toString())
                current.setLength(0)
                continue
            }
            current.append(ch)
        }
        arguments.add(current.toString())
        var changed = false
        for (index in arguments.indices) {
            val argument = arguments[index]
            // The first colon outside double quotes separates name and value.
            var colon = -1
            var quoted = false
            for (position in argument.indices) {
                val ch = argument[position]
                if (ch == '"') {
                    quoted = !quoted
                } else if (ch == ':' && !quoted) {
                    colon = position
                    break
                }
            }
            if (colon >= 0) {
                val name = argument.substring(0, colon).trim()
                if (argument.substring(colon + 1).trim().isNotEmpty() && name in names) {
                    arguments[index] = argument.substring(0, colon + 1) + PLACEHOLDER
                    changed = true
                }
            }
        }
        return if (changed) head + arguments.joinToString(",") else line
    }

    /**
     * Replaces every query value of a path with [PLACEHOLDER] while keeping the keys and
     * structure intact; a query item without `=` is replaced as a whole.
     *
     * The `#`-anchored fragment, if present, is preserved; redaction only touches the
     * `?`-anchored query string.
     *
     * Idempotent: `redactedPathQuery(redactedPathQuery(x)) == redactedPathQuery(x)`.
     */
    fun redactedPathQuery(path: String): String {
        val qIndex = path.indexOf('?')
        if (qIndex < 0) return path
        val before = path.substring(0, qIndex)
        val tail = path.substring(qIndex + 1)
        // we keep the fragment, if one was written, intact through redaction.
        val fragment: String
        val query: String
        val hash = tail.indexOf('#')
        if (hash >= 0) {
            fragment = tail.substring(hash)
            query = tail.substring(0, hash)
        } else {
            fragment = ""
            query = tail
        }
        val pairs = query.split("&")
        val redacted = pairs.map { pair ->
            if (pair.isEmpty()) return@map pair
            val eq = pair.indexOf('=')
            if (eq < 0) return@map PLACEHOLDER
            "${pair.substring(0, eq + 1)}$PLACEHOLDER"
        }
        return before + "?" + redacted.joinToString("&") + fragment
    }

    /**
     * Returns a raw source line with its peer secrets redacted when its key is `peer`, or the
     * line unchanged otherwise.
     */
    fun redactedPeerGroupLine(rawLine: String): String {
        val text = KLLine(rawLine).string
        val equals = text.indexOf('=')
        if (equals < 0 || text.substring(0, equals).trim().lowercase() != "peer") {
            return rawLine
        }
        return redactedPeerGroupValue(rawLine)
    }

    /**
     * Replaces WireGuard preshared-key material in a peer value.
     *
     * Other peer parameters, including public keys and endpoints, are retained.
     */
    fun redactedPeerGroupValue(value: String): String =
        WIREGUARD_PEER_SECRET.replace(value, "$1$PLACEHOLDER")

    /**
     * Returns an unparsed source line with its value masked.
     *
     * A `key = value` line keeps its key; otherwise the first blank-separated word is kept.
     * A trailing comment is kept with the fragments of the value masked in it.
     */
    fun redactedUnparsedLine(rawLine: String): String {
        val line = KLLine(rawLine)
        val content = KLLine.contentStringOf(rawLine).trim()
        if (content.isEmpty()) return rawLine

        val equals = content.indexOf('=')
        val key = if (equals < 0) null else content.substring(0, equals).trim()
        val redactedPrefix: String
        val value: String
        if (!key.isNullOrEmpty() && key.none { it == ' ' || it == '\t' }) {
            value = content.substring(equals + 1).trim()
            if (value.isEmpty()) return rawLine
            redactedPrefix = "$key = $PLACEHOLDER"
        } else {
            val separatorIndex = content.indexOfFirst { it == ' ' || it == '\t' }
            if (separatorIndex < 0) return rawLine
            value = content.substring(separatorIndex).trim()
            redactedPrefix = "${content.substring(0, separatorIndex)} $PLACEHOLDER"
        }

        val comment = line.comment ?: return redactedPrefix
        if (comment.isEmpty()) return redactedPrefix
        return redactedPrefix + " // " +
            KLLogManager.textRedactingValues(comment, secretsOfValue(value))
    }

    /**
     * Returns known value fragments that must not appear in any log message.
     */
    fun secretsOfValue(value: String?): List<String> {
        val trimmed = value?.trim().orEmpty()
        if (trimmed.isEmpty()) return emptyList()

        val fragments = mutableListOf(trimmed)
        trimmed.split(*charArrayOf()).forEach { pair ->
            val separator = pair.indexOf('=')
            val component = if (separator >= 0) pair.substring(separator + 1) else pair
            val members = listOf(component) + component.split(*charArrayOf())
            members.forEach { member ->
                if (member.length >= 3 && member !in fragments) fragments.add(member)
            }
        }
        return fragments
    }

    /** Whether [section] is a peer section. */
    fun sectionIsPeer(section: String?): Boolean = section == "wireguard"

    /** Whether [section] is a section whose line contents are kept verbatim. */
    fun sectionIsUnparsed(section: String?): Boolean =
        section == "unknown" || section in ADVISORY_SECTIONS

    /**
     * Returns the section name a `[header]` line declares.
     *
     * The generic case lowercases the text between the brackets; a generic name that is not
     * known is reported as `unknown`.
     *
     * @param line A raw header line, e.g. `[General]`.
     * @return The canonical section name, or `null` when [line] is not a `[header]`.
     */
    fun sectionOfHeader(line: String): String? {
        val trimmed = KLLine(line).string.trim()
        if (trimmed.length < 2 || !(trimmed.startsWith("[") && trimmed.endsWith("]"))) return null

        val content = KLLine.contentStringOf(line).trim()

        if (WIREGUARD_HEADER.matches(content)) {
            return "wireguard"
        }

        if (INLINE_RULESET_HEADER.matches(content)) {
            return "ruleset"
        }

        if (NAMED_TAILSCALE_HEADER.matches(content)) {
            return "tailscale"
        }

        if (GENERIC_HEADER.matches(trimmed)) {
            val inner = trimmed.substring(1, trimmed.length - 1).lowercase()
            return when {
                inner in DISPATCHED_SECTIONS -> inner
                inner in ADVISORY_SECTIONS -> inner
                else -> "unknown"
            }
        }

        return null
    }

    /**
     * Tracks which section a line belongs to, both for unqualified lines and for lines scoped
     * to a platform.
     *
     * The tracker is seeded with the caller's current section. Entering a section for a
     * platform records it for that platform only; entering an unqualified section replaces the
     * common section and forgets every platform entry.
     */
    class SectionTracker(seedSection: String?) {
        private var common: String? = seedSection
        private val platformSections = mutableMapOf<String, String>()

        /**
         * Records that [section] now owns lines scoped to [platform]; with a `null` platform it
         * becomes the common section and the platform entries are cleared.
         */
        fun enter(section: String, platform: String?) {
            if (platform == null) {
                common = section
                platformSections.clear()
            } else {
                platformSections[platform] = section
            }
        }

        /**
         * The section a line scoped to [platform] belongs to — the platform's entry once one has
         * been recorded, the common one otherwise.
         */
        fun sectionFor(platform: String?): String? =
            platform?.let { platformSections[it] } ?: common
    }
}
