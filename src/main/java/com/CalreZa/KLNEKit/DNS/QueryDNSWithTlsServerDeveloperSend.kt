package com.CalreZa.KLNEKit.DNS

import functions.Thunk

/** Developer: a TLS DNS request is being sent to [service]. */
class QueryDNSWithTlsServerDeveloperSend(
    private val service: String,
    private val dnsObject: KLDNSObject
) : Thunk<String> {
    /**
     * This needs a non-empty question list, because first() throws otherwise.
     */
    override fun invoke(): String =
        "[TLS]Send DNS Request to server $service for ${dnsObject.questions.first().qname}(${dnsObject.questions.first().qtype})"
}
