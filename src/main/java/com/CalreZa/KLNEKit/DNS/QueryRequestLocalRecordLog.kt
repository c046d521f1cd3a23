/*
 * Builds the log line for a matching local record, naming the query name and type.
 */
package com.CalreZa.KLNEKit.DNS

import di.Function0

class QueryRequestLocalRecordLog(
    private val question: KLDNSQuestion,
) : Function0<String> {
    override fun invoke(): String {
        return "Local record found for " + question.qname + "(" + question.qtype + ")"
    }
}
