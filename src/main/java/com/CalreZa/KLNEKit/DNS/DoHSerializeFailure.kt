/*
 * Builds the DoH text for a question that could not be serialized; the qname passes through
 * boundedString with 253.
 */
package com.CalreZa.KLNEKit.DNS

import com.CalreZa.KLNEKit.Manager.KLLogManager

private class DoHSerializeFailure(
    private val question: KLDNSQuestion
) : () -> String {
    override fun invoke(): String {
        return "[DoH] Failed to serialize DNS request qname=${KLLogManager.boundedString(question.qname, 253)}"
    }
}
