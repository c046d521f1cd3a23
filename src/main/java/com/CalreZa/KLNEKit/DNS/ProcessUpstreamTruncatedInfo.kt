/*
 * Builds on invoke an info message that an upstream's answer was truncated and the query is
 * repeated over TCP.
 */
package com.CalreZa.KLNEKit.DNS

import com.CalreZa.KLNEKit.Manager.KLLogManager
import functions.NoArgFunction

class ProcessUpstreamTruncatedInfo(private val fromServer: String, private val activeRedirect: KLDNSManager.KLLocalRedirect) : NoArgFunction<String> {
    override fun invoke(): String {
        // Server and qname are bounded at 160 and 253 by KLLogManager.boundedString, the same
        // bounds the FORMERR message uses.
        return "DNS answer from ${KLLogManager.boundedString(fromServer,
            160)} for ${KLLogManager.boundedString(activeRedirect.question.qname,
            253)}(${activeRedirect.question.qtype}) was truncated, asking again over TCP"
    }
}
