/*
 * Splits one raw configuration line into its code part and an optional trailing comment when the
 * object is built, and holds error state that callers set later. The init block asks
 * firstCommentPosition for the first comment marker outside quotes. It passes the text before that
 * marker through stripSpacesOutsideQuotes into string and trims spaces from the text after the
 * marker into comment. Both scanners track single quotes, double quotes and backslash escapes the
 * same way, so a marker or space inside quotes is kept. The companion also offers
 * contentOfSpaceSeparatedLine, which keeps spaces and honours only double quotes.
 */
package com.CalreZa.KLNEKit.Configurations.Rules

import util.isBlankChar

open class KLLine(
    @JvmField val lineNum: Int = 0,
    @JvmField val oriString: String,
    val noComment: Boolean = false
) {

    @JvmField var error: String? = null
    @JvmField var errorIsAdvisory: Boolean = false

    /**
     * Set by init to the code part without unquoted spaces; for `a = "x y" // c` it holds `a="x
     * y"`.
     */
    @JvmField var string: String = ""

    var content: String? = null

    var comment: String? = null

    /**
     * Line number -1 marks a line with no known position; comments are parsed.
     */
    constructor(oriString: String) : this(-1, oriString, false)

    /**
     * Re-runs init on oriString, so string and comment are rebuilt while error and errorIsAdvisory
     * start at their defaults.
     */
    constructor(line: KLLine) : this(line.lineNum, line.oriString, line.noComment)

    init {
        // With noComment set, markers such as // or # stay part of string.
        if(noComment) {
            string = stripSpacesOutsideQuotes(oriString)
        } else {
            // The pair is (marker start, marker length), so the comment begins at first + second;
            // for `x # y` that is 2 + 1 = 3, giving comment `y`.
            val equivalent = firstCommentPosition(oriString)
            if (equivalent != null) {
                string = stripSpacesOutsideQuotes(oriString.substring(0, equivalent.first))
                // Comment text starts after the comment marker
                comment = trimSpacesOnly(oriString.substring(equivalent.first + equivalent.second))
            } else {
                string = stripSpacesOutsideQuotes(oriString)
            }
        }
    }

    private fun stripSpacesOutsideQuotes(s: String): String {
        val result = StringBuilder(s.length)
        var inQuotes1 = false   // '
        var inQuotes2 = false   // "
        var escaped = false

        for (ch in s) {
            if (escaped) {
                result.append(ch)
                escaped = false
                continue
            }

            // The backslash and the character after it are copied unchanged, so an escaped quote
            // never toggles quote state.
            if (ch == '\\') {
                result.append(ch)
                escaped = true
                continue
            }

            // A single quote inside double quotes, or a double quote inside single quotes, is
            // copied as a literal and does not toggle state.
            if (ch == '\'' && !inQuotes2) {
                inQuotes1 = !inQuotes1
                result.append(ch)
                continue
            }
            if (ch == '"' && !inQuotes1) {
                inQuotes2 = !inQuotes2
                result.append(ch)
                continue
            }

            // Outside quotes: drop spaces
            if (ch != ' ' || inQuotes1 || inQuotes2) {
                result.append(ch)
            }
        }

        return result.toString()
    }

    /**
     * Only the space character is trimmed; tabs and other blanks remain.
     */
    private fun trimSpacesOnly(s: String): String = s.trim(' ')

    override fun toString(): String {
        return oriString
    }

    // The accessor forms that callers use.
    fun getLineNum(): Int = lineNum
    fun getOriString(): String = oriString
    fun getString(): String = string
    fun getError(): String? = error
    fun setError(value: String?) { error = value }
    fun setErrorIsAdvisory(value: Boolean) { errorIsAdvisory = value }

    fun freeLineStrings() {

    }
    companion object {
        /**
         * A marker counts only outside quotes and at line start or after a character isBlankChar
         * accepts, so `a#b` has no comment while `a #b` does; // yields length 2, while # and ;
         * yield length 1.
         */
        private fun firstCommentPosition(s: String): Pair<Int, Int>? { // (position, marker length)
            var inSingle = false
            var inDouble = false
            var escape = false

            var i = 0
            while (i < s.length) {
                val c = s[i]

                if (escape) {
                    escape = false
                    i++
                    continue
                }
                if (c == '\\') {
                    escape = true
                    i++
                    continue
                }

                if (c == '\'' && !inDouble) {
                    inSingle = !inSingle; i++; continue
                }
                if (c == '"' && !inSingle) {
                    inDouble = !inDouble; i++; continue
                }

                // Inside either kind of quote no character can start a comment.
                if (inSingle || inDouble) {
                    i++; continue
                }

                // Outside quotes
                if (opensSlashComment(s, i)) return Pair(i, 2)
                if ((c == '#' || c == ';') && (i == 0 || isBlankChar(s[i - 1]))) return Pair(i, 1)

                i++
            }
            return null
        }

        /**
         * Unlike firstCommentPosition, this tracks only double quotes, treats # as a marker only
         * when isHashMean is true, never treats ; as one, and returns the content untrimmed with
         * the comment trimmed of spaces, or null when none is found.
         */
        fun contentOfSpaceSeparatedLine(text: String, isHashMean: Boolean): Pair<String, String?> {
            val cB = StringBuilder(text.length)
            var i = 0
            var inQuote = false

            while (i < text.length) {
                val ch = text[i]

                // Keep escaped characters intact
                if (ch == '\\' && i + 1 < text.length) {
                    cB.append(ch).append(text[i + 1])
                    i += 2
                    continue
                }

                // A backslash at the very end fails the check above and is copied by the final
                // append.
                if (ch == '"') {
                    inQuote = !inQuote
                    cB.append(ch)
                    i++
                    continue
                }

                val hasCommentStart = (i == 0 || isBlankChar(text[i - 1]))
                val isSlashComment = (ch == '/' && i + 1 < text.length && text[i + 1] == '/' && hasCommentStart)
                val isHashComment = (isHashMean && ch == '#' && hasCommentStart)

                if (!inQuote && (isHashComment || isSlashComment)) {
                    var commentPart: String? = null
                    val contentPart = cB.toString()

                    // Capture comment text after the marker
                    if (isSlashComment) {
                        commentPart = text.substring(i + 2).trim(' ')
                    } else {
                        commentPart = text.substring(i + 1).trim(' ')
                    }

                    return Pair(contentPart, commentPart)
                }

                cB.append(ch)
                i++
            }

            return Pair(cB.toString(), null)
        }

        /**
         * Returns the raw text before the first marker with spaces kept, or the whole string when
         * there is no marker.
         */
        fun contentStringOf(oriString: String): String {
            val equivalent = firstCommentPosition(oriString)
            return if (equivalent != null) {
                oriString.substring(0, equivalent.first)
            } else {
                return oriString
            }
        }

        /**
         * Used by firstCommentPosition; true when positions i and i + 1 hold // and i is at the
         * start or follows a blank character.
         */
        fun opensSlashComment(text: CharSequence, i: Int): Boolean =
            i + 1 < text.length && text[i] == '/' && text[i + 1] == '/' && (i == 0 || isBlankChar(text[i - 1]))
    }
}
