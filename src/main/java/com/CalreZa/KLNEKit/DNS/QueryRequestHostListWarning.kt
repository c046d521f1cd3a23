/*
 * Builds a warning that the host server list for a bounded query name has no usable entry.
 */
package com.CalreZa.KLNEKit.DNS

import com.CalreZa.KLNEKit.Manager.KLLogManager
import di.Function0

class QueryRequestHostListWarning(
    private val question: KLDNSQuestion,
) : Function0<String> {
    override fun invoke(): String =
        "Host server list for ${KLLogManager.boundedString(question.qname, 253)} has no usable entry"
}
