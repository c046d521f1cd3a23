package com.CalreZa.KLNEKit.DNS

import kotlin.jvm.functions.Function0

/**
 * Severity: DEVELOPER
 *
 * Message:
 * DNS answer for $domain not cached: [Host] changed while it was asked
 */
class KLDNSManagerCacheRecordDeveloper1(
    private val domain: kotlin.String
) : Function0<String> {
    /**
     * [Host] is literal text in the message, not an interpolated value.
     */
    override fun invoke(): String =
        "DNS answer for $domain not cached: [Host] changed while it was asked"
}
