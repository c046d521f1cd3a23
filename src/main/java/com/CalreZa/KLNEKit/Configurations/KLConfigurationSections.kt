/*
 * Splits configuration text into sections at bracketed header lines and builds edited copies of
 * that text. The constructor folds line endings into a list of lines. cutSections then scans it
 * once, building an optional unnamed leading section plus one section per header. Each section
 * gets a per-name occurrence number, a SHA-1 revision and a read-only reason. Lookups and the two
 * text builders all read the same stored lines, so a section passed to textReplacingBodyOfSection
 * must come from this instance. The builders return new text and leave lines and sections as they
 * were.
 */
package com.CalreZa.KLNEKit.Configurations

import java.security.MessageDigest
import java.util.Locale

class KLConfigurationSections(text: String) {
    /**
     * Sections in file order; the unnamed leading section, when present, comes first.
     */
    val sections: MutableList<KLConfigurationSection>
    /**
     * Source lines with CRLF folded to LF and one trailing empty element dropped; section
     * lineStart and lineEnd index into this list.
     */
    val lines: MutableList<String>

    init {
        this.lines = mutableListOf<String>().apply { addAll(linesOfText(text)) }
        // cutSections reads this.lines, so lines must be assigned before it runs.
        this.sections = this.cutSections().toMutableList()
    }

    /**
     * Works in two passes: first it records each header line's index and name, then it builds
     * sections from consecutive header indexes, so each section ends where the next header starts.
     * Example: lines ["a=1", "[General]", "x", "", "[Rule]"] give a leading section over 0..1,
     * General over 1..4 with body "x", and Rule over 4..5 with an empty body.
     */
    private fun cutSections(): List<KLConfigurationSection> {
        val headerIndexes = ArrayList<Int>()
        val headerNames = ArrayList<String>()
        this.lines.forEachIndexed { index, text ->
            val name = sectionNameOfLine(text)
            if (name != null) {
                headerIndexes.add(index)
                headerNames.add(name)
            }
        }

        val result = ArrayList<KLConfigurationSection>()
        // Counts per name so repeated headers get occurrence 1, 2 and so on; the unnamed section
        // counts under the empty name.
        val occurrences = LinkedHashMap<String, Int>()
        // Once an include is seen, this and every later section is read-only.
        var hasInclude = false
        // Builds one section. start is the header index for named sections, and end is exclusive
        // and still covers trailing blank lines, while content and lineCount leave them out. Bare
        // include lines count only in the unnamed leading section, where hasNamedHeader is false.
        fun addSection(name: String, headerLine: String, start: Int, end: Int, hasNamedHeader: Boolean) {
            val bodyStart = if (hasNamedHeader) start + 1 else start
            val body = trimmedBody(this.lines.subList(bodyStart, end))
            val includeAnywhere = body.any { lineIsInclude(it, !hasNamedHeader) }
            val managedAnywhere = body.any { lineIsManagedConfig(it) }
            hasInclude = hasInclude || includeAnywhere

            val occurrence = (occurrences[name] ?: 0) + 1
            occurrences[name] = occurrence
            val content = body.joinToString("\n")
            result.add(
                KLConfigurationSection(
                    name = name,
                    occurrence = occurrence,
                    headerLine = headerLine,
                    lineStart = start,
                    lineEnd = end,
                    content = content,
                    lineCount = body.size,
                    revision = revisionOf(headerLine, content),
                    readonlyReason = when {
                        // include takes precedence over managed-config when both apply.
                        hasInclude -> "include"
                        managedAnywhere -> "managed-config"
                        else -> null
                    },
                )
            )
        }

        // With no headers at all, the whole text is the leading section.
        val globalEnd = headerIndexes.firstOrNull() ?: this.lines.size
        // A leading region made only of blank or control-character lines yields no unnamed
        // section.
        if ((0 until globalEnd).any { trim(this.lines[it]).isNotEmpty() }) {
            addSection("", "", 0, globalEnd, false)
        }

        headerIndexes.indices.forEach { index ->
            val start = headerIndexes[index]
            val end = headerIndexes.getOrNull(index + 1) ?: this.lines.size
            addSection(headerNames[index], this.lines[start], start, end, true)
        }

        return result
    }

    fun countOfSectionsNamed(name: String): Int {
        var count = 0
        this.sections.forEach { section ->
            if (section.name == name) count += 1
        }
        return count
    }

    /**
     * Returns the first section matching both name and 1-based occurrence, or null; occurrence 0
     * never matches because counting starts at 1.
     */
    fun sectionNamed(name: String, occurrence: Int): KLConfigurationSection? {
        this.sections.forEach { section ->
            if (section.name == name && section.occurrence == occurrence) {
                return section
            }
        }
        return null
    }

    /**
     * An empty name puts content at the very top, ahead of the existing text. Any other name
     * appends a "[name]" header and the content after the existing text, with its trailing blank
     * lines removed and one blank line in between. Example: text "a=1\n\n" plus Rule with "x"
     * gives "a=1\n\n[Rule]\nx\n".
     */
    fun textAddingSectionNamed(name: String, content: String): String {
        val sectionLines = linesOfText(normalizedContent(content))
        val newLines = ArrayList<String>()
        if (name.isEmpty()) {
            newLines.addAll(sectionLines)
            // The blank separator is added only when there is existing text to separate from.
            if (this.lines.isNotEmpty()) {
                newLines.add("")
            }
            newLines.addAll(this.lines)
        } else {
            newLines.addAll(trimmedBody(this.lines))
            if (newLines.isNotEmpty()) {
                newLines.add("")
            }
            newLines.add("[$name]")
            newLines.addAll(sectionLines)
        }
        // Output always ends with one newline; with no lines at all it is "\n".
        return newLines.joinToString("\n") + "\n"
    }

    /**
     * Keeps everything up to and including the header, inserts the new body, then resumes at
     * section.lineEnd. The old body's trailing blank lines are therefore replaced by at most one
     * blank line, added only when another section follows and the new body is not empty.
     */
    fun textReplacingBodyOfSection(section: KLConfigurationSection, content: String): String {
        val sectionLines = linesOfText(normalizedContent(content))
        // The unnamed section has an empty headerLine and no header line of its own, so its body
        // starts at lineStart.
        val bodyStart = if (section.headerLine.isEmpty()) section.lineStart else section.lineStart + 1
        val newLines = ArrayList<String>()
        newLines.addAll(this.lines.subList(0, bodyStart))
        newLines.addAll(sectionLines)
        if (section.lineEnd < this.lines.size && sectionLines.isNotEmpty()) {
            newLines.add("")
        }
        newLines.addAll(this.lines.subList(section.lineEnd, this.lines.size))
        return newLines.joinToString("\n") + "\n"
    }

    companion object {
        /**
         * Matches ASCII letters, optionally followed by one whitespace character and then any text
         * without brackets or line breaks: "Proxy Group" matches, "Rule1" does not.
         */
        private val NAME_REGEX = Regex("^[A-Za-z]+(\\s[^\\[\\]\\r\\n]*)?$")

        /**
         * "a\nb\n" gives ["a", "b"] and "" gives an empty list. Only one trailing empty element is
         * dropped, so "a\n\n" gives ["a", ""]. A lone CR stays inside its line.
         */
        private fun linesOfText(text: String): MutableList<String> {
            val lines = text.replace("\r\n", "\n").split("\n").toMutableList()
            if (lines.isNotEmpty() && lines.last().isEmpty()) {
                lines.removeAt(lines.size - 1)
            }
            return lines
        }

        // Strips every character at or below U+0020 from both ends.
        private fun trim(text: String): String {
            var start = 0
            var end = text.length - 1
            var started = false

            // Moves start forward past spaces, then end backward; an empty or all-space string
            // leaves end below start and returns "".
            while (start <= end) {
                val check = if (!started) text[start] else text[end]
                val isSpace = check.code <= 0x20
                if (!started) {
                    if (isSpace) {
                        start += 1
                    } else {
                        started = true
                    }
                } else {
                    if (isSpace) {
                        end -= 1
                    } else {
                        break
                    }
                }
            }

            if (end < start) {
                return ""
            }
            return text.substring(start, end + 1)
        }

        /**
         * Returns a subList view without trailing blank lines, backed by the argument, so callers
         * join or copy it before the source list changes.
         */
        private fun trimmedBody(lines: MutableList<String>): MutableList<String> {
            var end = lines.size
            while (end > 0 && trim(lines[end - 1]).isEmpty()) {
                end -= 1
            }
            return lines.subList(0, end)
        }

        /**
         * Accepts 1 to 256 characters with no leading or trailing space or control characters that
         * also match NAME_REGEX.
         */
        fun isValidSectionName(name: String): Boolean {
            if (name.isEmpty() || name.length > 256) return false
            if (trim(name) != name) return false
            return NAME_REGEX.matches(name)
        }

        /**
         * Tries each ']' in turn and takes the first one followed by nothing or by a #, ; or //
         * comment; the trimmed text between '[' and it must match NAME_REGEX. "[Rule] # x" gives
         * "Rule" and "[ Proxy ]" gives "Proxy". A failed name check returns null without trying
         * later brackets.
         */
        fun sectionNameOfLine(line: String): String? {
            val text = trim(line)
            if (!text.startsWith("[")) return null

            var closeIndex = text.indexOf(']')
            while (closeIndex >= 0) {
                val rest = trim(text.substring(closeIndex + 1))
                if (
                    rest.isEmpty() ||
                    rest.startsWith("#") ||
                    rest.startsWith(";") ||
                    rest.startsWith("//")
                ) {
                    val name = trim(text.substring(1, closeIndex))
                    if (name.isEmpty() || !NAME_REGEX.matches(name)) return null
                    return name
                }
                closeIndex = text.indexOf(']', closeIndex + 1)
            }
            return null
        }

        /**
         * Matching is done in lower case. A "#!include" line counts when a non-empty value
         * follows, after an optional '='. A bare "include" counts only with allowBareInclude and
         * when followed by '=', a space or a tab plus a value: "include=a" counts, "includes=a"
         * and "include" do not.
         */
        private fun lineIsInclude(line: String, allowBareInclude: Boolean): Boolean {
            val lower = trim(line).lowercase(Locale.ROOT)
            return when {
                lower.startsWith("#!include") -> {
                    // 9 is the length of "#!include".
                    var rest = trim(lower.substring(9))
                    if (rest.startsWith("=")) {
                        rest = trim(rest.substring(1))
                    }
                    rest.isNotEmpty()
                }
                !allowBareInclude || !lower.startsWith("include") || lower.length <= 7 -> false
                else -> {
                    // Index 7 is the character right after "include"; the length check above keeps
                    // it in range.
                    val separator = lower[7]
                    if (separator != '=' && separator != ' ' && separator != '\t') {
                        false
                    } else {
                        var rest = trim(lower.substring(7))
                        if (rest.startsWith("=")) {
                            rest = trim(rest.substring(1))
                        }
                        rest.isNotEmpty()
                    }
                }
            }
        }

        /**
         * Case-sensitive prefix check after trimming.
         */
        private fun lineIsManagedConfig(line: String): Boolean = trim(line).startsWith("#!MANAGED-CONFIG")

        /**
         * Java formatting treats a negative Byte as unsigned, so -1 gives "ff".
         */
        private fun hexByte(value: Byte): String = "%02x".format(value)

        /**
         * Yields 40 lowercase hex characters from the 20-byte SHA-1 of header line, newline and
         * trimmed body. Trailing blank lines leave it unchanged, while any edit to the header text
         * changes it.
         */
        private fun revisionOf(headerLine: String, content: String): String {
            val text = "$headerLine\n$content"
            val digest = MessageDigest.getInstance("SHA-1").digest(text.toByteArray(Charsets.UTF_8))
            return digest.joinToString(separator = "", transform = Companion::hexByte)
        }

        /**
         * CRLF becomes LF and trailing blank lines are removed; the result has no final newline.
         */
        fun normalizedContent(content: String): String {
            val lines = linesOfText(content)
            return trimmedBody(lines).joinToString("\n")
        }

        /**
         * Returns the 1-based line number of the first header in content, or 0 when there is none:
         * "a=1\n[General]" gives 2.
         */
        fun firstHeaderLineInContent(content: String): Int {
            val lines = linesOfText(content)
            val firstHeader = lines.indexOfFirst { sectionNameOfLine(it) != null }
            return if (firstHeader >= 0) firstHeader + 1 else 0
        }
    }
}
