/*
 * Produces on demand the warning that publishing the rule-set cache failed, with an error summary.
 */
package com.CalreZa.KLNEKit.Manager

class PublishCachePublishFailedWarning(private val error: Exception) : Function0<String> {
    override fun invoke() =
        "Rule-set cache publish failed: ${KLLogManager.errorSummary(error, 160)}"
}
