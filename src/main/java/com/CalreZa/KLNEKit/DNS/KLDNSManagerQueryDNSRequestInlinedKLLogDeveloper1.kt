/*
 * Builds, on invoke, a developer line for an SVCB/HTTPS query answered empty under
 * allow-dns-svcb=false.
 */
package com.CalreZa.KLNEKit.DNS

import functions.Thunk

class KLDNSManagerQueryDNSRequestInlinedKLLogDeveloper1(
    private val question: KLDNSQuestion
) : Thunk<String> {

    override fun invoke() =
        "SVCB/HTTPS query for ${question.qname} answered empty (allow-dns-svcb=false)"
}
