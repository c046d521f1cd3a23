/*
 * Builds, on invoke, an info note that a truncated upstream answer is asked again over TCP.
 */
package com.CalreZa.KLNEKit.DNS

import kotlin.jvm.functions.Function0
import com.CalreZa.KLNEKit.Manager.KLLogManager

class KLDNSManagerProcessUpstreamResponseDataLambda353Lambda349InlinedKLLogInfo1(
    private val fromServer: String,
    private val activeRedirect: KLDNSManager.KLLocalRedirect
) : Function0<String> {

    /**
     * The server and qname pass through boundedString with 160 and 253, and qtype is printed as
     * is.
     */
    override fun invoke(): String {
        val source = KLLogManager.boundedString(fromServer, 160)
        val name = KLLogManager.boundedString(activeRedirect.question.qname, 253)
        return "DNS answer from $source for $name(${activeRedirect.question.qtype})" +
            " was truncated, asking again over TCP"
    }
}
