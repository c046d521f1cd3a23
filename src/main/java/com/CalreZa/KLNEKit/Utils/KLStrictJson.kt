package com.CalreZa.KLNEKit.Utils

/**
 * Strict validation primitives: a text is only accepted when it is a single, canonical JSON
 * object and its UTF-8 length is within the given bound.
 */
internal object KLStrictJson {

    // Maximum nesting depth accepted by the scanner.
    const val MAX_DEPTH = 32

    /**
     * UTF-8 byte length of a string without allocating a byte array. Surrogate pairs
     * count 4; a lone surrogate is treated as invalid (returns -1) to mirror a strict encoder.
     */
    private fun utf8Length(s: String): Long {
        // Worked example: "aé😀" is 1 + 2 + 4 = 7 bytes.
        var n = 0L
        var i = 0
        while (i < s.length) {
            val c = s[i]
            when {
                c.code < 0x80 -> n += 1
                c.code < 0x800 -> n += 2
                Character.isHighSurrogate(c) ->
                if (i + 1 < s.length && Character.isLowSurrogate(s[i + 1])) {
                    // Skip the low half so the pair counts once.
                    n += 4; i++
                } else return -1
                Character.isLowSurrogate(c) -> return -1
                else -> n += 3
            }
            i++
        }
        return n
    }

    /** True when [text] is a non-empty, size-bounded JSON object scanned to its end. */
    fun isObject(text: String, maxLength: Int): Boolean {
        // Character count is a lower bound on UTF-8 length, so this rejects oversized text before
        // walking it.
        if (text.isEmpty() || text.length > maxLength) return false
        // Lone surrogates give -1, which the next check rejects; the scanner itself never looks at
        // raw surrogates.
        val len = utf8Length(text)
        if (len < 1 || len > maxLength) return false
        val s = Scan(text)
        s.skipWhitespace()
        if (!s.startsObject()) return false
        // The top-level object scans at depth 0. Each nested container adds one, so values deeper
        // than MAX_DEPTH fail.
        if (!s.value(0)) return false
        s.skipWhitespace()
        // Only trailing whitespace may follow the object; anything else rejects the whole text.
        return s.atEnd()
    }

    /** Single-pass, depth-bounded JSON scanner, strict on structure, numbers, strings and duplicate object keys. */
    class Scan(private val text: String) {
        private var at = 0
        private val end = text.length

        fun atEnd(): Boolean = at == end
        fun startsObject(): Boolean = at < end && text[at] == '{'

        fun skipWhitespace() {
            while (at < end && (text[at] == ' ' || text[at] == '\t' || text[at] == '\n' || text[at] == '\r')) at++
        }

        fun value(depth: Int): Boolean {
            if (depth > MAX_DEPTH) return false
            skipWhitespace()
            if (at >= end) return false
            return when (text[at]) {
                '{' -> container(depth, '}')
                '[' -> container(depth, ']')
                '"' -> string(null)
                't' -> literal("true")
                'f' -> literal("false")
                'n' -> literal("null")
                else -> number()
            }
        }

        // Shared object/array scanner. [close] is the expected end token ('}' or ']'); for objects
        // it additionally requires string keys and rejects duplicate keys. Arrays carry no keys.
        private fun container(depth: Int, close: Char): Boolean {
            val keys = if (close == '}') HashSet<String>() else null
            at++ // consume '{' or '['
            skipWhitespace()
            // An empty container is accepted only directly after the opener; "[1,]" fails because
            // ']' does not start a value.
            if (at < end && text[at] == close) { at++; return true } // empty container
            while (true) {
                if (keys != null) {
                    skipWhitespace()
                    val key = StringBuilder()
                    // A trailing comma in an object fails here, because '}' is not a string.
                    if (!string(key)) return false
                    if (!keys.add(key.toString())) return false // duplicate key rejected
                    skipWhitespace()
                    if (at >= end || text[at] != ':') return false
                    at++
                }
                if (!value(depth + 1)) return false
                skipWhitespace()
                if (at >= end) return false
                // The separator is consumed before it is checked. A failure returns false, so the
                // position no longer matters.
                val c = text[at]; at++
                if (c == close) return true
                if (c != ',') return false
            }
        }

        private fun literal(word: String): Boolean {
            // Only the word is matched. "truex" then fails in the caller, which expects ',' or the
            // closing token.
            if (!text.startsWith(word, at)) return false
            at += word.length
            return true
        }

        private fun number(): Boolean {
            var i = at
            if (i < end && text[i] == '-') i++
            if (i >= end) return false
            // A leading zero takes no more digits, so "01" stops after "0" and the caller rejects
            // '1'.
            if (text[i] == '0') {
                i++
            } else if (text[i] in '1'..'9') {
                while (i < end && text[i] in '0'..'9') i++
            } else return false
            if (i < end && text[i] == '.') {
                i++
                if (i >= end || text[i] !in '0'..'9') return false
                while (i < end && text[i] in '0'..'9') i++
            }
            if (i < end && (text[i] == 'e' || text[i] == 'E')) {
                i++
                if (i < end && (text[i] == '+' || text[i] == '-')) i++
                if (i >= end || text[i] !in '0'..'9') return false
                while (i < end && text[i] in '0'..'9') i++
            }
            at = i
            return true
        }

        // Scans a JSON string; when [out] is non-null the decoded characters are appended to it
        // (used for object keys). Decodes the JSON escapes, including UTF-16 surrogate pairs
        // (so a key like "\uD83D\uDE00" counts as one code point rather than two lone surrogates).
        // Returns false on any malformed escape or unescaped control char.
        private fun string(out: StringBuilder?): Boolean {
            if (at >= end || text[at] != '"') return false
            at++
            while (true) {
                if (at >= end) return false
                val c = text[at]
                if (c == '"') { at++; return true }
                if (c.code < 0x20) return false // unescaped control characters are illegal
                if (c == '\\') {
                    if (end - at < 2) return false
                    when (text[at + 1]) {
                        '"' -> out?.append('"')
                        '\\' -> out?.append('\\')
                        '/' -> out?.append('/')
                        'b' -> out?.append('\b')
                        'f' -> out?.append('\u000C')
                        'n' -> out?.append('\n')
                        'r' -> out?.append('\r')
                        't' -> out?.append('\t')
                        'u' -> {
                            val high = hex4(at + 2)
                            if (high < 0) return false
                            if (high in 0xD800..0xDBFF) {
                                // High surrogate must be immediately followed by a low surrogate escape.
                                if (end - at < 12 || text[at + 6] != '\\' || text[at + 7] != 'u') return false
                                val low = hex4(at + 8)
                                // hex4's -1 for bad digits also falls outside this range.
                                if (low !in 0xDC00..0xDFFF) return false
                                out?.append(high.toChar())
                                out?.append(low.toChar())
                                at += 6 // extra \uXXXX (6 chars) for the low-surrogate half
                            } else if (high in 0xDC00..0xDFFF) {
                                return false // lone low surrogate is invalid
                            } else {
                                out?.append(high.toChar())
                            }
                            at += 4 // the 4 hex digits (plus the extra \uXXXX consumed above)
                        }
                        else -> return false
                    }
                    at += 2
                } else {
                    out?.append(c)
                    at += 1
                }
            }
        }

        // Parses 4 hex digits at [start] as a UTF-16 code unit, or -1 on invalid input.
        private fun hex4(start: Int): Int {
            if (end - start < 4) return -1
            var v = 0
            for (i in start until start + 4) {
                val ch = text[i].code
                val d = when {
                    ch in '0'.code..'9'.code -> ch - '0'.code
                    ch in 'a'.code..'f'.code -> ch - 'a'.code + 10
                    ch in 'A'.code..'F'.code -> ch - 'A'.code + 10
                    else -> return -1
                }
                // Result is always 0..0xFFFF, so -1 is free to signal failure.
                v = (v shl 4) or d
            }
            return v
        }
    }
}
