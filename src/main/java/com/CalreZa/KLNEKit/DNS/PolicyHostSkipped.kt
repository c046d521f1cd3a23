/*
 * Builds the text for a qname that is itself a policy server host, naming the skipped proxied
 * upstream as host:port.
 */
package com.CalreZa.KLNEKit.DNS

private class PolicyHostSkipped(
    private val question: KLDNSQuestion,
    private val serverHost: String,
    private val serverPort: Int
) : () -> String {
    override fun invoke(): String {
        return question.qname + " is a policy server host; proxied upstream " + serverHost + ":" + serverPort + " skipped"
    }
}
