/*
 * Assembles one configuration line from the current values of a set of Compose states and hands it
 * to a consumer callback. The first public constructor selects mode 0, which writes a body rewrite
 * line from the target, body type, regex, JSON path or jq inputs plus the rewrite's extra pattern
 * pairs. The second selects mode 1, which writes a rule provider line of comma-separated key=value
 * options. Both modes share the same seven state slots, which hold different fields per mode, so
 * callers must pass states in the order each constructor declares. Values are read when invoke
 * runs, not when the object is built.
 */
package app.settings

import androidx.compose.runtime.MutableState
import com.CalreZa.KLNEKit.Configurations.Rules.KLBodyRewrite
import app.editor.SurgeConfigUtils
import util.isBlankChar

/**
 * extra holds the KLBodyRewrite in mode 0 and the download policy state in mode 1; invoke casts it
 * back according to mode.
 */
internal class RuleTextSupplier private constructor(
    private val mode: Int,
    private val consumer: (String) -> Unit,
    private val extra: Any?,
    private val primary: MutableState<Any?>,
    private val typeSource: MutableState<Any?>,
    private val patternSource: MutableState<Any?>,
    private val replacementSource: MutableState<Any?>,
    private val jsonPathSource: MutableState<Any?>,
    private val jsonValueSource: MutableState<Any?>,
    private val jqSource: MutableState<Any?>
) : () -> Unit {

    // Builds a body rewrite line.
    constructor(
        consumer: (String) -> Unit,
        rewrite: KLBodyRewrite?,
        primary: MutableState<Any?>,
        typeSource: MutableState<Any?>,
        patternSource: MutableState<Any?>,
        replacementSource: MutableState<Any?>,
        jsonPathSource: MutableState<Any?>,
        jsonValueSource: MutableState<Any?>,
        jqSource: MutableState<Any?>
    ) : this(
        0, consumer, rewrite, primary, typeSource, patternSource, replacementSource,
        jsonPathSource, jsonValueSource, jqSource
    )

    // Builds a rule provider line.
    constructor(
        consumer: (String) -> Unit,
        primary: MutableState<Any?>,
        typeSource: MutableState<Any?>,
        patternSource: MutableState<Any?>,
        replacementSource: MutableState<Any?>,
        jsonPathSource: MutableState<Any?>,
        jsonValueSource: MutableState<Any?>,
        jqSource: MutableState<Any?>,
        downloadPolicySource: MutableState<Any?>
    ) : this(
        1, consumer, downloadPolicySource, primary, typeSource, patternSource, replacementSource,
        jsonPathSource, jsonValueSource, jqSource
    )

    /**
     * Every state read below is cast to String, so each must hold a non-null String or the cast
     * throws.
     */
    override fun invoke() {
        when (mode) {
            0 -> {
                val rewrite = extra as KLBodyRewrite?
                val target = primary.value as String
                val bodyType = typeSource.value as String
                val matchText = patternSource.value as String
                val replacementText = replacementSource.value as String
                val jsonPath = jsonPathSource.value as String
                val jsonValue = jsonValueSource.value as String
                var jq = jqSource.value as String
                // A null rewrite yields no extra pairs, so only the primary regex part is written.
                val additionalPatternsList = rewrite?.additionalPatterns ?: emptyList()
                val additionalReplacementsList = rewrite?.additionalReplacements ?: emptyList()
                val isJsonpath = bodyType.startsWith("jsonpath-")
                // The jq check comes first, so a type listed in jqRuleTypes takes this form even
                // if it also starts with jsonpath-. This form puts the type before the target.
                consumer(
                    if (bodyType.trim() in SurgeConfigUtils.jqRuleTypes) {
                        // The jq program is quoted when it contains whitespace or a quote character,
                        // using the quote kind it does not contain yet. If it already contains both
                        // kinds, it is taken as given.
                        val targetTrimmed = target.trim()
                        // Only the first blank or quote character matters: it triggers at most one
                        // wrap and the loop ends. For example, .a | .b has a space and no single
                        // quote, so it becomes '.a | .b'. A program with a single quote but no
                        // double quote is wrapped in double quotes.
                        for (ch in jq) {
                            if (!isBlankChar(ch) && ch != '"' && ch != '\'') continue
                            val quoteChar = if (!jq.contains('\'')) {
                                "'"
                            } else {
                                if (jq.contains('"')) break
                                "\""
                            }
                            jq = quoteChar + jq + quoteChar
                            break
                        }
                        "${bodyType.trim()} $targetTrimmed $jq"
                    } else if (isJsonpath) {
                        // The jsonpath and regex forms put the target first, then the type.
                        val targetTrimmed = target.trim()
                        val quotedPath = SurgeConfigUtils.quoteIfNeeded(jsonPath)
                        val quotedValue = SurgeConfigUtils.quoteIfNeeded(jsonValue)
                        "$targetTrimmed ${bodyType.trim()} jsonpath $quotedPath $quotedValue"
                    } else {
                        val targetTrimmed = target.trim()
                        val quotedPattern = SurgeConfigUtils.quoteIfNeeded(matchText)
                        val quotedReplacement = SurgeConfigUtils.quoteIfNeeded(replacementText)
                        val primaryLine = "$targetTrimmed ${bodyType.trim()} regex $quotedPattern $quotedReplacement"
                        buildString {
                            append(primaryLine)
                            // Extra patterns pair with replacements by index. A pattern with no
                            // replacement at its index is skipped and the loop goes on, so 3
                            // patterns with 2 replacements add 2 pairs.
                            additionalPatternsList.forEachIndexed { i, pattern ->
                                val repl = additionalReplacementsList.getOrNull(i) ?: return@forEachIndexed
                                append(" ").append(SurgeConfigUtils.quoteIfNeeded(pattern))
                                append(" ").append(SurgeConfigUtils.quoteIfNeeded(repl))
                            }
                        }
                    }
                )
            }

            else -> {
                val name = primary.value as String
                val type = typeSource.value as String
                val behavior = patternSource.value as String
                val url = replacementSource.value as String
                val path = jsonPathSource.value as String
                val interval = jsonValueSource.value as String
                val format = jqSource.value as String
                // The download policy arrives through extra because the shared slots already carry
                // the other fields.
                val downloadPolicy = (extra as MutableState<*>).value as String
                val typeTrimmed = type.trim()
                val behaviorTrimmed = behavior.trim()
                // type and behavior are always written, defaulting to http and classical when
                // blank.
                val parts = arrayListOf(
                    "type=" + (if (typeTrimmed.isBlank()) "http" else typeTrimmed),
                    "behavior=" + (if (behaviorTrimmed.isBlank()) "classical" else behaviorTrimmed)
                )
                // url and path appear only when non-blank, whereas interval and format always
                // appear and fall back to defaults.
                if (!url.isBlank()) {
                    parts.add("url=" + url.trim())
                }
                if (!path.isBlank()) {
                    parts.add("path=" + path.trim())
                }
                val intervalTrimmed = interval.trim()
                parts.add("interval=" + (if (intervalTrimmed.isBlank()) "86400" else intervalTrimmed))
                val formatTrimmed = format.trim()
                parts.add("format=" + (if (formatTrimmed.isBlank()) "mihomo-yaml" else formatTrimmed))
                if (!downloadPolicy.isBlank()) {
                    parts.add("policy=" + downloadPolicy.trim())
                }
                // With every input blank and the name " r ", the line is r = type=http,
                // behavior=classical, interval=86400, format=mihomo-yaml.
                consumer(name.trim() + " = " + parts.joinToString(", "))
            }
        }
    }
}
