/*
 * Builds the message for an upstream answer that holds only unroutable addresses, naming the
 * question that was asked.
 */
package com.CalreZa.KLNEKit.DNS

private class DeliverUpstreamUnroutableLog(
    private val redirect: KLDNSManager.KLLocalRedirect,
) : () -> String {
    override fun invoke(): String {
        return "DNS answer for ${redirect.question.qname} " +
            "holds only unroutable addresses; the name is blocked upstream"
    }
}
