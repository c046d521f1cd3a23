/*
 * Lazily builds a DoH notice that the question's qname is a policy server host, so the proxied
 * upstream, summarized to 160, was skipped.
 */
package com.CalreZa.KLNEKit.DNS

import com.CalreZa.KLNEKit.Manager.KLLogManager

class DoHPolicySkippedQuestion(
    private val question: KLDNSQuestion,
    private val options: KLDNSManager.KLDNSUpstreamOptions
) : () -> String {
    override fun invoke(): String =
        "[DoH] ${question.qname} is a policy server host; proxied upstream ${KLLogManager.urlSummary(options.entry, 160)} skipped"
}
