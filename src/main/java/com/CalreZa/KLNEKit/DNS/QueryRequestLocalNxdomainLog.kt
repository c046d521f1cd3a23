/*
 * Builds the log line for a local NXDOMAIN record, naming the query name and type.
 */
package com.CalreZa.KLNEKit.DNS

import di.Function0

class QueryRequestLocalNxdomainLog(
    private val question: KLDNSQuestion,
) : Function0<String> {
    override fun invoke(): String {
        return "Local NXDOMAIN record found for " + question.qname + "(" + question.qtype + ")"
    }
}
