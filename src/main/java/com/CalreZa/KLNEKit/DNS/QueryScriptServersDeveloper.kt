/*
 * Builds on invoke a developer note of how many resolvers a DNS script chose for the qname.
 */
package com.CalreZa.KLNEKit.DNS

import kotlin.jvm.functions.Function0

class QueryScriptServersDeveloper(private val scripted: KLDNSManager.DNSScriptOutcome, private val question: KLDNSQuestion) : Function0<String> {
    override fun invoke(): String {
        // scripted must be a Servers outcome, or this cast throws ClassCastException when invoked.
        return "DNS script chose ${(scripted as KLDNSManager.DNSScriptOutcome.Servers).entries.size} resolver(s) for qname=${question.qname}"
    }
}
