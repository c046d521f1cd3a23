/*
 * Holds the outcome of one import: the configuration, its converted text, the messages collected
 * and the format the input was read as.
 */
package com.CalreZa.KLNEKit.Configurations.Import

import com.CalreZa.KLNEKit.Configurations.KLConfiguration

data class KLConfigImportResult(
    val configuration: KLConfiguration?,
    val convertedText: String?,
    val warnings: List<String>,
    val unsupportedFields: List<String>,
    val errors: List<String>,
    val sourceFormat: KLConfigImportFormat,
) {
    /**
     * True only when a configuration exists and no error was recorded. Warnings and unsupported
     * fields do not make it false.
     */
    val isSuccess: Boolean
        get() = configuration != null && errors.isEmpty()
}
