/*
 * Lazily builds the info line for a failed DNS lookup, with the host bounded to 253 and the final
 * rule's direction.
 */
package com.CalreZa.KLNEKit.Tunnel

import com.CalreZa.KLNEKit.Configurations.Rules.KLRule
import com.CalreZa.KLNEKit.Manager.KLLogManager

internal class KLTunnelDnsFailedInfo(
    private val host: String,
    private val finalRule: KLRule,
) : () -> String {
    override fun invoke(): String =
        "DNS failed for ${KLLogManager.boundedString(host, 253)}; FINAL,${finalRule.direction},dns-failed takes the request"
}
