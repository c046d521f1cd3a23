/*
 * Builds one rule line from the current editor fields and passes it to onCommand. The fields are
 * read once up front. The trimmed type then picks one of three layouts: a jq layout with the type
 * first, a jsonpath layout, or a regex layout that may append extra pattern and replacement pairs
 * from the existing rewrite.
 */
package app.proxy.editor

import androidx.compose.runtime.MutableState
import app.editor.SurgeConfigUtils
import app.ui3.CharClasses
import app.ui3.Quoting
import com.CalreZa.KLNEKit.Configurations.Rules.KLBodyRewrite

class RewriteCommandBuilder(
    private val onCommand: Function1<String, Unit>,
    private val rewrite: KLBodyRewrite?,
    private val urlRegex: MutableState<String>,
    private val type: MutableState<String>,
    private val pattern: MutableState<String>,
    private val replacement: MutableState<String>,
    private val jsonPath: MutableState<String>,
    private val jsonValue: MutableState<String>,
    private val jqProgram: MutableState<String>,
) : Function0<Unit> {
    override fun invoke() {
        val urlRegex = urlRegex.value
        val type = type.value
        val pattern = pattern.value
        val replacement = replacement.value
        val jsonPath = jsonPath.value
        val jsonValue = jsonValue.value
        val jqProgram = jqProgram.value
        val command = run {
            // With a null rewrite both lists are empty, and the regex layout writes only one
            // pattern and replacement.
            val additionalPatterns = rewrite?.additionalPatterns ?: emptyList()
            val additionalReplacements = rewrite?.additionalReplacements ?: emptyList()
            when {
                type.trim() in SurgeConfigUtils.jqRuleTypes -> {
                    val normalizedType = type.trim()
                    val normalizedUrlRegex = urlRegex.trim()
                    val output = buildString {
                        append(normalizedType)
                        append(' ')
                        append(normalizedUrlRegex)
                        append(' ')
                        var needsQuoting = false
                        // Any space character or either quote mark means the program needs
                        // quoting; the loop stops at the first hit.
                        for (c in jqProgram) {
                            if (CharClasses.isSpace(c) || c == '"' || c == '\'') { needsQuoting = true; break }
                        }
                        // Wraps the program in the quote mark it lacks, so .a | .b becomes '.a |
                        // .b'; a program holding both marks is written bare.
                        if (!needsQuoting) { append(jqProgram) }
                        else if ('\'' !in jqProgram) { append('\''); append(jqProgram); append('\'') }
                        else if ('"' !in jqProgram) { append('"'); append(jqProgram); append('"') }
                        else { append(jqProgram) }
                    }
                    output
                }
                // Here and in the regex layout the URL regex comes before the type. The free-text
                // arguments go through Quoting.quote, while urlRegex and type are only trimmed.
                type.trim().startsWith("jsonpath-") -> buildString {
                    append(urlRegex.trim())
                    append(' ')
                    append(type.trim())
                    append(" jsonpath ")
                    append(Quoting.quote(jsonPath))
                    append(' ')
                    append(Quoting.quote(jsonValue))
                }
                else -> buildString {
                    append(urlRegex.trim())
                    append(' ')
                    append(type.trim())
                    append(" regex ")
                    append(Quoting.quote(pattern))
                    append(' ')
                    append(Quoting.quote(replacement))
                    // Pairs match by index, and a pattern with no replacement at that index is
                    // dropped: patterns [a, b, c] with replacements [x, y] add a x and b y.
                    additionalPatterns.forEachIndexed { index, p ->
                        val r = additionalReplacements.getOrNull(index)
                        if (r != null) {
                            append(' ')
                            append(Quoting.quote(p))
                            append(' ')
                            append(Quoting.quote(r))
                        }
                    }
                }
            }
        }
        onCommand(command)
    }
}
