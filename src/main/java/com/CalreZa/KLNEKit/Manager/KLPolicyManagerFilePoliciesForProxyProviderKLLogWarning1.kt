/*
 * Builds a warning that reading a proxy provider's file failed, carrying only the provider name
 * and no error detail.
 */
package com.CalreZa.KLNEKit.Manager

import com.CalreZa.KLNEKit.Configurations.Policy.KLProxyProvider

class KLPolicyManagerFilePoliciesForProxyProviderKLLogWarning1(private val provider: KLProxyProvider) : () -> String {
    override fun invoke(): String {
        return "Proxy provider ${provider.name} file read fail"
    }
}
