package com.CalreZa.KLNEKit.DNS

import kotlin.jvm.functions.Function0

/**
 * Severity: WARNING
 *
 * Message:
 * Local DNS: no usable address for ${question.qname} (qtype ${question.qtype}); returning NODATA
 */
class KLDNSManagerBuildLocalHostResponseDataWarning2(
    private val question: KLDNSQuestion
) : Function0<String> {
    /**
     * qtype is printed by string interpolation, as stored on the question.
     */
    override fun invoke(): String =
        "Local DNS: no usable address for ${question.qname} (qtype ${question.qtype}); returning NODATA"
}
