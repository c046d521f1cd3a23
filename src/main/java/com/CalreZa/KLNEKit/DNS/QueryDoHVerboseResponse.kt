package com.CalreZa.KLNEKit.DNS

import functions.Thunk

/** Verbose: a DoH response was received for the question. */
class QueryDoHVerboseResponse(private val question: KLDNSQuestion) : Thunk<String> {
    /**
     * There is no space after the [DoH] tag, unlike the send and failure messages.
     */
    override fun invoke(): String =
        "[DoH]Get response for ${question.qname}(${question.qtype})"
}
