/*
 * Supplies the fixed message used when exit-node or subnet-router advertising is requested on a
 * platform other than macOS.
 */
package com.CalreZa.KLNEKit.Configurations

class TailscaleExitNodePlatformWarning : () -> String {
    override fun invoke(): String =
        "Tailscale configuration is invalid: [Tailscale] advertising as an exit node or subnet router " +
            "is supported on macOS only"
}
