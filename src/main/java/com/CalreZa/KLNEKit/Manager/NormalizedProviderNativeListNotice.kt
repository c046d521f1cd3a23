/*
 * Builds, when invoked, the notice that a provider payload is treated as a native rule list.
 */
package com.CalreZa.KLNEKit.Manager

class NormalizedProviderNativeListNotice(private val provider: KLRuleSetManager.ProviderSnapshot) : Function0<String> {
    override fun invoke() =
        "Rule provider ${KLLogManager.boundedString(provider.name, 96)} payload is not mihomo YAML; read as a native rule list"
}
