package com.CalreZa.KLNEKit.DNS

import kotlin.jvm.functions.Function0

/**
 * Severity: DEVELOPER
 *
 * Message:
 * DNS answer for $domain drops unroutable address $ip
 */
class KLDNSManagerCacheRecordDeveloper2(
    private val domain: kotlin.String,
    private val ip: kotlin.String
) : Function0<String> {
    /**
     * Both values are interpolated as given, with no bounding or redaction.
     */
    override fun invoke(): String =
        "DNS answer for $domain drops unroutable address $ip"
}
