package app.editor

import app.util2.ProviderNames

/**
 * Applies [action] to a line that matches [expected] and leaves any other line as it is.
 * Kind 0 compares the name taken from a non-blank line, any other kind the trimmed line.
 */
class LineMatchFilter(
    val expected: String,
    val kind: Int,
    val action: Function1<String, CharSequence>
) : Function1<String, CharSequence> {
    override fun invoke(line: String): CharSequence {
        return when (kind) {
            // Blank lines never reach nameOf and are always returned unchanged. The other kind
            // ignores surrounding whitespace when comparing, but action still receives the
            // untrimmed line.
            0 -> if (!line.isBlank() && ProviderNames.nameOf(line) == expected) action(line) else line
            else -> if (line.trim() == expected) action(line) else line
        }
    }

}
