/*
 * Fixed message saying tailscale is set up in its own section and referenced by identifier, not
 * declared as a policy, with the raw text redacted.
 */
package com.CalreZa.KLNEKit.Configurations

class SpecialTailscaleWarning : () -> String {
    override fun invoke(): String =
        "'tailscale' is not a policy type — configure the [Tailscale] section and reference the built-in TAILSCALE identifier instead raw=<redacted tailscale configuration>"
}
