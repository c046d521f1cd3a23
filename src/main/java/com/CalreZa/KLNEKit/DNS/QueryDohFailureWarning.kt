/*
 * Formats a failed DoH request as one warning line of upstream, name, type and error, built only
 * when invoke runs.
 */
package com.CalreZa.KLNEKit.DNS

import com.CalreZa.KLNEKit.Manager.KLLogManager
import di.Function0

class QueryDohFailureWarning(
    private val service: String,
    private val question: KLDNSQuestion,
    private val error: Error,
) : Function0<String> {
    override fun invoke(): String {
        // The upstream goes through urlSummary here, not redactedString as in the DoH3 messages.
        return "[DoH] request failed" +
            " upstream=${KLLogManager.urlSummary(service, 160)}" +
            " qname=${KLLogManager.boundedString(question.qname, 253)}" +
            " qtype=${question.qtype}" +
            " error=${KLLogManager.errorSummary(error, 160)}"
    }
}
