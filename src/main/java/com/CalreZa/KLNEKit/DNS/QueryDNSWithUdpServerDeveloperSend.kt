package com.CalreZa.KLNEKit.DNS

import functions.Thunk

/** Developer: a UDP DNS request is being sent to [serverHost]. */
class QueryDNSWithUdpServerDeveloperSend(
    private val serverHost: String,
    private val dnsObject: KLDNSObject
) : Thunk<String> {
    /**
     * Unlike TCP, TLS and DoQ there is no transport tag, and first() needs a question.
     */
    override fun invoke(): String =
        "Send DNS Request to server $serverHost for ${dnsObject.questions.first().qname}(${dnsObject.questions.first().qtype})"
}
