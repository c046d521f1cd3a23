package com.CalreZa.KLNEKit.DNS

import functions.Thunk
import com.CalreZa.KLNEKit.Manager.KLLogManager

/** Info: the system resolver is saturated, so the question is not added. */
class QueryDNSWithSystemInfoBusy(private val question: KLDNSQuestion) : Thunk<String> {
    /**
     * The numbers 8 and 512 are fixed in this text, not read from the resolver's limits.
     */
    override fun invoke(): String =
        "[SYS] 8 lookups are out and 512 waiting; not adding ${KLLogManager.boundedString(question.qname, 253)}(${question.qtype})"
}
