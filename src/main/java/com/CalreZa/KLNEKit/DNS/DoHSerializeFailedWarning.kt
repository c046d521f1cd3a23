/*
 * Lazily builds a DoH warning that serializing a question's DNS request failed, with the qname
 * bounded to 253.
 */
package com.CalreZa.KLNEKit.DNS

import com.CalreZa.KLNEKit.Manager.KLLogManager

class DoHSerializeFailedWarning(private val question: KLDNSQuestion) : () -> String {
    override fun invoke(): String = "[DoH] Failed to serialize DNS request qname=${KLLogManager.boundedString(question.qname, 253)}"
}
