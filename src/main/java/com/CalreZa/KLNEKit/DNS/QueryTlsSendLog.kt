/*
 * Builds the TLS send message from the service and the first question of the DNS object.
 */
package com.CalreZa.KLNEKit.DNS

import di.Function0

class QueryTlsSendLog(
    private val service: String,
    private val dnsObject: KLDNSObject,
) : Function0<String> {
    override fun invoke(): String {
        return "[TLS]Send DNS Request to server $service" +
            " for ${dnsObject.questions.first().qname}(${dnsObject.questions.first().qtype})"
    }
}
