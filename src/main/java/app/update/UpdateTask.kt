/*
 * Runs one update-related job on a string input selected by caseIndex: fetching a manifest,
 * executing a named script, or validating configuration text.
 */
package app.update

import app.binding.SortComparator
import app.binding.ValidationResult
import app.chute.core.GenericScriptRun
import com.CalreZa.KLNEKit.Configurations.KLConfiguration
import com.CalreZa.KLNEKit.JavaScript.KLSJSDoneAction
import com.CalreZa.KLNEKit.JavaScript.KLSJSScriptManager
import update.fetchManifest

class UpdateTask(
    private val input: String,
    private val caseIndex: Int,
) {
    fun run(): Any? =
        when (caseIndex) {
            0 -> fetchManifest(input)
            1 -> runScript(input)
            else -> parseConfiguration(input)
        }

    private fun runScript(scriptName: String): GenericScriptRun {
        val result = KLSJSScriptManager.shared.executeGenericScriptNamed(scriptName)
        // The result reports whether the script executed and whether it ended by timeout.
        return GenericScriptRun(result.executed, result.action == KLSJSDoneAction.Timeout)
    }

    private fun parseConfiguration(configString: String): ValidationResult {
        val configuration =
            try {
                // Any parse exception becomes a result with its message, or its toString when the
                // message is null, and empty line lists.
                KLConfiguration(content = configString)
            } catch (exception: Exception) {
                return ValidationResult(
                    parseErrorDescription = exception.message ?: exception.toString(),
                    errorLines = emptyList(),
                    advisoryLines = emptyList(),
                )
            }
        // On success the error lines are split by the advisory flag, each group sorted with its
        // own comparator, and parseErrorDescription stays null.
        val errors =
            configuration.errorLines.filterNot { it.errorIsAdvisory }.sortedWith(SortComparator(0))
        val warnings =
            configuration.errorLines.filter { it.errorIsAdvisory }.sortedWith(SortComparator(1))
        return ValidationResult(
            parseErrorDescription = null,
            errorLines = errors,
            advisoryLines = warnings,
        )
    }
}
