/*
 * Builds on invoke an info message that an upstream answered FORMERR to a query carrying the
 * client subnet option, so the query is sent again without it.
 */
package com.CalreZa.KLNEKit.DNS

import com.CalreZa.KLNEKit.Manager.KLLogManager
import functions.NoArgFunction

class ProcessUpstreamFormerrInfo(private val fromServer: String, private val activeRedirect: KLDNSManager.KLLocalRedirect) : NoArgFunction<String> {
    override fun invoke(): String {
        // Server and qname pass through KLLogManager.boundedString with bounds 160 and 253; qtype
        // is inserted as is.
        return "DNS upstream ${KLLogManager.boundedString(fromServer,
            160
        )} answered FORMERR to ${KLLogManager.boundedString(activeRedirect.question.qname,
            253)}(${activeRedirect.question.qtype}) with the client subnet option; asking it again without"
    }
}
