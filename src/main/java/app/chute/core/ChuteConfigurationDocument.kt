/*
 * Holds one configuration file's text, hash, selection flag and parse outcome, and derives display
 * facts from them: a count summary, blocking versus advisory error lines, and settings from a
 * managed-config header. Error lines whose errorIsAdvisory is false count as blocking, and
 * isValid, errorSummary and countErrors all build on blockingErrors.
 */
package app.chute.core

import com.CalreZa.KLNEKit.Configurations.KLConfiguration
import com.CalreZa.KLNEKit.Configurations.Rules.KLLine
import java.io.File

data class ChuteConfigurationDocument(
    val file: File,
    val fileName: String,
    val content: String,
    val sha1: String,
    val isSelected: Boolean,
    val configuration: KLConfiguration?,
    val parseError: String?,
) {
    /**
     * True only when parsing produced a configuration and none of its error lines is blocking;
     * advisory lines never make it false.
     */
    val isValid: Boolean
        get() = configuration != null && blockingErrors().isEmpty()

    /**
     * Policies and policy groups are counted together, so 2 policies, 1 group and 5 rules give "3
     * policies, 5 rules". With no configuration it falls back to parseError, or an empty string.
     */
    fun summary(): String = configuration?.let { config ->
        val policyCount = config.policies.size + config.policyGroups.size
        val ruleCount = config.rules.size
        when {
            policyCount > 0 && ruleCount > 0 -> "$policyCount policies, $ruleCount rules"
            policyCount > 0 -> "$policyCount policies"
            ruleCount > 0 -> "$ruleCount rules"
            else -> "Configuration"
        }
    } ?: parseError.orEmpty()

    fun blockingErrors(): List<KLLine> = configuration?.errorLines
        ?.filter { !it.errorIsAdvisory }
        .orEmpty()

    fun advisoryCount(): Int = configuration?.errorLines
        ?.count { it.errorIsAdvisory }
        ?: 0

    fun errorSummary(): String {
        val blockingErrors = blockingErrors()
        return if (blockingErrors.isNotEmpty()) {
            blockingErrors
                .take(3)
                .joinToString(" / ") { it.error.orEmpty() }
        } else {
            parseError.orEmpty()
        }
    }

    /**
     * A failed parse counts as one error unless its message is null or blank; a parsed
     * configuration counts only its blocking lines.
     */
    fun countErrors(): Int {
        return if (configuration == null) {
            if (parseError.isNullOrBlank()) 0 else 1
        } else {
            blockingErrors().size
        }
    }

    val hasManagedConfig: Boolean
        get() = managedTokens()?.firstOrNull() != null

    /**
     * Skips the first token, then uses the first "interval=" token, so "#!MANAGED-CONFIG source
     * interval=3600" yields 3600.
     */
    fun managedInterval(): Int? {
        val tokens = managedTokens() ?: return null
        val value = tokens
            .drop(1)
            .firstOrNull { it.startsWith("interval=") }
            ?.substringAfter('=')
            ?.takeIf { it.isNotBlank() }
            ?: return null
        // Non-numeric, zero or negative values give null.
        return value.toIntOrNull()?.takeIf { it > 0 }
    }

    // Splits the "#!MANAGED-CONFIG" header on the first line into its whitespace-separated tokens.
    fun managedTokens(): ArrayList<String>? {
        val firstLine = content
            .lineSequence()
            .firstOrNull()
            ?.trim()
            ?: return null
        if (!firstLine.startsWith("#!MANAGED-CONFIG")) return null
        // Returns null rather than an empty list when the header has no tokens, which is what
        // hasManagedConfig relies on.
        return firstLine
            .removePrefix("#!MANAGED-CONFIG")
            .trim()
            .split(Regex("\\s+"))
            .filter { it.isNotBlank() }
            .toCollection(ArrayList())
            .takeIf { it.isNotEmpty() }
    }

    companion object {
        /**
         * Copies every field but forces isSelected to true, the same as copy(isSelected = true).
         */
        fun asSelected(document: ChuteConfigurationDocument): ChuteConfigurationDocument {
            return ChuteConfigurationDocument(
                file = document.file,
                fileName = document.fileName,
                content = document.content,
                sha1 = document.sha1,
                isSelected = true,
                configuration = document.configuration,
                parseError = document.parseError,
            )
        }
    }
}
