/*
 * Lazily builds a verbose line for a DoH request sent over a policy route, giving the route key,
 * the upstream entry summarized to 160, the qname bounded to 253, and the qtype.
 */
package com.CalreZa.KLNEKit.DNS

import com.CalreZa.KLNEKit.Manager.KLLogManager

class DoHPolicyRouteVerbose(
    private val route: KLDNSManager.KLUpstreamPolicyRoute,
    private val options: KLDNSManager.KLDNSUpstreamOptions,
    private val qname: String,
    private val qtype: Int
) : () -> String {
    override fun invoke(): String =
        "[DoH via ${route.routeKey}] Send DNS request upstream=${KLLogManager.urlSummary(options.entry, 160)} qname=${KLLogManager.boundedString(qname, 253)} qtype=$qtype"
}
