/*
 * Builds the verbose line for a DoH3 send. The text is assembled only when the logger calls
 * invoke, not when the object is created.
 */
package com.CalreZa.KLNEKit.DNS

import kotlin.jvm.functions.Function0
import com.CalreZa.KLNEKit.Manager.KLLogManager

class QueryDoH3VerboseSend(
    private val service: String,
    private val question: KLDNSQuestion
) : Function0<String> {
    override fun invoke(): String {
        // The upstream goes through redactedString and the qname through boundedString; qtype is
        // appended unchanged.
        val upstream = KLLogManager.redactedString(service, 160)
        val qname = KLLogManager.boundedString(question.qname, 253)
        return "[DoH3] Send DNS request upstream=$upstream qname=$qname qtype=${question.qtype}"
    }
}
