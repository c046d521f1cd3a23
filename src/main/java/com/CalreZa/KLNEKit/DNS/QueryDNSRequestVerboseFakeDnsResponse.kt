package com.CalreZa.KLNEKit.DNS

import kotlin.jvm.functions.Function0

/** Verbose: a fake-DNS response is given for the [KLDNSQuestion]. */
class QueryDNSRequestVerboseFakeDnsResponse(private val question: KLDNSQuestion) : Function0<String> {
    /**
     * Only the qname is logged, and the qtype is left out of this message.
     */
    override fun invoke(): String = "FakeDNS response for ${question.qname}"
}
