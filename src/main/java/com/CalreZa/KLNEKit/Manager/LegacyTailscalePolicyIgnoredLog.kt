package com.CalreZa.KLNEKit.Manager

import com.CalreZa.KLNEKit.Configurations.KLPolicy
import functions.Thunk

/**
 * The text points to the global [Tailscale] section, which owns the singleton instance.
 */
internal class LegacyTailscalePolicyIgnoredLog(
    private val policy: KLPolicy,
) : Thunk<String> {
    override fun invoke(): String =
        "Ignoring legacy tailscale policy ${policy.name}; global [Tailscale] section owns the singleton instance"
}
