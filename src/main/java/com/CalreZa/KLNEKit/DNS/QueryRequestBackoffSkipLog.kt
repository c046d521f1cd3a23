/*
 * Builds the message for skipping the supplementary system resolver while backoff is active.
 */
package com.CalreZa.KLNEKit.DNS

import di.Function0

class QueryRequestBackoffSkipLog(
    private val question: KLDNSQuestion,
) : Function0<String> {
    override fun invoke(): String {
        return "[SYS]Skipping supplementary system resolver for " + question.qname + " during backoff"
    }
}
