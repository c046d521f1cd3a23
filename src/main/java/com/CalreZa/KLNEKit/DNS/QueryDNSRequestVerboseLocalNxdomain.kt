package com.CalreZa.KLNEKit.DNS

import functions.Thunk

/** Verbose: a local NXDOMAIN record was found for the question. */
class QueryDNSRequestVerboseLocalNxdomain(private val question: KLDNSQuestion) : Thunk<String> {
    /**
     * The qname is logged whole here, without boundedString, followed by its qtype.
     */
    override fun invoke(): String =
        "Local NXDOMAIN record found for ${question.qname}(${question.qtype})"
}
