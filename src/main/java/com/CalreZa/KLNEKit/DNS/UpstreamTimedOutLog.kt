/*
 * Builds the upstream timeout message from a timeout entry, taking the source, name and type as
 * UpstreamNotReachedLog does.
 */
package com.CalreZa.KLNEKit.DNS

private class UpstreamTimedOutLog(
    private val entry: KLDNSManager.KLDNSTimeoutEntry,
    private val misspelled: Boolean,
) : () -> String {
    override fun invoke(): String {
        val source = entry.source
        val domain = entry.redirect.question.qname
        val type = entry.redirect.question.qtype
        // When misspelled is true, the note says the upstream answered with the name spelled
        // differently and is not counted against it; otherwise nothing is added, so the message
        // ends at timed out.
        val epilogue = if (misspelled)
            " (it answered with the name spelled otherwise than asked; not counted against it)"
        else
            ""
        return "DNS upstream $source for $domain($type) timed out$epilogue"
    }
}
