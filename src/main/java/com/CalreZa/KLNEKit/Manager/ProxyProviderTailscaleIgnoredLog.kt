/*
 * Builds, on invoke, a message that a tailscale policy arriving from a proxy provider is ignored
 * and points to the global section; both names are read only then.
 */
package com.CalreZa.KLNEKit.Manager

import com.CalreZa.KLNEKit.Configurations.KLPolicy
import com.CalreZa.KLNEKit.Configurations.Policy.KLProxyProvider

internal class ProxyProviderTailscaleIgnoredLog(
    private val policy: KLPolicy,
    private val provider: KLProxyProvider,
) : () -> String {
    override fun invoke(): String =
        "Ignoring tailscale policy ${policy.name} from proxy provider ${provider.name}; " +
            "use the global [Tailscale] section"
}
