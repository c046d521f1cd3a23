/*
 * Builds, on invoke, a message that the named provider's refresh was dropped in favour of a newer
 * reload.
 */
package com.CalreZa.KLNEKit.Manager

import com.CalreZa.KLNEKit.Configurations.Policy.KLProxyProvider

internal class ProxyRefreshSupersededLog(
    private val provider: KLProxyProvider,
) : () -> String {
    override fun invoke(): String =
        "Proxy provider ${provider.name} refresh dropped: superseded by a newer reload"
}
