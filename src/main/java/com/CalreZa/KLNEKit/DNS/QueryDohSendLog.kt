/*
 * Builds the DoH send message on demand, passing the upstream through urlSummary and capping the
 * query name at 253 characters.
 */
package com.CalreZa.KLNEKit.DNS

import com.CalreZa.KLNEKit.Manager.KLLogManager
import di.Function0

class QueryDohSendLog(
    private val service: String,
    private val question: KLDNSQuestion,
) : Function0<String> {
    override fun invoke(): String {
        return "[DoH] Send DNS request" +
            " upstream=${KLLogManager.urlSummary(service, 160)}" +
            " qname=${KLLogManager.boundedString(question.qname, 253)}" +
            " qtype=${question.qtype}"
    }
}
