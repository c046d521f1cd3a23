/*
 * Builds a warning that a DNS upstream timed out, reading the entry's source and question only
 * when invoke runs.
 */
package com.CalreZa.KLNEKit.DNS

import ci.Thunk

/**
 * Severity: WARNING
 *
 * Message:
 * DNS upstream ${entry.source} for ${entry.redirect.question.qname}(${entry.redirect.question.qtype}) timed out$misspellNote
 */
class KLDNSManagerOnSecondPassedWarning2(
    private val entry: KLDNSManager.KLDNSTimeoutEntry,
    private val misspelled: kotlin.Boolean
) : Thunk<String> {
    override fun invoke(): String {
        val source = entry.source
        val qname = entry.redirect.question.qname
        val qtype = entry.redirect.question.qtype
        // When misspelled is false the note is empty, so the message ends right at "timed out".
        val misspellNote =
            if (misspelled) " (it answered with the name spelled otherwise than asked; not counted against it)" else ""
        return "DNS upstream $source for $qname($qtype) timed out$misspellNote"
    }
}
