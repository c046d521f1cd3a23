/*
 * Lazily logs a failed system lookup, showing the snapshotted question's qname and qtype together
 * with the failure.
 */
package com.CalreZa.KLNEKit.DNS

internal class SystemLookupFailureLog(
    private val questionSnapshot: KLDNSQuestion,
    private val failure: Throwable
) : (() -> String) {
    override fun invoke(): String {
        val host = questionSnapshot.qname
        val qtype = questionSnapshot.qtype
        // The failure is appended through its toString, which for a Throwable gives the class name
        // and message.
        return StringBuilder().append("[SYS]Fail for ").append(host).append("(")
            .append(qtype).append(") due to: ").append(failure).toString()
    }
}
