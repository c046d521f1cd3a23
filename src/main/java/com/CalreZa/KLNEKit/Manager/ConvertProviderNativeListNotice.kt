/*
 * Builds, only when invoked, the log notice that a provider payload is read as a native rule list.
 */
package com.CalreZa.KLNEKit.Manager

class ConvertProviderNativeListNotice(private val snapshot: KLRuleSetManager.ProviderSnapshot) : Function0<String> {
    override fun invoke() =
        "Rule provider ${KLLogManager.boundedString(snapshot.name, 96)} payload is not mihomo YAML; read as a native rule list"
}
