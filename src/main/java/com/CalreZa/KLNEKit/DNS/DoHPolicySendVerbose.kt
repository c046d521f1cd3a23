/*
 * Builds the verbose text for a DoH request sent through a policy route, naming the route key,
 * upstream, qname and qtype.
 */
package com.CalreZa.KLNEKit.DNS

import com.CalreZa.KLNEKit.DNS.KLDNSManager.KLDNSUpstreamOptions
import com.CalreZa.KLNEKit.DNS.KLDNSManager.KLUpstreamPolicyRoute
import com.CalreZa.KLNEKit.Manager.KLLogManager

private class DoHPolicySendVerbose(
    private val route: KLUpstreamPolicyRoute,
    private val options: KLDNSUpstreamOptions,
    private val qname: String,
    private val qtype: Int
) : () -> String {
    override fun invoke(): String {
        // The upstream entry goes through urlSummary with 160 and the qname through boundedString
        // with 253, while qtype prints as its plain number.
        return "[DoH via " + route.routeKey + "] Send DNS request upstream=" + KLLogManager.urlSummary(options.entry, 160) + " qname=" + KLLogManager.boundedString(qname, 253) + " qtype=" + qtype
    }
}
