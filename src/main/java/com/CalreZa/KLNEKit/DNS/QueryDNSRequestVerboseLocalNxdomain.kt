package com.CalreZa.KLNEKit.DNS

import kotlin.jvm.functions.Function0

/** Verbose: a local NXDOMAIN record was found for the question. */
class QueryDNSRequestVerboseLocalNxdomain(private val question: KLDNSQuestion) : Function0<String> {
    /**
     * The qname is logged whole here, without boundedString, followed by its qtype.
     */
    override fun invoke(): String =
        "Local NXDOMAIN record found for ${question.qname}(${question.qtype})"
}
