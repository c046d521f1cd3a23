/*
 * Produces on demand the warning that a provider payload could not be read, with the provider name
 * and the exception passed through the log helpers.
 */
package com.CalreZa.KLNEKit.Manager

class ConvertProviderUnreadableWarning(private val snapshot: KLRuleSetManager.ProviderSnapshot, private val error: Exception) : Function0<String> {
    override fun invoke() =
        "Rule provider ${KLLogManager.boundedString(snapshot.name, 96)} payload cannot be read: ${KLLogManager.errorSummary(error, 160)}"
}
