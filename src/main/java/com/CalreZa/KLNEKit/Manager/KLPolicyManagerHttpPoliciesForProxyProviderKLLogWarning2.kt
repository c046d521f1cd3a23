/*
 * Builds the same inactive-provider text as the HttpPoliciesForProxyProvider warning 1, with
 * provider.lastError read at invoke time.
 */
package com.CalreZa.KLNEKit.Manager

import com.CalreZa.KLNEKit.Configurations.Policy.KLProxyProvider

class KLPolicyManagerHttpPoliciesForProxyProviderKLLogWarning2(private val provider: KLProxyProvider) : () -> String {
    override fun invoke(): String {
        return "Proxy provider ${provider.name} inactive: ${provider.lastError}"
    }
}
