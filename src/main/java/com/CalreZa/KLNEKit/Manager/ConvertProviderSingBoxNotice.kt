/*
 * Builds, on demand, the notice that a provider payload is read as a sing-box source rule set.
 */
package com.CalreZa.KLNEKit.Manager

class ConvertProviderSingBoxNotice(private val snapshot: KLRuleSetManager.ProviderSnapshot) : Function0<String> {
    override fun invoke() =
        "Rule provider ${KLLogManager.boundedString(snapshot.name, 96)} payload is a sing-box source rule set; read as such"
}
