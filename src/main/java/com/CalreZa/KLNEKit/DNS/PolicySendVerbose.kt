/*
 * Builds the verbose text for a request sent through a policy route, tagged with a caller-given
 * label.
 */
package com.CalreZa.KLNEKit.DNS

import com.CalreZa.KLNEKit.DNS.KLDNSManager.KLUpstreamPolicyRoute

private class PolicySendVerbose(
    private val routeLabel: String,
    private val route: KLUpstreamPolicyRoute,
    private val serverHost: String,
    private val serverPort: Int,
    private val qname: String,
    private val qtype: Int
) : () -> String {
    override fun invoke(): String {
        // The layout matches PolicyRequestFailed, but with "Send DNS request"; host and qname are
        // unbounded, unlike the DoH variant, which bounds them.
        return "[" + routeLabel + " via " + route.routeKey + "] Send DNS request upstream=" + serverHost + ":" + serverPort + " qname=" + qname + " qtype=" + qtype
    }
}
