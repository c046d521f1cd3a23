/*
 * Provides string helpers that make imported values fit on one line of a text configuration. The
 * comment-marker escaper rewrites markers that begin a word. The scalar sanitizer flattens a
 * multi-line value by splitting on every character in KL_IMPORT_LINE_BREAKS.
 */
package com.CalreZa.KLNEKit.Configurations.Import

/**
 * The scalar sanitizer treats each of these as a line end: LF, vertical tab, form feed, CR, NEL,
 * and the Unicode line and paragraph separators.
 */
internal val KL_IMPORT_LINE_BREAKS = charArrayOf('\n', '\u000B', '\u000C', '\r', '\u0085', '\u2028', '\u2029')

// Replaces '#', ';' and '//' at the start of a word with '-' so they are not read as comment markers.
internal fun klImportPolicyNameEscapingCommentMarkers(name: String): String {
    if (name.isEmpty()) return name

    // Stays null until the first marker is found, so a name with nothing to escape is returned as
    // the same instance.
    var sanitized: StringBuilder? = null
    var i = 0
    while (i < name.length) {
        val char = name[i]
        // A marker counts only at the start of the name or right after whitespace, so 'a#b' stays
        // as it is while 'a #b' becomes 'a -b'.
        val atCommentBoundary = i == 0 || name[i - 1].isWhitespace()
        val isCommentStart = char == '/' && i + 1 < name.length && name[i + 1] == '/'
        if (atCommentBoundary && (char == '#' || char == ';' || isCommentStart)) {
            if (sanitized == null) {
                sanitized = StringBuilder(name)
            }

            if (isCommentStart) {
                sanitized.setCharAt(i, '-')
                // Steps onto the second slash so both slashes are replaced and the outer increment
                // moves past the pair; '//x' becomes '--x'.
                i++
                sanitized.setCharAt(i, '-')
            } else {
                sanitized.setCharAt(i, '-')
            }
        }
        i++
    }

    return sanitized?.toString() ?: name
}

// Joins the non-empty lines of a multi-line value into a single line separated by spaces.
internal fun klImportSanitizedScalar(value: String): String {
    if (value.isEmpty()) return value

    val containsUnlineBreak = value.any { it in KL_IMPORT_LINE_BREAKS }
    if (!containsUnlineBreak) return value

    // A limit of 0 keeps every segment. A CRLF pair leaves an empty segment between CR and LF, and
    // the filter below drops it.
    val segments = value.split(
        *KL_IMPORT_LINE_BREAKS,
        ignoreCase = false,
        limit = 0,
    ).map { segment ->
        // Trims tabs and space separators from both ends of the segment.
        var start = 0
        var end = segment.lastIndex
        var startContainsContent = false

        while (start <= end) {
            // First moves start forward past leading blanks, then moves end back past trailing
            // blanks once content has been seen. An all-blank or empty segment ends with start
            // past end, so it becomes empty.
            val char = segment[if (startContainsContent) end else start]
            // Only tabs and Unicode space separators are trimmed; other whitespace inside a
            // segment stays.
            val isWhitespace = char == '\t' || Character.getType(char) == Character.SPACE_SEPARATOR.toInt()
            if (startContainsContent) {
                if (!isWhitespace) break
                end--
            } else if (isWhitespace) {
                start++
            } else {
                startContainsContent = true
            }
        }

        segment.subSequence(start, end + 1).toString()
    }
        .filter { it.isNotEmpty() }

    // For example, 'a\r\n  b ' splits into 'a', '' and '  b ', which become 'a' and 'b' and are
    // joined as 'a b'.
    return segments.joinToString(" ")
}

/**
 * The JvmName keeps this extension's JVM signature apart from the top-level function that has the
 * same name and argument type.
 */
@JvmName("klImportSanitizedScalarOf")
internal fun String.klImportSanitizedScalar(): String = klImportSanitizedScalar(this)
