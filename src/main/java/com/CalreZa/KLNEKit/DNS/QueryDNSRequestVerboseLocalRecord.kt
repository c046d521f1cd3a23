package com.CalreZa.KLNEKit.DNS

import kotlin.jvm.functions.Function0

/** Verbose: a local record was found for the question. */
class QueryDNSRequestVerboseLocalRecord(private val question: KLDNSQuestion) : Function0<String> {
    /**
     * This uses the same qname(qtype) layout as the NXDOMAIN and no-record messages.
     */
    override fun invoke(): String =
        "Local record found for ${question.qname}(${question.qtype})"
}
