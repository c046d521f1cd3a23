/*
 * Builds the log line for a FakeDNS answer, using the raw query name.
 */
package com.CalreZa.KLNEKit.DNS

import di.Function0

class QueryRequestFakeDnsLog(
    private val question: KLDNSQuestion,
) : Function0<String> {
    override fun invoke(): String {
        return "FakeDNS response for " + question.qname
    }
}
