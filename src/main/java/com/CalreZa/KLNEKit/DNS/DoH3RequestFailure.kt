/*
 * Builds the text for a failed DoH3 request to a service, naming the question's qname and qtype.
 */
package com.CalreZa.KLNEKit.DNS

private class DoH3RequestFailure(
    private val service: String,
    private val question: KLDNSQuestion,
    private val requestError: Exception?,
    private val statusCode: Int
) : () -> String {
    override fun invoke(): String {
        // Uses the exception's message; if either is null, falls back to the status, e.g. "HTTP
        // 503".
        val message = requestError?.message ?: "HTTP $statusCode"
        return "[DoH3]$service failed for ${question.qname}(${question.qtype}): $message"
    }
}
