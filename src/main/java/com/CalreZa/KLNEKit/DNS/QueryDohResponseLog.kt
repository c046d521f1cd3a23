/*
 * Builds the DoH response log line; qname is appended raw, without boundedString.
 */
package com.CalreZa.KLNEKit.DNS

import di.Function0

class QueryDohResponseLog(
    private val question: KLDNSQuestion,
) : Function0<String> {
    override fun invoke(): String {
        return "[DoH]Get response for " + question.qname + "(" + question.qtype + ")"
    }
}
