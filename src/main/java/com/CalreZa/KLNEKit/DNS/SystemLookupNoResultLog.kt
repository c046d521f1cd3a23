/*
 * Lazily logs a system lookup that returned nothing while offline, and marks it as a failure
 * rather than an answer.
 */
package com.CalreZa.KLNEKit.DNS

internal class SystemLookupNoResultLog(
    private val questionSnapshot: KLDNSQuestion
) : (() -> String) {
    override fun invoke(): String {
        val host = questionSnapshot.qname
        val qtype = questionSnapshot.qtype
        return "[SYS]No result for " + host + "(" + qtype + ") with no network: a failure, not an answer"
    }
}
