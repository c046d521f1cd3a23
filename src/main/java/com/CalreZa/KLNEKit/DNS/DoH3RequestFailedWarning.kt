/*
 * Lazily builds a DoH3 request-failure warning for one DNS question, naming the service, qname and
 * qtype.
 */
package com.CalreZa.KLNEKit.DNS

class DoH3RequestFailedWarning(
    private val service: String,
    private val question: KLDNSQuestion,
    private val requestError: Exception?,
    private val statusCode: Int
) : () -> String {
    override fun invoke(): String {
        // Falls back to the HTTP status when the error or its message is null.
        val detail = requestError?.message ?: "HTTP $statusCode"
        return "[DoH3]$service failed for ${question.qname}(${question.qtype}): $detail"
    }
}
