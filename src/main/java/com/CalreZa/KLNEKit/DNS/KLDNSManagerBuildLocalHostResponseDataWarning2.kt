package com.CalreZa.KLNEKit.DNS

import ci.Thunk

/**
 * Severity: WARNING
 *
 * Message:
 * Local DNS: no usable address for ${question.qname} (qtype ${question.qtype}); returning NODATA
 */
class KLDNSManagerBuildLocalHostResponseDataWarning2(
    private val question: KLDNSQuestion
) : Thunk<String> {
    /**
     * qtype is printed by string interpolation, as stored on the question.
     */
    override fun invoke(): String =
        "Local DNS: no usable address for ${question.qname} (qtype ${question.qtype}); returning NODATA"
}
