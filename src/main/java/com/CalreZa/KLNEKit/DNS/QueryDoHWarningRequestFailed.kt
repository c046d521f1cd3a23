/*
 * Builds the DoH request-failure warning when invoke runs, summarizing service, qname and error
 * through separate KLLogManager helpers.
 */
package com.CalreZa.KLNEKit.DNS

import functions.Thunk
import com.CalreZa.KLNEKit.Manager.KLLogManager

/** Warning: the DoH request to [service] for [question] failed. */
class QueryDoHWarningRequestFailed(
    private val service: String,
    private val question: KLDNSQuestion,
    private val error: Error
) : Thunk<String> {
    override fun invoke(): String {
        val upstream = KLLogManager.urlSummary(service, 160)
        val qname = KLLogManager.boundedString(question.qname, 253)
        // The local `error` shadows the constructor property, so `this.error` is needed to pass
        // the caught Error rather than the new string.
        val error = KLLogManager.errorSummary(this.error, 160)
        return "[DoH] request failed upstream=$upstream qname=$qname qtype=${question.qtype} error=$error"
    }
}
