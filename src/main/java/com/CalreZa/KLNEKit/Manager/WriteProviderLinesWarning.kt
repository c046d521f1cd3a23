/*
 * Produces on demand the warning that writing provider lines failed, showing the source through
 * urlSummary and an error summary.
 */
package com.CalreZa.KLNEKit.Manager

class WriteProviderLinesWarning(private val source: String, private val error: Exception) : Function0<String> {
    override fun invoke() =
        "Rule provider ${KLLogManager.urlSummary(source, 160)} write fail: ${KLLogManager.errorSummary(error, 160)}"
}
