/*
 * Lazily warns that a #proxy policy route cannot carry UDP, so the upstream is skipped instead of
 * sent direct.
 */
package com.CalreZa.KLNEKit.DNS

import com.CalreZa.KLNEKit.Manager.KLLogManager

internal class UdpPolicyRouteWarning(
    private val protocol: String,
    private val entry: String,
    private val route: KLDNSManager.KLUpstreamPolicyRoute
) : (() -> String) {
    override fun invoke(): String {
        // The entry is redacted to a bound of 96, while route.policyName is printed as it stands.
        return protocol + " upstream " + KLLogManager.redactedString(entry, 96) +
            ": #proxy policy " + route.policyName +
            " cannot carry UDP; upstream skipped rather than sent directly"
    }
}
