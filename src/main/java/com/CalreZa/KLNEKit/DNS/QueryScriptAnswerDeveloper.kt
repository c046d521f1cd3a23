/*
 * Builds on invoke a developer note of how many addresses a DNS script returned for the qname.
 */
package com.CalreZa.KLNEKit.DNS

import kotlin.jvm.functions.Function0

class QueryScriptAnswerDeveloper(private val question: KLDNSQuestion, private val scripted: KLDNSManager.DNSScriptOutcome) : Function0<String> {
    override fun invoke(): String {
        // scripted must be an Answer; any other outcome makes this cast throw ClassCastException
        // when invoked.
        return "DNS script answered qname=${question.qname} with ${(scripted as KLDNSManager.DNSScriptOutcome.Answer).addresses.size} address(es)"
    }
}
