package com.CalreZa.KLNEKit.Configurations.Rules

import com.fasterxml.jackson.databind.JsonNode

/** Binds numeric literals outside strings as root bindings, so the source text
 *  of each reaches [KLJQValue.literal] rather than the parser.
 *
 *  Plain integers stay in the program. A bare `.<digits>` field is copied as a
 *  name. Comments are copied without scanning their contents. */
object KLJQLiterals {
    /** Prefix of the binding names given to lifted literals. */
    private const val PREFIX = "__kl_literal_"

    /** Replaces each numeric literal that is not a plain integer with a variable
     *  whose name and value are passed to [bind]. Returns the program to compile. */
    fun lift(program: String, bind: (String, JsonNode) -> Unit): String {
        val text = StringBuilder(program.length)
        var depth = 0
        // This is a stack of the parenthesis depths saved when each string interpolation opens.
        var nested = IntArray(0)
        /** Inside a string literal. */
        var literal = false
        /** Index of the next literal binding name. */
        var next = 0
        var offset = 0
        while (offset < program.length) {
            val symbol = program[offset]
            if (literal) {
                text.append(symbol)
                // The escape and the character after it are copied as a pair. This stops an
                // escaped quote from ending the string.
                if (symbol == '\\' && offset + 1 < program.length) {
                    text.append(program[offset + 1])
                    if (program[offset + 1] == '(') {
                        // A string interpolation opens: scan it as code until its `)`.
                        nested += depth
                        depth = 0
                        literal = false
                    }
                    offset += 2
                    continue
                }
                if (symbol == '"') literal = false
                offset++
                continue
            }
            when {
                symbol == '"' -> literal = true
                // Order matters here. A `)` closes an open parenthesis first and closes an
                // interpolation only at depth 0.
                symbol == '(' -> depth++
                symbol == ')' && depth > 0 -> depth--
                // The interpolation closes and the enclosing string resumes.
                symbol == ')' && nested.isNotEmpty() -> { depth = nested.last(); nested = nested.copyOf(nested.size - 1); literal = true }
            }
            val end = when {
                // A comment runs to the newline and is copied as it is.
                symbol == '#' -> program.indexOf('\n', offset)
                    .takeIf { it >= 0 } ?: program.length
                // Names, variables, directives and field paths are copied whole,
                // digits within them included.
                symbol.isNameStart() || symbol == '$' || symbol == '@' || symbol == '.' ->
                    endOfName(program, offset + 1)
                symbol in '0'..'9' -> endOfNumber(program, offset)
                else -> offset + 1
            }
            val piece = program.substring(offset, end)
            // A number that is not a plain integer is bound from its source text.
            val number = piece.takeIf { symbol in '0'..'9' && piece.toLongOrNull() == null }
                ?.let(KLJQValue::literal)
            if (number == null) {
                text.append(piece)
            } else {
                val name = "$PREFIX$next"
                bind(name, number)
                // The trailing space keeps following name characters from joining the variable
                // name.
                text.append('$').append(name).append(' ')
                next++
            }
            offset = end
        }
        return text.toString()
    }

    /** The exclusive end of a name: letters, digits, `_` and `::` separators. */
    private fun endOfName(program: String, from: Int): Int {
        var end = from
        while (end < program.length && (
                program[end].isNameStart() || program[end] in '0'..'9'
                    || (program[end] == ':' && program.startsWith("::", end)))) {
            // `::` is taken as one pair. A single `:` ends the name.
            end += if (program[end] == ':') 2 else 1
        }
        return end
    }

    /** Exclusive end of a number: digits, an optional `.` with the digits after
     *  it, and an exponent that counts only when digits follow its `e`/`E` and
     *  optional sign. */
    private fun endOfNumber(program: String, from: Int): Int {
        fun digits(cursor: Int): Int =
            (cursor until program.length).firstOrNull { program[it] !in '0'..'9' }
                ?: program.length
        var end = digits(from)

        if (end < program.length && program[end] == '.') {
            // Digits after the dot are optional, so "1." ends after the dot.
            end = digits(end + 1)
        }
        if (end < program.length && (program[end] == 'e' || program[end] == 'E')) {
            var exponent = end + 1
            if (exponent < program.length && (program[exponent] == '+' || program[exponent] == '-')) {
                exponent++
            }
            val afterExponent = digits(exponent)
            // An exponent with no digits is dropped. "2e+" ends after "2", and the `e` is scanned
            // on its own.
            if (afterExponent != exponent) end = afterExponent
        }
        return end
    }

    private fun Char.isNameStart(): Boolean =
        this == '_' || this in 'a'..'z' || this in 'A'..'Z'
}
