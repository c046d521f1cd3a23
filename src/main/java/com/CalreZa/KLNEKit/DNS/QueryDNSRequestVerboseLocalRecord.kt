package com.CalreZa.KLNEKit.DNS

import functions.Thunk

/** Verbose: a local record was found for the question. */
class QueryDNSRequestVerboseLocalRecord(private val question: KLDNSQuestion) : Thunk<String> {
    /**
     * This uses the same qname(qtype) layout as the NXDOMAIN and no-record messages.
     */
    override fun invoke(): String =
        "Local record found for ${question.qname}(${question.qtype})"
}
