/*
 * Builds the failure text for a request sent through a policy route, tagged with a caller-given
 * label.
 */
package com.CalreZa.KLNEKit.DNS

import com.CalreZa.KLNEKit.DNS.KLDNSManager.KLUpstreamPolicyRoute

private class PolicyRequestFailed(
    private val routeLabel: String,
    private val route: KLUpstreamPolicyRoute,
    private val serverHost: String,
    private val serverPort: Int,
    private val qname: String,
    private val qtype: Int
) : () -> String {
    override fun invoke(): String {
        // With label "UDP", routeKey "r1", host "ns.example", port 53 and qtype 1, this gives
        // "[UDP via r1] request failed upstream=ns.example:53 qname=... qtype=1"; no part is
        // length-bounded.
        return "[" + routeLabel + " via " + route.routeKey + "] request failed upstream=" + serverHost + ":" + serverPort + " qname=" + qname + " qtype=" + qtype
    }
}
