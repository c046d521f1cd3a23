package com.CalreZa.KLNEKit.DNS

import kotlin.jvm.functions.Function0
import com.CalreZa.KLNEKit.Manager.KLLogManager

/** Warning: none of the DNS servers chosen by the dns script is usable. */
class QueryDNSRequestWarningScriptUnusable(
    private val scripted: KLDNSManager.DNSScriptOutcome,
    private val question: KLDNSQuestion
) : Function0<String> {
    /**
     * scripted must be a Servers outcome, because any other subtype makes this cast throw
     * ClassCastException.
     */
    override fun invoke(): String =
        "The dns script chose ${(scripted as KLDNSManager.DNSScriptOutcome.Servers).entries.size} DNS server(s) for ${KLLogManager.boundedString(question.qname, 253)}, none of them usable"
}
