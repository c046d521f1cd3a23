/*
 * Builds, on invoke, a message that a provider refresh was discarded after conversion because a
 * newer reload superseded it.
 */
package com.CalreZa.KLNEKit.Manager

import com.CalreZa.KLNEKit.Configurations.Policy.KLProxyProvider

internal class ProxyRefreshDroppedAfterConversionLog(
    private val provider: KLProxyProvider,
) : () -> String {
    override fun invoke(): String =
        "Proxy provider ${provider.name} refresh dropped after conversion: " +
            "superseded by a newer reload"
}
