/*
 * Lazily builds a notice that a question's qname is a policy server host, so the proxied upstream
 * at host:port was skipped.
 */
package com.CalreZa.KLNEKit.DNS

class PolicyServerSkippedQuestion(
    private val question: KLDNSQuestion,
    private val serverHost: String,
    private val serverPort: Int
) : () -> String {
    override fun invoke(): String =
        "${question.qname} is a policy server host; proxied upstream $serverHost:$serverPort skipped"
}
