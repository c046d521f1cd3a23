package com.CalreZa.KLNEKit.DNS

import kotlin.jvm.functions.Function0
import com.CalreZa.KLNEKit.Manager.KLLogManager

/** Warning: the host server list for the question has no usable entry. */
class QueryDNSRequestWarningNoUsableEntry(private val question: KLDNSQuestion) : Function0<String> {
    /**
     * The qname is bounded with limit 253, the longest textual DNS name.
     */
    override fun invoke(): String =
        "Host server list for ${KLLogManager.boundedString(question.qname, 253)} has no usable entry"
}
