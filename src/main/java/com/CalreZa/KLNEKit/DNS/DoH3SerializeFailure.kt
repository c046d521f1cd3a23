/*
 * Builds the DoH3 text for a question that could not be serialized; the qname passes through
 * boundedString with 253.
 */
package com.CalreZa.KLNEKit.DNS

import com.CalreZa.KLNEKit.Manager.KLLogManager

private class DoH3SerializeFailure(
    private val question: KLDNSQuestion
) : () -> String {
    override fun invoke(): String {
        return "[DoH3] Failed to serialize DNS request qname=${KLLogManager.boundedString(question.qname, 253)}"
    }
}
