/*
 * Builds the DoH3 send message on demand from the redacted upstream, the query name and its type.
 */
package com.CalreZa.KLNEKit.DNS

import com.CalreZa.KLNEKit.Manager.KLLogManager
import di.Function0

class QueryDoh3SendLog(
    private val service: String,
    private val question: KLDNSQuestion,
) : Function0<String> {
    override fun invoke(): String {
        // 253 is the longest textual DNS name, so boundedString never cuts a valid qname.
        return "[DoH3] Send DNS request" +
            " upstream=${KLLogManager.redactedString(service, 160)}" +
            " qname=${KLLogManager.boundedString(question.qname, 253)}" +
            " qtype=${question.qtype}"
    }
}
