/*
 * Lazily builds a DoH3 warning that serializing a question's DNS request failed, with the qname
 * bounded to 253.
 */
package com.CalreZa.KLNEKit.DNS

import com.CalreZa.KLNEKit.Manager.KLLogManager

class DoH3SerializeFailedWarning(private val question: KLDNSQuestion) : () -> String {
    override fun invoke(): String = "[DoH3] Failed to serialize DNS request qname=${KLLogManager.boundedString(question.qname, 253)}"
}
