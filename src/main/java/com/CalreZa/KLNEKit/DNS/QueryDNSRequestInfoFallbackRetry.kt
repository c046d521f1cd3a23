package com.CalreZa.KLNEKit.DNS

import kotlin.jvm.functions.Function0
import com.CalreZa.KLNEKit.Manager.KLLogManager

/** Info: the primary pool did not answer, so the query is retried on the fallback pool. */
class QueryDNSRequestInfoFallbackRetry(private val question: KLDNSQuestion) : Function0<String> {
    /**
     * The qname passes through boundedString with limit 253, the longest a textual DNS name can
     * be.
     */
    override fun invoke(): String =
        "DNS qname=${KLLogManager.boundedString(question.qname, 253)}: primary pool did not answer, retrying on the fallback pool"
}
