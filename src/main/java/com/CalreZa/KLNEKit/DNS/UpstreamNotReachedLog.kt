/*
 * Builds, when invoked, the message for an upstream that was not reached in time, taking the
 * source from the timeout entry and the name and type from its redirect's question.
 */
package com.CalreZa.KLNEKit.DNS

private class UpstreamNotReachedLog(
    private val entry: KLDNSManager.KLDNSTimeoutEntry,
) : () -> String {
    override fun invoke(): String {
        val source = entry.source
        val domain = entry.redirect.question.qname
        val type = entry.redirect.question.qtype
        return "DNS upstream $source for $domain($type) was not reached in time"
    }
}
