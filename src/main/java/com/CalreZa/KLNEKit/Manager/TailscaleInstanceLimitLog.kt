/*
 * Builds, on invoke, a message that only one Tailscale instance is allowed, naming the ignored
 * policy.
 */
package com.CalreZa.KLNEKit.Manager

import com.CalreZa.KLNEKit.Configurations.KLPolicy

internal class TailscaleInstanceLimitLog(
    private val policy: KLPolicy,
) : () -> String {
    override fun invoke(): String =
        "Only one Tailscale instance is supported; ignoring policy " + policy.name
}
