/*
 * Produces on demand the warning that a rule set was downloaded but never published.
 */
package com.CalreZa.KLNEKit.Manager

class DownloadRuleSetNotPublishedWarning(private val content: String) : Function0<String> {
    override fun invoke() = "Rule-set ${KLLogManager.urlSummary(content, 160)} downloaded but not published"
}
