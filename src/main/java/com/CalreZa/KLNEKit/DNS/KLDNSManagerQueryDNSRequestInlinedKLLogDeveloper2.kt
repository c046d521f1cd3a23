/*
 * Builds, on invoke, a developer line for an AAAA query answered empty because IPv6 is judged
 * dead.
 */
package com.CalreZa.KLNEKit.DNS

import functions.Thunk

class KLDNSManagerQueryDNSRequestInlinedKLLogDeveloper2(
    private val question: KLDNSQuestion
) : Thunk<String> {

    override fun invoke() =
        "AAAA for ${question.qname} answered empty: " +
            "IPv6 is judged dead and the name has an A record"
}
