package com.CalreZa.KLNEKit.DNS

import com.CalreZa.KLNEKit.Manager.KLLogManager
import di.Function0
import kotlin.jvm.internal.Ref

class QueryRequestPoolRetryLog(
    private val question: KLDNSQuestion,
    // Shared holder of the role, read only when the message is built
    private val role: Ref.ObjectRef<KLDNSUpstreamRole>,
) : Function0<String> {
    /**
     * lowercase() is locale-invariant, so the role name prints the same whatever the device locale
     * is.
     */
    override fun invoke(): String =
        "DNS qname=${KLLogManager.boundedString(question.qname, 253)}: ${role.element.name.lowercase()} " +
            "pool did not answer, retrying on the primary pool"
}
