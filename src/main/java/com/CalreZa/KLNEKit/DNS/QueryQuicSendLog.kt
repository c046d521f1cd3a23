/*
 * Builds the DoQ send message from the optional route, the server and the first question of the
 * DNS object.
 */
package com.CalreZa.KLNEKit.DNS

import di.Function0

class QueryQuicSendLog(
    private val route: KLDNSManager.KLUpstreamPolicyRoute?,
    private val service: String,
    private val dnsObject: KLDNSObject,
) : Function0<String> {
    override fun invoke(): String {
        // A null route yields an empty suffix, giving "[DoQ]"; a route with routeKey r gives "[DoQ
        // via r]".
        val via = route?.let { " via ${it.routeKey}" } ?: ""
        return "[DoQ$via]Send DNS Request to server $service" +
            " for ${dnsObject.questions.first().qname}(${dnsObject.questions.first().qtype})"
    }
}
