/*
 * Builds the warning for an exit-dns value that is neither auto/off nor a resolver IP, only when
 * invoked.
 */
package com.CalreZa.KLNEKit.Configurations

import com.CalreZa.KLNEKit.Manager.KLLogManager

class TailscaleExitDnsWarning(val section: Map<String, String>) : () -> String {
    /**
     * The value is passed through boundedString with a bound of 96 before it is interpolated.
     */
    override fun invoke(): String =
        "[Tailscale] exit-dns = ${KLLogManager.boundedString(section["exit-dns"], 96)} " +
            "is not auto/off or a resolver IP - it reads as auto " +
            "(names resolve through the exit node when one is set, locally otherwise)"
}
