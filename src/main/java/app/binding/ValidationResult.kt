/*
 * Holds a validation outcome: an optional parse error, fatal and advisory KLLine entries, printed
 * as ConfigurationValidationResult.
 */
package app.binding

import com.CalreZa.KLNEKit.Configurations.Rules.KLLine

data class ValidationResult(
    val parseErrorDescription: String?,
    val errorLines: List<KLLine>,
    val advisoryLines: List<KLLine>,
) {
    override fun toString(): String =
        "ConfigurationValidationResult(fatal=$errorLines, advisory=$advisoryLines, parseError=$parseErrorDescription)"
}
