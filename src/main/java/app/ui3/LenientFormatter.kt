/*
 * Holds two independent string helpers: a test that one string is a single parenthesized form of
 * another, and a %s formatter. The formatter first rewrites every argument in the array to text,
 * then walks the template once, filling placeholders left to right.
 */
package app.ui3

import java.util.logging.Level
import java.util.logging.Logger

/**
 * String helpers: parenthesis-aware comparison and lenient `%s` formatting.
 */
object LenientFormatter {

    /**
     * True on equality, or when current starts with '(' and first returns to depth zero at its
     * last character, so one outer pair encloses everything, and the trimmed inside equals other.
     * Example: "( ab )" matches "ab", while "(a)(b)" fails at the first ')'.
     */
    fun matchesParenthesized(current: String, other: String?): Boolean {
        if (current == other) return true
        if (current.isEmpty()) return false
        var depth = 0
        var i = 0
        while (i < current.length) {
            val c = current[i]
            if (i == 0 && c != '(') return false
            if (c == '(') depth++
            else if (c == ')') {
                depth--
                if (depth == 0 && i != current.length - 1) return false
            }
            i++
        }
        if (depth != 0) return false
        val content = current.substring(1, current.length - 1)
        return content.trim().toString() == other
    }

    /**
     * Replaces `%s` in [template] with args. Never throws on a failing `toString`;
     * mismatched args are appended. The argument array is overwritten with the strings used.
     */
    fun lenientFormat(template: String, vararg args: Any?): String {
        @Suppress("UNCHECKED_CAST")
        val values = args as Array<Any?>
        for (index in values.indices) {
            val arg = values[index]
            values[index] = if (arg == null) {
                "null"
            } else {
                try {
                    arg.toString()
                } catch (e: Exception) {
                    // Builds the identity form Class@hexHash so the failing toString is not called
                    // again; the warning is logged and the entry becomes <Class@hash threw
                    // ExceptionType>.
                    val objectToString = arg.javaClass.name + "@" + Integer.toHexString(System.identityHashCode(arg))
                    Logger.getLogger("com.google.common.base.Strings")
                        .logp(
                            Level.WARNING, "com.google.common.base.Strings", "lenientToString",
                            "Exception during lenientFormat for " + objectToString, e
                        )
                    "<" + objectToString + " threw " + e.javaClass.name + ">"
                }
            }
        }
        val builder = StringBuilder(template.length + values.size * 16)
        var templateStart = 0
        var i = 0
        // Stops when either args or placeholders run out: "%s + %s" with one arg 1 gives "1 + %s",
        // with the extra placeholder kept as literal text.
        while (i < values.size) {
            val placeholderStart = template.indexOf("%s", templateStart)
            if (placeholderStart == -1) break
            builder.append(template, templateStart, placeholderStart)
            builder.append(values[i])
            i++
            templateStart = placeholderStart + 2
        }
        builder.append(template, templateStart, template.length)
        // Leftover args are bracketed after the template: ("a=%s", 1, 2) gives "a=1 [2]".
        if (i < values.size) {
            builder.append(" [")
            builder.append(values[i])
            for (rest in i + 1 until values.size) {
                builder.append(", ")
                builder.append(values[rest])
            }
            builder.append(']')
        }
        return builder.toString()
    }
}
