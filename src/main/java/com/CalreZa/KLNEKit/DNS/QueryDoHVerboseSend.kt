/*
 * Builds the verbose DoH send line when invoke runs. Unlike the DoH3 send line, its upstream goes
 * through urlSummary instead of redactedString.
 */
package com.CalreZa.KLNEKit.DNS

import kotlin.jvm.functions.Function0
import com.CalreZa.KLNEKit.Manager.KLLogManager

class QueryDoHVerboseSend(
    private val service: String,
    private val question: KLDNSQuestion
) : Function0<String> {
    override fun invoke(): String {
        val upstream = KLLogManager.urlSummary(service, 160)
        // The qname is bounded via boundedString with 253; qtype is appended as-is.
        val qname = KLLogManager.boundedString(question.qname, 253)
        return "[DoH] Send DNS request upstream=$upstream qname=$qname qtype=${question.qtype}"
    }
}
