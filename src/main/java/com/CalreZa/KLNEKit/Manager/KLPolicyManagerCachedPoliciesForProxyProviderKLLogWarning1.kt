/*
 * Builds a warning that a proxy provider's cache conversion failed, appending provider.lastError
 * as it stands at invoke time.
 */
package com.CalreZa.KLNEKit.Manager

import com.CalreZa.KLNEKit.Configurations.Policy.KLProxyProvider

class KLPolicyManagerCachedPoliciesForProxyProviderKLLogWarning1(private val provider: KLProxyProvider) : () -> String {
    override fun invoke(): String {
        return "Proxy provider ${provider.name} cache conversion fail: ${provider.lastError}"
    }
}
