/*
 * Builds, on invoke, a message saying the named legacy tailscale policy is ignored in favour of
 * the global section.
 */
package com.CalreZa.KLNEKit.Manager

import com.CalreZa.KLNEKit.Configurations.KLPolicy

internal class LegacyTailscalePolicyIgnoredLog(
    private val policy: KLPolicy,
) : () -> String {
    override fun invoke(): String =
        "Ignoring legacy tailscale policy ${policy.name}; global [Tailscale] section owns the singleton instance"
}
