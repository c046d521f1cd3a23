/*
 * Builds the message logged when the primary pool gave no answer and the query moves to the
 * fallback pool.
 */
package com.CalreZa.KLNEKit.DNS

import com.CalreZa.KLNEKit.Manager.KLLogManager
import di.Function0

class QueryRequestFallbackRetryLog(
    private val question: KLDNSQuestion,
) : Function0<String> {
    override fun invoke(): String {
        return "DNS qname=${KLLogManager.boundedString(question.qname, 253)}: " +
            "primary pool did not answer, retrying on the fallback pool"
    }
}
