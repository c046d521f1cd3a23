package com.CalreZa.KLNEKit.DNS

import functions.Thunk

/** Verbose: a DNS request is being sent for the question. */
class QueryDNSRequestVerboseSendRequest(private val question: KLDNSQuestion) : Thunk<String> {
    /**
     * The qname is logged whole, not bounded, together with its qtype.
     */
    override fun invoke(): String =
        "Send DNS request for ${question.qname}(${question.qtype})"
}
