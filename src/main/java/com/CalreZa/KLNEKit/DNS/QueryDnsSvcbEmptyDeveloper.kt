/*
 * Builds on invoke a developer note that an SVCB/HTTPS query was answered empty, naming the
 * allow-dns-svcb=false setting.
 */
package com.CalreZa.KLNEKit.DNS

import kotlin.jvm.functions.Function0

class QueryDnsSvcbEmptyDeveloper(private val question: KLDNSQuestion) : Function0<String> {
    override fun invoke(): String {
        return "SVCB/HTTPS query for ${question.qname} answered empty (allow-dns-svcb=false)"
    }
}
