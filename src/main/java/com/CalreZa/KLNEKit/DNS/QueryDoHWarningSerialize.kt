/*
 * Builds the DoH serialization-failure warning, which names only the bounded qname and carries no
 * upstream or qtype.
 */
package com.CalreZa.KLNEKit.DNS

import functions.Thunk
import com.CalreZa.KLNEKit.Manager.KLLogManager

class QueryDoHWarningSerialize(
    private val question: KLDNSQuestion
) : Thunk<String> {
    override fun invoke(): String =
        "[DoH] Failed to serialize DNS request qname=${KLLogManager.boundedString(question.qname, 253)}"
}
