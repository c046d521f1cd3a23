/*
 * Stateless thunk returning fixed text that an unusable [Tailscale] auth-key disables the
 * TAILSCALE identifier.
 */
package com.CalreZa.KLNEKit.Manager

internal class TailscaleSectionKeyInvalidLog : () -> String {
    override fun invoke(): String =
        "[Tailscale] section requires a usable auth-key " +
            "(tskey- prefix for the official control plane) - TAILSCALE identifier disabled"
}
