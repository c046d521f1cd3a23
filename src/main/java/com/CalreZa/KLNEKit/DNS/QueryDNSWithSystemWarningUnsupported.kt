package com.CalreZa.KLNEKit.DNS

import functions.Thunk

/** Warning: the system resolver does not support this query. */
class QueryDNSWithSystemWarningUnsupported(private val question: KLDNSQuestion) : Thunk<String> {
    /**
     * The qname and qtype are logged as given, without boundedString.
     */
    override fun invoke(): String =
        "[SYS]Unsupported query for ${question.qname}(${question.qtype})"
}
