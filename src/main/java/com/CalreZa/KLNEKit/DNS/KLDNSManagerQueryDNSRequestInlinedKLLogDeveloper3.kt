/*
 * Builds, on invoke, a developer line giving the address count of a DNS script's answer.
 */
package com.CalreZa.KLNEKit.DNS

import functions.Thunk
import com.CalreZa.KLNEKit.DNS.KLDNSManager.DNSScriptOutcome

class KLDNSManagerQueryDNSRequestInlinedKLLogDeveloper3(
    private val question: KLDNSQuestion,
    private val scripted: DNSScriptOutcome
) : Thunk<String> {

    /**
     * scripted must be an Answer, because any other outcome makes the cast throw.
     */
    override fun invoke() =
        "DNS script answered qname=${question.qname} with " +
            "${(scripted as DNSScriptOutcome.Answer).addresses.size} address(es)"
}
