/*
 * Builds a warning that a proxy provider's download failed, naming only the provider and carrying
 * no error detail.
 */
package com.CalreZa.KLNEKit.Manager

import com.CalreZa.KLNEKit.Configurations.Policy.KLProxyProvider

class KLPolicyManagerRefreshProxyProviderAsyncLambda164KLLogWarning1(private val provider: KLProxyProvider) : () -> String {
    override fun invoke(): String {
        return "Proxy provider ${provider.name} download fail"
    }
}
