/*
 * Builds the plain send log line for a question, naming its raw query name and type.
 */
package com.CalreZa.KLNEKit.DNS

import di.Function0

class QueryRequestSendLog(
    private val question: KLDNSQuestion,
) : Function0<String> {
    override fun invoke(): String {
        return "Send DNS request for " + question.qname + "(" + question.qtype + ")"
    }
}
