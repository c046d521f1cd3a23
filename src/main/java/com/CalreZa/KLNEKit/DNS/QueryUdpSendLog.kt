/*
 * Builds the UDP send message from the server host and the first question of the DNS object.
 */
package com.CalreZa.KLNEKit.DNS

import di.Function0

class QueryUdpSendLog(
    private val serverHost: String,
    private val dnsObject: KLDNSObject,
) : Function0<String> {
    override fun invoke(): String {
        return "Send DNS Request to server $serverHost" +
            " for ${dnsObject.questions.first().qname}(${dnsObject.questions.first().qtype})"
    }
}
