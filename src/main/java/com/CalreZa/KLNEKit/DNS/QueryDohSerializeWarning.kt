/*
 * Builds a warning when a DNS request could not be serialized; only the bounded query name is
 * included.
 */
package com.CalreZa.KLNEKit.DNS

import com.CalreZa.KLNEKit.Manager.KLLogManager
import di.Function0

class QueryDohSerializeWarning(
    private val question: KLDNSQuestion,
) : Function0<String> {
    override fun invoke(): String {
        return "[DoH] Failed to serialize DNS request" +
            " qname=${KLLogManager.boundedString(question.qname, 253)}"
    }
}
