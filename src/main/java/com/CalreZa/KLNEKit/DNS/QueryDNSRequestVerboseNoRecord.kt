package com.CalreZa.KLNEKit.DNS

import kotlin.jvm.functions.Function0

/** Verbose: a local no-record answer is given for the question. */
class QueryDNSRequestVerboseNoRecord(private val question: KLDNSQuestion) : Function0<String> {
    /**
     * The text is built only on invoke, from the question's qname and qtype.
     */
    override fun invoke(): String =
        "Local no-record answer for ${question.qname}(${question.qtype})"
}
