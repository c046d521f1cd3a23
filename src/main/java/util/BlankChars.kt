package util

/**
 * isSpaceChar also accepts Unicode space separators that isWhitespace rejects, such as the
 * no-break space.
 */
fun isBlankChar(ch: Char): Boolean =
    Character.isWhitespace(ch) || Character.isSpaceChar(ch)
