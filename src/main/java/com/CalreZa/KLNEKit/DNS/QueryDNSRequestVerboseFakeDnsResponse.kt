package com.CalreZa.KLNEKit.DNS

import functions.Thunk

/** Verbose: a fake-DNS response is given for the [KLDNSQuestion]. */
class QueryDNSRequestVerboseFakeDnsResponse(private val question: KLDNSQuestion) : Thunk<String> {
    /**
     * Only the qname is logged, and the qtype is left out of this message.
     */
    override fun invoke(): String = "FakeDNS response for ${question.qname}"
}
