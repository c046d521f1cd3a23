/*
 * Builds a warning that a retry was not possible because only the system resolver remains.
 */
package com.CalreZa.KLNEKit.DNS

import di.Function0

class QueryRequestRetryNoResolverWarning(
    private val question: KLDNSQuestion,
) : Function0<String> {
    override fun invoke(): String {
        return "Could not retry DNS for " + question.qname + "(" + question.qtype + ") because only system resolver is available"
    }
}
