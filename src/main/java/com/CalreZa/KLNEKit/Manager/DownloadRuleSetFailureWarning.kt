/*
 * Builds, on demand, the warning that a rule-set download failed, giving the URL summary and error
 * summary.
 */
package com.CalreZa.KLNEKit.Manager

class DownloadRuleSetFailureWarning(private val content: String, private val failure: Exception) : Function0<String> {
    override fun invoke() =
        "Rule-set download fail for ${KLLogManager.urlSummary(content, 160)}: ${KLLogManager.errorSummary(failure, 160)}"
}
