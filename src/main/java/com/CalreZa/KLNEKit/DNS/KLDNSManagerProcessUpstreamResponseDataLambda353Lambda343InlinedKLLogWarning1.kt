/*
 * Builds, on invoke, a warning that a DNS response's question differs from the one the redirect
 * expected.
 */
package com.CalreZa.KLNEKit.DNS

import kotlin.jvm.functions.Function0

class KLDNSManagerProcessUpstreamResponseDataLambda353Lambda343InlinedKLLogWarning1(
    private val dnsObject: KLDNSObject,
    private val candidate: KLDNSManager.KLLocalRedirect,
    private val question: KLDNSQuestion
) : Function0<String> {

    /**
     * Both sides print as qname/qtype, and the expected side is taken from candidate.question.
     */
    override fun invoke() =
        "DNS response question mismatch (txid=${dnsObject.idNum()}, " +
            "expected ${candidate.question.qname}/${candidate.question.qtype}, " +
            "got ${question.qname}/${question.qtype})"
}
