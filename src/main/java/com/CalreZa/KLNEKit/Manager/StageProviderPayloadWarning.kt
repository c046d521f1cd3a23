/*
 * Builds, on demand, the same unreadable-payload warning text as the convert variant, naming the
 * provider and giving an error summary.
 */
package com.CalreZa.KLNEKit.Manager

class StageProviderPayloadWarning(private val snapshot: KLRuleSetManager.ProviderSnapshot, private val error: Exception) : Function0<String> {
    override fun invoke() =
        "Rule provider ${KLLogManager.boundedString(snapshot.name, 96)} payload cannot be read: ${KLLogManager.errorSummary(error, 160)}"
}
