/*
 * Builds, on demand, the notice that a provider is unchanged and its cached copy is reused.
 */
package com.CalreZa.KLNEKit.Manager

class ProcessProviderUnchangedNotice(private val snapshot: KLRuleSetManager.ProviderSnapshot) : Function0<String> {
    override fun invoke() =
        "Rule provider ${KLLogManager.boundedString(snapshot.name, 96)} is unchanged; reusing its cached copy"
}
