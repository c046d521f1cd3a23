package com.CalreZa.KLNEKit.DNS

import functions.Thunk

/** Developer: a DoQ DNS request is being sent to [service], optionally via [route]. */
class QueryDNSWithQuicServerDeveloperSend(
    private val route: KLDNSManager.KLUpstreamPolicyRoute?,
    private val service: String,
    private val dnsObject: KLDNSObject
) : Thunk<String> {
    override fun invoke(): String {
        // A null route gives an empty suffix, so the tag reads [DoQ], otherwise [DoQ via
        // routeKey].
        val routeSuffix = route?.let { " via ${it.routeKey}" }.orEmpty()
        // first() throws on an empty question list.
        return "[DoQ$routeSuffix]Send DNS Request to server $service for ${dnsObject.questions.first().qname}(${dnsObject.questions.first().qtype})"
    }
}
