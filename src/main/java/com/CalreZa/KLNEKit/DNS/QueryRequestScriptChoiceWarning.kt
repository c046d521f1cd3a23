/*
 * Builds a warning that every server the DNS script returned was unusable.
 */
package com.CalreZa.KLNEKit.DNS

import com.CalreZa.KLNEKit.Manager.KLLogManager
import di.Function0

class QueryRequestScriptChoiceWarning(
    private val outcome: KLDNSManager.DNSScriptOutcome.Servers,
    private val question: KLDNSQuestion,
) : Function0<String> {
    /**
     * The count is outcome.entries.size, so with three entries the message reads "chose 3 DNS
     * server(s)".
     */
    override fun invoke(): String =
        "The dns script chose ${outcome.entries.size} DNS server(s) for " +
            "${KLLogManager.boundedString(question.qname, 253)}, none of them usable"
}
