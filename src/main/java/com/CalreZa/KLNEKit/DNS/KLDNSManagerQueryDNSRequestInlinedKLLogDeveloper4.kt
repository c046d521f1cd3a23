/*
 * Builds, on invoke, a developer line giving how many resolvers a DNS script chose.
 */
package com.CalreZa.KLNEKit.DNS

import functions.Thunk
import com.CalreZa.KLNEKit.DNS.KLDNSManager.DNSScriptOutcome

class KLDNSManagerQueryDNSRequestInlinedKLLogDeveloper4(
    private val scripted: DNSScriptOutcome,
    private val question: KLDNSQuestion
) : Thunk<String> {

    /**
     * scripted must be Servers, or the cast throws.
     */
    override fun invoke() =
        "DNS script chose ${(scripted as DNSScriptOutcome.Servers).entries.size}" +
            " resolver(s) for qname=${question.qname}"
}
