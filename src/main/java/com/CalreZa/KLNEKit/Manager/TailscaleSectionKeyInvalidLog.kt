package com.CalreZa.KLNEKit.Manager

import functions.Thunk

/**
 * The text is fixed, so the rejected auth-key never appears in the log.
 */
internal class TailscaleSectionKeyInvalidLog : Thunk<String> {
    override fun invoke(): String =
        "[Tailscale] section requires a usable auth-key " +
            "(tskey- prefix for the official control plane) - TAILSCALE identifier disabled"
}
