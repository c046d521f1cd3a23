package com.CalreZa.KLNEKit.DNS

import functions.Thunk

/** Verbose: a local no-record answer is given for the question. */
class QueryDNSRequestVerboseNoRecord(private val question: KLDNSQuestion) : Thunk<String> {
    /**
     * The text is built only on invoke, from the question's qname and qtype.
     */
    override fun invoke(): String =
        "Local no-record answer for ${question.qname}(${question.qtype})"
}
