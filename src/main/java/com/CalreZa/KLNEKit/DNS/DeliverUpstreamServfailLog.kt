/*
 * Builds the SERVFAIL message for an upstream answer whose IPv6 could not be filtered, naming the
 * question and the answering server.
 */
package com.CalreZa.KLNEKit.DNS

private class DeliverUpstreamServfailLog(
    private val redirect: KLDNSManager.KLLocalRedirect,
    private val fromServer: String,
) : () -> String {
    override fun invoke(): String {
        return "DNS answer for ${redirect.question.qname} from $fromServer " +
            "cannot be filtered of IPv6; answering SERVFAIL"
    }
}
