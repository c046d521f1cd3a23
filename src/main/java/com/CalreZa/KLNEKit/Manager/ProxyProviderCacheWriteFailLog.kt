/*
 * Builds, on invoke, a message that writing the named proxy provider's cache failed.
 */
package com.CalreZa.KLNEKit.Manager

import com.CalreZa.KLNEKit.Configurations.Policy.KLProxyProvider

internal class ProxyProviderCacheWriteFailLog(
    private val provider: KLProxyProvider,
) : () -> String {
    override fun invoke(): String =
        "Proxy provider ${provider.name} cache write fail"
}
