/*
 * Lazily builds a verbose line for a DNS request sent over a policy route, tagged with the route
 * label and key and naming the upstream host:port, qname and qtype.
 */
package com.CalreZa.KLNEKit.DNS

class PolicyDNSSendVerbose(
    private val routeLabel: String,
    private val route: KLDNSManager.KLUpstreamPolicyRoute,
    private val serverHost: String,
    private val serverPort: Int,
    private val qname: String,
    private val qtype: Int
) : () -> String {
    override fun invoke(): String =
        "[$routeLabel via ${route.routeKey}] Send DNS request upstream=$serverHost:$serverPort qname=$qname qtype=$qtype"
}
