/*
 * Builds, on invoke, a refresh message naming the provider and counting its converted policies.
 */
package com.CalreZa.KLNEKit.Manager

import com.CalreZa.KLNEKit.Configurations.Import.KLProviderPayloadConverter
import com.CalreZa.KLNEKit.Configurations.Policy.KLProxyProvider

internal class ProxyRefreshedReregisterLog(
    private val provider: KLProxyProvider,
    private val result: KLProviderPayloadConverter.ProxyProviderPayload,
) : () -> String {
    /**
     * The count is result.convertedObjects.size, so 3 converted objects give "(3 policies)".
     */
    override fun invoke(): String =
        "Proxy provider ${provider.name} refreshed (${result.convertedObjects.size} policies), " +
            "re-registering from cache"
}
