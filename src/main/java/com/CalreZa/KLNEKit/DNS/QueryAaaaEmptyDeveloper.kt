/*
 * Builds on invoke a developer note that an AAAA query for the question's qname was answered
 * empty.
 */
package com.CalreZa.KLNEKit.DNS

import kotlin.jvm.functions.Function0

class QueryAaaaEmptyDeveloper(private val question: KLDNSQuestion) : Function0<String> {
    override fun invoke(): String {
        return "AAAA for ${question.qname} answered empty: IPv6 is judged dead and the name has an A record"
    }
}
