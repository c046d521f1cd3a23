/*
 * Builds the text noting that the question's qname is itself a policy server host, so the proxied
 * DoH upstream was skipped.
 */
package com.CalreZa.KLNEKit.DNS

import com.CalreZa.KLNEKit.DNS.KLDNSManager.KLDNSUpstreamOptions
import com.CalreZa.KLNEKit.Manager.KLLogManager

private class DoHSkipPolicyHost(
    private val question: KLDNSQuestion,
    private val options: KLDNSUpstreamOptions
) : () -> String {
    override fun invoke(): String {
        // Only the entry is shortened, with urlSummary and 160; the qname is inserted unbounded.
        return "[DoH] " + question.qname + " is a policy server host; proxied upstream " + KLLogManager.urlSummary(options.entry, 160) + " skipped"
    }
}
