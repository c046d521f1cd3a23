package app.ui3

import androidx.compose.material.icons.materialIcon
import androidx.compose.material.icons.materialPath
import androidx.compose.ui.graphics.vector.ImageVector
import app.convert.Change
import app.convert.FileNameOrder
import app.convert.Migrated
import app.convert.MigrationResult
import app.convert.Refused
import app.ui.DispatchLambda3
import app.ui.TaskDispatcher
import com.CalreZa.KLNEKit.Configurations.KLConfiguration
import com.CalreZa.KLNEKit.Configurations.KLPolicyType
import com.CalreZa.KLNEKit.Configurations.Rules.KLLine
import files.FileIo
import java.io.File
import java.io.IOException

/**
 * Rewrites local configurations so that every Trojan policy names its TLS option
 * explicitly, since the engine no longer implies `tls=true`.
 */
object TrojanTlsMigrator {

    /**
     * Staging directory inside the configuration directory, so the staged file and its target
     * share one file system for File.renameTo. The listing below keeps only plain files, so this
     * directory is never migrated itself.
     */
    private const val TMP_MIGRATED_CONFIG_DIR = ".trojan-tls-migration"

    /**
     * The material "Filled.Check" icon, built on first use and cached.
     */
    val CheckIcon: ImageVector
        get() {
            _checkIcon?.let { return it }
            val built = materialIcon(name = "Filled.Check") {
                materialPath {
                    moveTo(9f, 16.17f)
                    lineTo(4.83f, 12f)
                    lineToRelative(-1.42f, 1.41f)
                    lineTo(9f, 19f)
                    lineTo(21f, 7f)
                    lineToRelative(-1.41f, -1.41f)
                    close()
                }
            }
            _checkIcon = built
            return built
        }

    private var _checkIcon: ImageVector? = null

    /**
     * [value] without its unquoted spaces, trimmed, and without one pair of
     * enclosing quotes when no other quote of that kind is inside.
     */
    fun unquoteValue(value: String): String {
        val builder = StringBuilder(value.length)
        var escaped = false
        var inDouble = false
        var inSingle = false
        // A backslash is kept and makes the next character literal, so an escaped quote neither
        // opens nor closes a quoted run.
        for (c in value) {
            if (escaped) {
                builder.append(c)
                escaped = false
                continue
            }
            when {
                c == '\\' -> escaped = true
                c == '\'' && !inDouble -> inSingle = !inSingle
                c == '"' && !inSingle -> inDouble = !inDouble
                c == ' ' && !inSingle && !inDouble -> continue
            }
            builder.append(c)
        }
        var result = builder.toString().trim()
        // Example: 'a b' with spaces around it becomes a b. "a\"b" keeps its quotes, because the
        // escaped inner quote is found before the last one.
        if (result.length >= 2) {
            val quote = result.first()
            if ((quote == '"' || quote == '\'') && result.last() == quote &&
                result.indexOf(quote, 1) == result.length - 1
            ) {
                result = result.substring(1, result.length - 1)
            }
        }
        return result
    }

    /**
     * Writes [content] to a file of the same name in [dir], then renames it over [file].
     */
    fun writeFileReplacing(content: String, file: File, dir: File) {
        if (!dir.isDirectory && !dir.mkdirs()) throw IOException("cannot create $dir")
        val staged = File(dir, file.name)
        FileIo.writeText(staged, content)
        // When the rename fails, the staged copy is removed and the target keeps its previous
        // content.
        if (!staged.renameTo(file)) {
            staged.delete()
            throw IOException("cannot replace ${file.name}")
        }
    }

    fun migrateTrojanTls(dir: File, isClash: Boolean, applyComplete: TaskDispatcher,
                         append: DispatchLambda3) {
        // Clash directories are not migrated, and neither progress nor completion is reported for
        // them.
        if (isClash) return
        // A directory that cannot be listed gives an empty list, so only the zero summary and
        // completion follow. Sorting by name fixes the order of the log lines.
        val configFiles = dir.listFiles()
            ?.filter { it.isFile }
            ?.sortedWith(FileNameOrder())
            .orEmpty()
        var linesChanged = 0
        var filesChanged = 0
        var errors = false
        for (file in configFiles) {
            val text = try {
                FileIo.readText(file, Charsets.UTF_8)
            } catch (e: IOException) {
                append("Trojan TLS migration could not read ${file.name}: ${e.message ?: e}")
                errors = true
                continue
            }
            // Unchanged and skipped files log nothing. A refused file is logged but not counted as
            // an error, so completion is still reported.
            when (val result = planMigration(text)) {
                MigrationResult.Unchanged, MigrationResult.Skipped -> {}
                is Refused -> append("Trojan TLS migration left ${file.name} as it is: ${result.reason}")
                is Migrated -> try {
                    val staging = File(dir, TMP_MIGRATED_CONFIG_DIR)
                    writeFileReplacing(result.content, file, staging)
                    filesChanged++
                    linesChanged += result.changes.size
                    for (change in result.changes) {
                        append("Trojan policy \"${change.policyName}\" in ${file.name} " +
                                "(line ${change.lineNumber}) named no tls option; added " +
                                "tls=true, which the engine no longer implies")
                    }
                } catch (e: IOException) {
                    append("Trojan TLS migration could not rewrite ${file.name}: ${e.message ?: e}")
                    errors = true
                }
            }
        }
        // Removes the staging directory the rewrites above left behind.
        FileIo.delete(File(dir, TMP_MIGRATED_CONFIG_DIR))
        // The summary is logged even when some files failed.
        append("Trojan TLS migration added tls=true to $linesChanged Trojan policy " +
                "line(s) in $filesChanged local configuration(s)")
        // Completion is reported only when no file failed to be read or rewritten.
        if (!errors) applyComplete.invoke()
    }

    private fun planMigration(text: String): MigrationPlan {
        // Case-insensitive check, so files with no Trojan policy are never parsed.
        if (!text.contains("trojan", ignoreCase = true)) return MigrationResult.Unchanged
        // Splitting on \n leaves any \r on its line and keeps a trailing newline as an empty last
        // element, so joining with \n restores every unchanged line exactly.
        val sourceLines = text.split("\n")
        // Managed configurations are left alone.
        if (sourceLines.any { it.trim().startsWith("#!MANAGED-CONFIG") }) return MigrationResult.Skipped
        val original = try {
            KLConfiguration(content = text)
        } catch (e: Exception) {
            null
        } ?: return Refused("the engine cannot read it")
        // Configurations that name a config URL are skipped like managed ones.
        if (!original.configUrl.isNullOrEmpty()) return MigrationResult.Skipped

        val out = sourceLines.toMutableList()
        val changes = mutableListOf<Change>()
        for (policy in original.policies) {
            if (policy.type != KLPolicyType.Trojan || policy.tranOptions.tls) continue
            // Policy line numbers are 1-based, and one outside the text is ignored.
            val index = policy.lineNum - 1
            if (index !in sourceLines.indices) continue
            val line = addTlsTrue(sourceLines[index]) ?: continue
            out[index] = line
            changes += Change(policy.lineNum, policy.name)
        }
        if (changes.isEmpty()) return MigrationResult.Unchanged

        val rewrittenText = out.joinToString("\n")
        val rewritten = try {
            KLConfiguration(content = rewrittenText)
        } catch (e: Exception) {
            null
        } ?: return Refused("the engine cannot read it with tls=true added")

        // What the engine reads back must be exactly the engine's reading of the
        // original with tls added, or the migration changed something besides the
        // one option it is meant to add.
        val changedLines = changes.map { it.lineNumber }.toSet()
        val coherent = rewritten.errorLines.size == original.errorLines.size &&
                rewritten.policies.size == original.policies.size &&
                rewritten.policyGroups.size == original.policyGroups.size &&
                rewritten.rules.size == original.rules.size &&
                original.policies.all { policy ->
                    val after = rewritten.policies.lastOrNull { it.lineNum == policy.lineNum }
                    after != null &&
                            after.type == policy.type &&
                            after.name == policy.name &&
                            after.host == policy.host &&
                            after.port == policy.port &&
                            after.password == policy.password &&
                            (if (policy.lineNum in changedLines) after.tranOptions.tls
                                else after.tranOptions.tls == policy.tranOptions.tls)
                }
        if (!coherent) return Refused("the engine would not read it the same with tls=true added")

        return Migrated(changes, rewrittenText)
    }

    /**
     * [line] with `tls=true` added after the third field of a Trojan policy that
     * names no TLS option, or null when the line is not a single comma delimited
     * option list policy or already names tls.
     */
    private fun addTlsTrue(line: String): String? {
        if ("{{{" in line) return null
        val contents = KLLine.contentStringOf(line)
        val equalIndex = contents.indexOf('=')
        if (equalIndex < 0) return null
        val parts = mutableListOf<IntRange>()
        // Fields start after the first equals sign and split on commas outside quotes. A backslash
        // escapes the next character, and a quoteChar of ' ' means outside any quote.
        var start = equalIndex + 1
        var quoteChar = ' '
        var escaped = false
        for (i in start until contents.length) {
            val c = contents[i]
            if (escaped) { escaped = false; continue }
            if (c == '\\') { escaped = true; continue }
            if (c == '\'' && quoteChar != '"') {
                quoteChar = when (quoteChar) {
                    '\'' -> ' '
                    else -> '\''
                }
                continue
            }
            if (c == '"' && quoteChar != '\'') {
                quoteChar = when (quoteChar) {
                    '"' -> ' '
                    else -> '"'
                }
                continue
            }
            if (c == ',' && quoteChar == ' ') {
                parts += start until i
                start = i + 1
            }
        }
        parts += start until contents.length
        // Lines with fewer than four fields are not rewritten. Example: p = trojan, h, 443,
        // password=pw becomes p = trojan, h, 443, tls=true, password=pw.
        if (parts.size < 4) return null
        val protocol = unquoteValue(contents.substring(parts[0].first, parts[0].last + 1))
        if (protocol.lowercase() != "trojan") return null
        // From the fourth field on, a field with an equals sign is an option; a line
        // that already names tls is left alone.
        for (part in parts.drop(3)) {
            val field = unquoteValue(contents.substring(part.first, part.last + 1))
            if ('=' !in field) continue
            // unquoteValue has already removed unquoted spaces, so tls = false or TLS=false also
            // counts as naming tls.
            var key = field.substringBefore('=')
            if (key.length >= 2) {
                val quote = key.first()
                if ((quote == '"' || quote == '\'') && key.last() == quote) {
                    key = key.substring(1, key.length - 1)
                }
            }
            if (key.lowercase() == "tls") return null
        }
        // tls=true goes in right after the last non-blank character of the third
        // field, ahead of the options the line names.
        val thirdFieldEnd = (parts[2].last downTo parts[2].first).firstOrNull { !contents[it].isWhitespace() }
            ?: return null
        // Reached only when the third field has a non-blank character; an empty or blank third
        // field returns null.
        return line.substring(0, thirdFieldEnd + 1) + ", tls=true" + line.substring(thirdFieldEnd + 1)
    }
}
