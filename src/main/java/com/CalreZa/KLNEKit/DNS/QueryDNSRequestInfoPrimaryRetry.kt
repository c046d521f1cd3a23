package com.CalreZa.KLNEKit.DNS

import kotlin.jvm.functions.Function0
import com.CalreZa.KLNEKit.Manager.KLLogManager
import kotlin.jvm.internal.Ref

/** Info: the [role] pool did not answer, so the query is retried on the primary pool. */
class QueryDNSRequestInfoPrimaryRetry(
    private val question: KLDNSQuestion,
    private val role: Ref.ObjectRef<KLDNSUpstreamRole>
) : Function0<String> {
    /**
     * role is read only when the text is built, so the pool name logged is whatever role.element
     * holds at that moment, lowercased.
     */
    override fun invoke(): String =
        "DNS qname=${KLLogManager.boundedString(question.qname, 253)}: ${role.element.name.lowercase()} pool did not answer, retrying on the primary pool"
}
