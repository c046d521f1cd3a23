package com.CalreZa.KLNEKit.DNS

import kotlin.jvm.functions.Function0

/** Verbose: a DNS request is being sent for the question. */
class QueryDNSRequestVerboseSendRequest(private val question: KLDNSQuestion) : Function0<String> {
    /**
     * The qname is logged whole, not bounded, together with its qtype.
     */
    override fun invoke(): String =
        "Send DNS request for ${question.qname}(${question.qtype})"
}
