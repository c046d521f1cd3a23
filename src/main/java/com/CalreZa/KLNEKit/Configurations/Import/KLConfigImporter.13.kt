package com.CalreZa.KLNEKit.Configurations.Import

import com.CalreZa.KLNEKit.Configurations.Rules.KLRule

/**
 * Imports configurations written for other proxy clients into KLNEKit.
 */
class KLConfigImporter {
    /**
     * Maps one Mihomo nameserver entry to a general-section DNS key and value;
     * returns null for dhcp://, rcode:// and system entries.
     */
    internal fun mihomoDNSGeneralKey(server: String): Pair<String, String>? {
        var value = server.trim()
        if (value.isEmpty()) return null
        var fragment: String? = null
        run {
            val idx = value.indexOf('#')
            if (idx >= 0) {
                fragment = value.substring(idx + 1)
                value = value.substring(0, idx)
            }
        }
        if (fragment != null) {
            val kept = mutableListOf<String>()
            for (raw in fragment.split("&")) {
                val token = raw.trim()
                if (token.isEmpty()) continue
                val lower = token.lowercase()
                if (lower == "proxy" || lower.startsWith("proxy=")) {
                    kept.add(token)
                } else if (lower in MIHOMO_DNS_FRAGMENT_FLAGS || lower.startsWith("disable-qtype-")) {
                    // Known flags: dropped.
                } else if (token.contains("=")) {
                    // Other key=value options: dropped.
                } else {
                    // A bare token is read as a proxy name: "#Group" becomes "proxy=" plus the
                    // mihomoFragmentName result for "Group".
                    kept.add("proxy=" + mihomoFragmentName(token))
                }
            }
            // With nothing kept the fragment is null, so no trailing '#' is added.
            fragment = if (kept.isNotEmpty()) kept.joinToString(separator = "&") else null
        }
        val candidate = if (fragment != null && value.isNotEmpty()) {
            "$value#$fragment"
        } else {
            value
        }
        return when {
            candidate.startsWith("https://") -> "doh" to candidate
            candidate.startsWith("h3://") -> "doh3" to "https://" + candidate.substring("h3://".length)
            candidate.startsWith("tls://") -> "dot" to candidate.substring("tls://".length)
            candidate.startsWith("quic://") -> "doq" to candidate.substring("quic://".length)
            candidate.startsWith("dhcp://") -> null
            candidate.startsWith("rcode://") -> null
            candidate == "system" || candidate.startsWith("system://") -> null
            else -> "dns-server" to candidate
        }
    }

    // MARK: - Mihomo DNS pool entries

    /**
     * Normalizes one Mihomo nameserver entry for the DNS pool: `system` (and `system://`) become
     * `system`, other dhcp://, rcode:// and system:// entries give null, and every other address
     * is returned with the fragment options that were kept.
     */
    internal fun mihomoDNSPoolEntry(server: String): String? {
        var value = server.trim()
        if (value.isEmpty()) return null
        val lowered = value.lowercase()
        // Compared on the whole entry ignoring case and before the fragment is split off.
        if (lowered == "system" || lowered == "system://") return "system"
        var fragment: String? = null
        run {
            val idx = value.indexOf('#')
            if (idx >= 0) {
                fragment = value.substring(idx + 1)
                value = value.substring(0, idx)
            }
        }
        if (fragment != null) {
            val kept = mutableListOf<String>()
            for (raw in fragment.split("&")) {
                val token = raw.trim()
                if (token.isEmpty()) continue
                val lower = token.lowercase()
                if (lower == "proxy" || lower.startsWith("proxy=")) {
                    kept.add(token)
                } else if (lower in MIHOMO_DNS_FRAGMENT_FLAGS || lower.startsWith("disable-qtype-")) {
                    // Known flags: dropped.
                } else if (token.contains("=")) {
                    // Other key=value options: dropped.
                } else {
                    kept.add("proxy=" + mihomoFragmentName(token))
                }
            }
            fragment = if (kept.isNotEmpty()) kept.joinToString(separator = "&") else null
        }
        // An entry made only of a fragment, such as "#proxy", gives null.
        if (value.isEmpty()) return null
        // The scheme test ignores case, unlike the prefix checks in mihomoDNSGeneralKey.
        val scheme = value.lowercase()
        if (scheme.startsWith("dhcp://") || scheme.startsWith("rcode://") || scheme.startsWith("system://")) return null
        return if (fragment != null) "$value#$fragment" else value
    }

    /** Strips redundant outer parentheses ("((US))" -> "US"). */
    internal fun mihomoStrippingOuterParentheses(value: String): String {
        var value = value.trim()
        // Repeats for nested pairs: "((US))" becomes "(US)" and then "US".
        while (value.length >= 2 && value.first() == '(' && value.last() == ')') {
            // Only strip when the outer pair really encloses the whole value.
            var depth = 0
            var enclosesWholeValue = true
            var inString: Char? = null
            var escaped = false
            value.forEachIndexed { index, ch ->
                inString?.let {
                    if (escaped) escaped = false
                    else if (ch == '\\') escaped = true
                    else if (ch == it) inString = null
                    return@forEachIndexed
                }
                when (ch) {
                    '\'', '"' -> inString = ch
                    '(' -> depth++
                    ')' -> {
                        depth--
                        if (depth == 0 && index != value.lastIndex) enclosesWholeValue = false
                        if (depth < 0) enclosesWholeValue = false
                    }
                }
            }
            // Unbalanced input such as "(a))" or "((a)" stops the loop and is returned unchanged.
            if (!enclosesWholeValue || depth != 0) break
            value = value.substring(1, value.length - 1).trim()
        }
        return value
    }

    /**
     * Splits a line at its top-level commas (commas inside parentheses or quoted strings
     * do not split). Each field is trimmed.
     */
    internal fun mihomoTopLevelFields(line: String): List<String> {
        val fields = mutableListOf<String>()
        val current = StringBuilder()
        var depth = 0
        var inString: Char? = null
        var escaped = false
        for (ch in line) {
            val quote = inString
            if (quote != null) {
                current.append(ch)
                if (escaped) escaped = false
                else if (ch == '\\') escaped = true
                else if (ch == quote) inString = null
                continue
            }
            when (ch) {
                '\'', '"' -> {
                    inString = ch
                    current.append(ch)
                }
                '(' -> {
                    depth++
                    current.append(ch)
                }
                ')' -> {
                    // A stray ')' never drives depth below zero, so later commas still split.
                    if (depth > 0) depth--
                    current.append(ch)
                }
                ',' -> {
                    if (depth == 0) {
                        fields.add(current.toString().trim())
                        current.setLength(0)
                    } else {
                        current.append(ch)
                    }
                }
                else -> current.append(ch)
            }
        }
        // The last field is always added: "" gives [""] and "a,,b" gives ["a", "", "b"].
        fields.add(current.toString().trim())
        return fields
    }

    /**
     * Renames `name` to a config-safe policy name that is unique within `mapping`,
     * recording an explanation in `warnings`.
     */
    internal fun sanitizedPolicyName(
        name: String,
        mapping: MutableMap<String, String>,
        warnings: MutableList<String>,
    ): String {
        if (name.isEmpty()) return name
        // A name converted before keeps its earlier result.
        mapping[name]?.let { return it }

        // Commas and equals signs are reserved by the config format.
        val escaping = name.contains(',') || name.contains('=')
        var candidate = klImportPolicyNameEscapingCommentMarkers(
            if (escaping) {
                // For example, "a,b=c" becomes "a b-c".
                name.replace(",", " ").replace("=", "-")
            } else {
                name
            }
        )
        val sanitized = candidate == name
        // Trimming and the "policy" fallback apply only when escaping changed the name.
        if (!sanitized) {
            candidate = candidate.trim()
            if (candidate.isEmpty()) candidate = "policy"
        }
        var collides = false
        // DIRECT is matched ignoring case, so "direct" becomes "direct 2".
        if (candidate.equals("DIRECT", ignoreCase = true) || KLRule.isRejectFamily(candidate)) {
            collides = true
            candidate = "$candidate 2"
        }
        val usedNames = mapping.values.toSet()
        // Numbering starts at 2 and appends to the current candidate: a used "DIRECT 2" becomes
        // "DIRECT 2 2".
        if (usedNames.contains(candidate)) {
            var suffix = 2
            while (true) {
                val numbered = "$candidate $suffix"
                if (!usedNames.contains(numbered)) {
                    candidate = numbered
                    break
                }
                suffix++
            }
        }
        if (candidate != name) {
            // Only one reason is given; reserved characters take precedence over a built-in name
            // clash.
            val reason = when {
                !sanitized -> "contains a character the config format reserves"
                collides -> "would be read as the built-in policy of that name"
                else -> "collides with another converted policy name"
            }
            warnings.add("names: policy name '$name' $reason; renamed to '$candidate'")
        }
        mapping[name] = candidate
        return candidate
    }

    // MARK: - Comment-stripping JSON reader

    /**
     * Strips `//` and `/* */` comments outside of JSON string values so a strict
     * parser can read the result.
     */
    internal fun stripJSONCComments(json: String): String {
        // Returns the input unchanged when neither comment marker occurs anywhere.
        if (!json.contains("//") && !json.contains("/*")) return json
        val output = StringBuilder(json.length)
        var index = 0
        val characters = json
        val length = characters.length
        var insideString = false
        while (index < length) {
            val character = characters[index]
            if (insideString) {
                output.append(character)
                // The escaped character is copied together with its backslash, so \" does not end
                // the string and // inside a string is kept.
                if (character == '\\' && index + 1 < length) {
                    output.append(characters[index + 1])
                    index += 2
                    continue
                }
                if (character == '"') insideString = false
                index += 1
                continue
            }
            when {
                character == '"' -> {
                    insideString = true
                    output.append(character)
                    index += 1
                }
                character == '/' && index + 1 < length && characters[index + 1] == '/' -> {
                    index += 2
                    // Stops before the line break, so the break stays in the output.
                    while (index < length && characters[index] != '\n' && characters[index] != '\r') {
                        index += 1
                    }
                }
                character == '/' && index + 1 < length && characters[index + 1] == '*' -> {
                    index += 2
                    // An unterminated block comment consumes the rest of the input; minOf keeps
                    // the index from passing the length.
                    while (index + 1 < length && !(characters[index] == '*' && characters[index + 1] == '/')) {
                        index += 1
                    }
                    index = minOf(index + 2, length)
                }
                else -> {
                    output.append(character)
                    index += 1
                }
            }
        }
        return output.toString()
    }

    // MARK: - WireGuard sections

    /**
     * Splits wg-quick.conf into `[Section]` -> key/value pairs; section names and keys are
     * lowercased, and values of a repeated key are joined with ", ".
     */
    internal fun wireGuardConfSections(conf: String): List<Pair<String, Map<String, String>>> {
        val sections = mutableListOf<Pair<String, MutableMap<String, String>>>()
        var current: MutableMap<String, String>? = null
        for (line in conf.split(*KL_IMPORT_LINE_BREAKS)) {
            val trimmed = line.trim()
            // Lines starting with '#' or ';' are comments.
            if (trimmed.isEmpty() || trimmed.startsWith("#") || trimmed.startsWith(";")) continue
            if (trimmed.startsWith("[") && trimmed.endsWith("]") && trimmed.length >= 2) {
                val name = trimmed.substring(1, trimmed.length - 1).trim().lowercase()
                current = mutableMapOf()
                // Repeated headers such as several [Peer] sections each get their own entry.
                sections.add(name to current)
                continue
            }
            val separator = trimmed.indexOf('=')
            // Keys before the first section and lines without '=' are ignored.
            if (current == null || separator < 0) continue
            val key = trimmed.substring(0, separator).lowercase()
            var value = trimmed.substring(separator + 1).trim()
            if (key.isEmpty()) continue
            val existing = current[key] ?: ""
            if (existing.isNotEmpty() && value.isNotEmpty()) {
                value = "$existing, $value"
            } else if (existing.isNotEmpty()) {
                value = existing
            }
            current[key] = value
        }
        return sections
    }

    data class SbGeneralDNSEntry(
        val key: String,
        val value: String,
        val sourcePath: String?,
    )

    data class SbPendingSetHostEntry(
        val tag: String,
        val value: String,
        val sourcePath: String,
    )

    companion object {
        /**
         * These flags, and any option starting with disable-qtype-, are dropped from nameserver
         * fragments.
         */
        private val MIHOMO_DNS_FRAGMENT_FLAGS = setOf("rules", "h3", "skip-cert-verify", "disable-ipv4", "disable-ipv6")
    }
}
