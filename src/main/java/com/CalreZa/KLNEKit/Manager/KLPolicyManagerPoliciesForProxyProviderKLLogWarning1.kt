/*
 * Builds a warning that a proxy provider's type is unsupported, naming both the provider and its
 * type value.
 */
package com.CalreZa.KLNEKit.Manager

import com.CalreZa.KLNEKit.Configurations.Policy.KLProxyProvider

class KLPolicyManagerPoliciesForProxyProviderKLLogWarning1(private val provider: KLProxyProvider) : () -> String {
    override fun invoke(): String {
        return "Proxy provider ${provider.name} type ${provider.type} is unsupported"
    }
}
