/*
 * Builds the TCP send message from host, port and the first question of the DNS object.
 */
package com.CalreZa.KLNEKit.DNS

import di.Function0

class QueryTcpSendLog(
    private val host: String,
    private val port: Int,
    private val dnsObject: KLDNSObject,
) : Function0<String> {
    override fun invoke(): String {
        // first() throws if questions is empty, so the DNS object needs at least one question.
        return "[TCP]Send DNS Request to server $host:$port" +
            " for ${dnsObject.questions.first().qname}(${dnsObject.questions.first().qtype})"
    }
}
