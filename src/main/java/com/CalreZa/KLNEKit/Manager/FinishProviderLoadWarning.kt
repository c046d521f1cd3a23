/*
 * Builds, when invoked, the warning that a provider is inactive; lastError may be null and is
 * passed to redactedString as is.
 */
package com.CalreZa.KLNEKit.Manager

class FinishProviderLoadWarning(private val snapshot: KLRuleSetManager.ProviderSnapshot, private val lastError: String?) : Function0<String> {
    override fun invoke() =
        "Rule provider ${KLLogManager.boundedString(snapshot.name, 96)} inactive: ${KLLogManager.redactedString(lastError, 192)}"
}
