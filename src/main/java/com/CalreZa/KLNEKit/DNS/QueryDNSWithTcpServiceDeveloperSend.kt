package com.CalreZa.KLNEKit.DNS

import functions.Thunk

/** Developer: a TCP DNS request is being sent to [host]:[port]. */
class QueryDNSWithTcpServiceDeveloperSend(
    private val host: String,
    private val port: Int,
    private val dnsObject: KLDNSObject
) : Thunk<String> {
    /**
     * dnsObject must hold at least one question, because first() throws on an empty list.
     */
    override fun invoke(): String =
        "[TCP]Send DNS Request to server $host:$port for ${dnsObject.questions.first().qname}(${dnsObject.questions.first().qtype})"
}
