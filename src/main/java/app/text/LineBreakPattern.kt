package app.text

import java.util.regex.Pattern

/**
 * The pattern is compiled once, on first access to this object.
 */
object LineBreakPattern {
    // Matches CR, LF or CRLF line breaks.
    private val pattern = Pattern.compile("\\r|\\n|\\r\\n")
}
