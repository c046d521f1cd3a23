package com.CalreZa.KLNEKit.DNS

import kotlin.jvm.functions.Function0

/**
 * Severity: WARNING
 *
 * Message:
 * Local DNS: empty RDATA for ${question.qname} (${if (addressIsIPv6) "AAAA" else "A"}); skipping that address
 */
class KLDNSManagerBuildLocalHostResponseDataWarning1(
    private val question: KLDNSQuestion,
    private val addressIsIPv6: kotlin.Boolean
) : Function0<String> {
    /**
     * Names the record type from addressIsIPv6: true prints AAAA, false prints A.
     */
    override fun invoke(): String =
        "Local DNS: empty RDATA for ${question.qname} (${if (addressIsIPv6) "AAAA" else "A"}); skipping that address"
}
