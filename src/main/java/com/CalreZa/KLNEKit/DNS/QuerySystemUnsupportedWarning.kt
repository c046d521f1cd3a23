/*
 * Builds a warning for a query the system resolver does not support.
 */
package com.CalreZa.KLNEKit.DNS

import di.Function0

class QuerySystemUnsupportedWarning(
    private val question: KLDNSQuestion,
) : Function0<String> {
    override fun invoke(): String {
        return "[SYS]Unsupported query for " + question.qname + "(" + question.qtype + ")"
    }
}
