/*
 * Builds, on invoke, an info note saying that an upstream answered FORMERR to a query carrying the
 * client subnet option and is asked again without it.
 */
package com.CalreZa.KLNEKit.DNS

import kotlin.jvm.functions.Function0
import com.CalreZa.KLNEKit.Manager.KLLogManager

class KLDNSManagerProcessUpstreamResponseDataLambda353Lambda345InlinedKLLogInfo1(
    private val fromServer: String,
    private val activeRedirect: KLDNSManager.KLLocalRedirect
) : Function0<String> {

    /**
     * The server is bounded with 160 and the qname with 253, while qtype prints as is.
     */
    override fun invoke(): String {
        val source = KLLogManager.boundedString(fromServer, 160)
        val name = KLLogManager.boundedString(activeRedirect.question.qname, 253)
        return "DNS upstream $source answered FORMERR to $name(" +
            "${activeRedirect.question.qtype}) with the client subnet option; " +
            "asking it again without"
    }
}
