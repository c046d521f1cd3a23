package com.CalreZa.KLNEKit.DNS

import kotlin.jvm.functions.Function0

/** Warning: the query cannot be retried because only the system resolver is available. */
class QueryDNSRequestWarningNoRetry(private val question: KLDNSQuestion) : Function0<String> {
    /**
     * Both qname and qtype are named, and the qname does not pass through boundedString.
     */
    override fun invoke(): String =
        "Could not retry DNS for ${question.qname}(${question.qtype}) because only system resolver is available"
}
