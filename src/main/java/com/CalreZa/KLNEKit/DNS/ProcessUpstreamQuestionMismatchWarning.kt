/*
 * Builds on invoke a warning pairing the expected qname/qtype from candidate.question with the
 * received question's qname/qtype, plus the response's txid from idNum().
 */
package com.CalreZa.KLNEKit.DNS

import functions.NoArgFunction

class ProcessUpstreamQuestionMismatchWarning(private val dnsObject: KLDNSObject, private val candidate: KLDNSManager.KLLocalRedirect, private val question: KLDNSQuestion) : NoArgFunction<String> {
    override fun invoke(): String {
        return "DNS response question mismatch (txid=${dnsObject.idNum()}, expected ${candidate.question.qname}/${candidate.question.qtype}, got ${question.qname}/${question.qtype})"
    }
}
