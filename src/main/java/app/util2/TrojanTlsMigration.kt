/*
 * Adds tls=true to each Trojan policy line in the local configuration files that names no tls
 * option. Small text and icon helpers sit beside that migration. migrateTrojanTls walks the files
 * in case-insensitive name order and asks tlsMigrationOf for a plan for each one. It writes
 * Migrated plans through replaceFile via a scratch directory and reports every outcome through
 * eventWarning. tlsMigrationOf finds candidates with the engine parser, edits their lines with
 * rewriteTrojanLine, then re-parses the edited text and rejects it unless nothing else changed.
 */
package app.util2

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathNode
import androidx.compose.ui.unit.dp
import app.binding.Change
import app.binding.Migrated
import app.binding.Refused
import common.MigrationResult
import com.CalreZa.KLNEKit.Configurations.KLConfiguration
import com.CalreZa.KLNEKit.Configurations.KLPolicyType
import com.CalreZa.KLNEKit.Configurations.Rules.KLLine
import java.io.File
import java.io.IOException

// Drops spaces outside quotes (backslash escapes the next character), trims,
// and unwraps one pair of matching outer quotes.
fun stripUnquotedSpaces(text: String): String {
    val builder = StringBuilder(text.length)
    var escaped = false
    var inDouble = false
    var inSingle = false
    for (character in text) {
        if (escaped) {
            builder.append(character)
            escaped = false
            continue
        }
        when {
            // The backslash itself is still appended; it only stops the next character from
            // toggling quotes or being dropped as a space.
            character == '\\' -> escaped = true
            character == '\'' && !inDouble -> inSingle = !inSingle
            character == '"' && !inSingle -> inDouble = !inDouble
            // Only the plain space character is dropped; tabs stay, and the trim below removes
            // other whitespace only at the ends.
            character == ' ' && !inSingle && !inDouble -> continue
        }
        builder.append(character)
    }
    var result = builder.toString().trim()
    // For example, `"x y"` unwraps to `x y`, but `"a" "b"` becomes `"a""b"` and stays wrapped,
    // because its first quote reappears before the end.
    if (result.length >= 2) {
        val first = result.first()
        if ((first == '"' || first == '\'') &&
            result.last() == first &&
            result.indexOf(first, 1) == result.length - 1
        ) {
            result = result.substring(1, result.length - 1)
        }
    }
    return result
}

/**
 * Cache for keyboardArrowRightIcon, filled on first read just like the warning icon cache.
 */
private var cachedKeyboardArrowRightIcon: ImageVector? = null
val keyboardArrowRightIcon: ImageVector
    get() {
        cachedKeyboardArrowRightIcon?.let { return it }
        // autoMirror is true, so Compose flips this chevron in right-to-left layouts.
        return ImageVector.Builder(
            name = "AutoMirrored.Filled.KeyboardArrowRight",
            defaultWidth = 24.dp,
            defaultHeight = 24.dp,
            viewportWidth = 24f,
            viewportHeight = 24f,
            autoMirror = true,
        ).addPath(
            pathData = listOf(
                PathNode.MoveTo(8.59f, 16.59f),
                PathNode.LineTo(13.17f, 12f),
                PathNode.LineTo(8.59f, 7.41f),
                PathNode.LineTo(10f, 6f),
                PathNode.RelativeLineTo(6f, 6f),
                PathNode.RelativeLineTo(-6f, 6f),
                PathNode.RelativeLineTo(-1.41f, -1.41f),
                PathNode.Close,
            ),
            fill = SolidColor(Color.Black),
        ).build().also { cachedKeyboardArrowRightIcon = it }
    }

/**
 * The separator goes only between items: ["a","b","c"] with ", " gives "a, b, c", one item comes
 * back unchanged, and an empty list gives "".
 */
fun joinWithSeparator(list: List<String>, separator: String): String {
    val builder = StringBuilder()
    var first = true
    for (item in list) {
        if (first) {
            first = false
        } else {
            builder.append(separator)
        }
        builder.append(item)
    }
    return builder.toString()
}

object TrojanTlsMigration {

    // Writes [content] to a file of the same name in [scratchDirectory], then
    // renames it over [target].
    @Throws(IOException::class)
    fun replaceFile(content: String, target: File, scratchDirectory: File) {
        if (!scratchDirectory.isDirectory && !scratchDirectory.mkdirs()) {
            throw IOException("cannot create $scratchDirectory")
        }
        // The temporary file takes the target's name, so it lands beside the target only if
        // scratchDirectory differs from the target's directory.
        val temporary = File(scratchDirectory, target.name)
        temporary.writeText(content)
        // If the rename fails, the temporary copy is deleted and the target keeps its old content.
        if (!temporary.renameTo(target)) {
            temporary.delete()
            throw IOException("cannot replace ${target.name}")
        }
    }

    // One-shot Trojan TLS migration over the local configuration files, on a
    // sorted listing of the directory. Trojan policies that name no tls option
    // are rewritten with an explicit tls=true, since the engine no longer
    // implies it.
    internal fun migrateTrojanTls(
        localExternalStoragePath: File,
        configDirectoryCantWrite: Boolean,
        onMigrationFinished: () -> Unit,
        eventWarning: (String) -> Unit,
    ) {
        // Returns before any read or warning, and onMigrationFinished is not called.
        if (configDirectoryCantWrite) return
        // A null listing becomes an empty list. Only regular files are kept, so subdirectories,
        // including the scratch directory, are never migrated.
        val files = localExternalStoragePath.listFiles()
            ?.filter { it.isFile }
            ?.sortedBy { it.name.lowercase() }
            .orEmpty()
        var policiesMigrated = 0
        var filesRewritten = 0
        var complete = true
        for (file in files) {
            val content = try {
                file.readText()
            } catch (e: IOException) {
                eventWarning(
                    "Trojan TLS migration could not read ${file.name}: " +
                        (e.message ?: e.toString())
                )
                // An unreadable file blocks onMigrationFinished, but the remaining files are still
                // processed.
                complete = false
                continue
            }
            when (val plan = tlsMigrationOf(content)) {
                is Migrated -> {
                    // The scratch directory sits inside the configuration directory, so the rename
                    // stays within it.
                    val scratch = File(localExternalStoragePath, ".trojan-tls-migration")
                    try {
                        replaceFile(plan.content, file, scratch)
                    } catch (e: IOException) {
                        eventWarning(
                            "Trojan TLS migration could not rewrite ${file.name}: " +
                                (e.message ?: e.toString())
                        )
                        complete = false
                        continue
                    }
                    // The counters grow only after the rewrite has been written.
                    filesRewritten++
                    policiesMigrated += plan.changes.size
                    for (change in plan.changes) {
                        eventWarning(
                            "Trojan policy \"${change.policyName}\" in ${file.name} " +
                                "(line ${change.lineNumber}) named no tls option; " +
                                "added tls=true, which the engine no longer implies"
                        )
                    }
                }
                is Refused -> {
                    // A refused file leaves complete unchanged, so refusals alone do not block
                    // onMigrationFinished.
                    eventWarning(
                        "Trojan TLS migration left ${file.name} as it is: ${plan.reason}"
                    )
                }
                MigrationResult.Unchanged, MigrationResult.Skipped -> Unit
            }
        }
        // The scratch directory is removed after the loop, whether or not any write failed.
        File(localExternalStoragePath, ".trojan-tls-migration").deleteRecursively()
        // The summary is always emitted, even when both counts are zero.
        eventWarning(
            "Trojan TLS migration added tls=true to $policiesMigrated Trojan policy " +
                "line(s) in $filesRewritten local configuration(s)"
        )
        if (complete) onMigrationFinished()
    }

    // Decides how each Trojan policy in [content] changes. The whole planned
    // content is re-parsed with the engine before it is returned, and the file
    // is refused unless the engine reads the same counts and the same policies,
    // with tls set on exactly the changed lines.
    private fun tlsMigrationOf(content: String): MigrationResult {
        // A file with no "trojan" anywhere, in any letter case, is reported as Unchanged without
        // being parsed.
        if (!content.contains("trojan", ignoreCase = true)) {
            return MigrationResult.Unchanged
        }
        val lines = content.split("\n")
        // A managed marker on any line, not only the first, makes the whole file Skipped.
        if (lines.any { it.trim().startsWith("#!MANAGED-CONFIG") }) {
            return MigrationResult.Skipped
        }
        val source = try {
            KLConfiguration(content = content)
        } catch (e: Exception) {
            null
        } ?: return Refused("the engine cannot read it")
        // A configuration with a configUrl set is also Skipped.
        if (!source.configUrl.isNullOrEmpty()) return MigrationResult.Skipped

        // Edits go into this copy, while lines keeps the original text for rewriteTrojanLine.
        val contentLines = lines.toMutableList()
        val changes = arrayListOf<Change>()
        for (policy in source.policies) {
            if (policy.type != KLPolicyType.Trojan || policy.tranOptions.tls) continue
            // lineNum is treated as one-based: lineNum 1 maps to lines[0], and line numbers
            // outside the file are ignored.
            val index = policy.lineNum - 1
            if (index !in lines.indices) continue
            val changed = rewriteTrojanLine(lines[index]) ?: continue
            contentLines[index] = changed
            changes.add(Change(policy.lineNum, policy.name))
        }
        if (changes.isEmpty()) return MigrationResult.Unchanged

        // Joining with the same "\n" used to split restores every untouched line byte for byte,
        // including any trailing "\r".
        val plannedContent = contentLines.joinToString("\n")
        val planned = try {
            KLConfiguration(content = plannedContent)
        } catch (e: Exception) {
            null
        } ?: return Refused("the engine cannot read it with tls=true added")
        val expectedChangedLines = changes.map { it.lineNumber }.toSet()
        val matches = planned.errorLines.size == source.errorLines.size &&
            planned.policies.size == source.policies.size &&
            planned.policyGroups.size == source.policyGroups.size &&
            planned.rules.size == source.rules.size &&
            run {
                // Policies are paired by line number, which the edit keeps because it only inserts
                // text within a line.
                val plannedByLine = planned.policies.associateBy { it.lineNum }
                source.policies.all { before ->
                    val after = plannedByLine[before.lineNum]
                    after != null &&
                        after.type == before.type &&
                        after.name == before.name &&
                        after.host == before.host &&
                        after.port == before.port &&
                        after.password == before.password &&
                        if (before.lineNum in expectedChangedLines) {
                            after.tranOptions.tls
                        } else {
                            after.tranOptions.tls == before.tranOptions.tls
                        }
                }
            }
        return if (matches) {
            Migrated(changes, plannedContent)
        } else {
            Refused("the engine would not read it the same with tls=true added")
        }
    }

    // Appends `tls=true` after the options token of a Trojan policy line.
    // Returns null for lines it will not touch: lines with a `{{{` marker,
    // without '=', with fewer than four tokens, not of type trojan, or already
    // naming a tls option.
    private fun rewriteTrojanLine(line: String): String? {
        // Returning null leaves this policy unchanged and not counted; the rest of the file is
        // still migrated.
        if (line.contains("{{{")) return null
        val content = KLLine.contentStringOf(line)
        val equal = content.indexOf('=')
        if (equal < 0) return null
        // Splits the text after the first '=' on commas outside quotes; an escaped character never
        // ends a token or toggles a quote.
        val tokenRanges = arrayListOf<IntRange>()
        var start = equal + 1
        var inSingle = false
        var inDouble = false
        var escaped = false
        for (index in start until content.length) {
            val character = content[index]
            when {
                escaped -> escaped = false
                character == '\\' -> escaped = true
                character == '\'' && !inDouble -> inSingle = !inSingle
                character == '"' && !inSingle -> inDouble = !inDouble
                character == ',' && !inSingle && !inDouble -> {
                    tokenRanges.add(start until index)
                    start = index + 1
                }
            }
        }
        tokenRanges.add(start until content.length)
        // For example, "trojan, host, 443, password=x" yields four tokens: "trojan", " host", "
        // 443" and " password=x".
        if (tokenRanges.size < 4) return null

        fun token(range: IntRange): String =
            stripUnquotedSpaces(content.substring(range.start, range.endInclusive + 1))

        // The type is compared after spaces and one pair of outer quotes are stripped, ignoring
        // case.
        if (token(tokenRanges[0]).lowercase() != "trojan") return null
        val optionKeys = tokenRanges.drop(3).map { range ->
            val argument = token(range)
            if (!argument.contains('=')) return@map null
            // For example, the token ` "TLS" = false` strips to `"TLS"=false`, giving the key
            // `"TLS"`, which unwraps and lowercases to tls, so the line is left alone.
            var key = argument.substringBefore('=').trim()
            if (key.length >= 2) {
                val first = key.first()
                if ((first == '"' || first == '\'') && key.last() == first) {
                    key = key.substring(1, key.length - 1)
                }
            }
            key.lowercase()
        }
        // Tokens without '=' map to null and never match.
        if (optionKeys.any { it == "tls" }) return null

        val options = tokenRanges[2]
        // Walks back over trailing whitespace in the third token (index 2), so " 443" anchors on
        // the '3' and the line becomes "trojan, host, 443, tls=true, password=x". An
        // all-whitespace or empty token yields null.
        val insertionAnchor = (options.endInclusive downTo options.start)
            .firstOrNull { !content[it].isWhitespace() }
            ?: return null
        return line.substring(0, insertionAnchor + 1) +
            ", tls=true" +
            line.substring(insertionAnchor + 1)
    }
}
