package com.CalreZa.KLNEKit.DNS

import kotlin.jvm.functions.Function0

/** Verbose: skipping the supplementary system resolver during backoff. */
class QueryDNSRequestVerboseSystemBackoff(private val question: KLDNSQuestion) : Function0<String> {
    /**
     * Only the qname is logged, unbounded, and the qtype is left out.
     */
    override fun invoke(): String =
        "[SYS]Skipping supplementary system resolver for ${question.qname} during backoff"
}
