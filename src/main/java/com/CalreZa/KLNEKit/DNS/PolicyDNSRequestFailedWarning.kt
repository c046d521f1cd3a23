/*
 * Lazily builds a warning for a failed policy-routed DNS request, tagged with the route label and
 * route key and naming the upstream host:port, qname and qtype.
 */
package com.CalreZa.KLNEKit.DNS

class PolicyDNSRequestFailedWarning(
    private val routeLabel: String,
    private val route: KLDNSManager.KLUpstreamPolicyRoute,
    private val serverHost: String,
    private val serverPort: Int,
    private val qname: String,
    private val qtype: Int
) : () -> String {
    override fun invoke(): String =
        "[$routeLabel via ${route.routeKey}] request failed upstream=$serverHost:$serverPort qname=$qname qtype=$qtype"
}
