/*
 * Produces on demand the notice that a provider payload is treated as a sing-box source rule set.
 */
package com.CalreZa.KLNEKit.Manager

class NormalizedProviderSingBoxNotice(private val provider: KLRuleSetManager.ProviderSnapshot) : Function0<String> {
    override fun invoke() =
        "Rule provider ${KLLogManager.boundedString(provider.name, 96)} payload is a sing-box source rule set; read as such"
}
