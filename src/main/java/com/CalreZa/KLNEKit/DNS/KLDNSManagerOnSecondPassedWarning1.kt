package com.CalreZa.KLNEKit.DNS

import kotlin.jvm.functions.Function0

/**
 * Severity: WARNING
 *
 * Message:
 * DNS upstream ${entry.source} for ${entry.redirect.question.qname}(${entry.redirect.question.qtype}) was not reached in time
 */
class KLDNSManagerOnSecondPassedWarning1(
    private val entry: KLDNSManager.KLDNSTimeoutEntry
) : Function0<String> {
    override fun invoke(): String {
        // Reads source, qname and qtype through entry when invoked, not when the warning is built.
        val source = entry.source
        val qname = entry.redirect.question.qname
        val qtype = entry.redirect.question.qtype
        return "DNS upstream $source for $qname($qtype) was not reached in time"
    }
}
