/*
 * Lazily warns that an upstream follows a policy that cannot carry UDP, so the upstream is
 * skipped.
 */
package com.CalreZa.KLNEKit.DNS

internal class UdpPolicyFollowRejectWarning(
    private val protocol: String,
    private val host: String,
    private val port: Int,
    private val follow: KLDNSManager.KLDNSFollowRoute
) : (() -> String) {
    /**
     * follow must be a KLDNSFollowRoute.Policy, since the cast happens at invoke time and any
     * other variant throws ClassCastException.
     */
    override fun invoke(): String =
        "$protocol upstream $host:$port follows policy ${(follow as KLDNSManager.KLDNSFollowRoute.Policy).factory.name}, " +
            "which cannot carry UDP; upstream skipped (udp-policy-not-supported-behaviour=REJECT)"
}
