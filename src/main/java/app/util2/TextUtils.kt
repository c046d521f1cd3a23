/*
 * Provides small text checks for quoting values and recognising a license block, plus a read-only
 * list view.
 */
package app.util2

import java.util.RandomAccess

fun quoteIfNeeded(s: String): String {
    return when {
        s.isEmpty() -> "\"\""
        s.any { b9.b0_2.i(it) || it == '\"' } -> "\"${s.replace("\"", "\\\"")}\""
        else -> s
    }
}

fun hasLicenseText(value: String): Boolean {
    // Lines are trimmed one by one, so indented markers still match, and at least one non-blank
    // line between them is required.
    val lines = value.trim().lines().map { it.trim() }
    return lines.size >= 3 &&
            lines.first() == "----- BEGIN LICENSE -----" &&
            lines.last() == "------ END LICENSE ------" &&
            lines.subList(1, lines.lastIndex).any { it.isNotBlank() }
}

fun <T> List<T>.toReadOnlyList(): List<T> {
    return when (this) {
        is ma.g_2<*> -> @Suppress("UNCHECKED_CAST") (q() as List<T>)
        is ma.o_2<*> -> @Suppress("UNCHECKED_CAST") (a as List<T>)
        is RandomAccess -> ma.m_2(this)
        else -> ma.o_2(this)
    }
}
