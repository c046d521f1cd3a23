package com.CalreZa.KLNEKit.DNS

import kotlin.jvm.functions.Function0

/**
 * Severity: WARNING
 *
 * Message:
 * $protocol upstream $serverHost:$serverPort is rejected by the rules (encrypted-dns-follow-outbound-mode); upstream skipped
 */
class KLDNSManagerEncryptedUpstreamFollowRouteWarning1(
    private val protocol: kotlin.String,
    private val serverHost: kotlin.String,
    private val serverPort: Int
) : Function0<String> {
    /**
     * The rule name in parentheses is fixed text; protocol, host and port are printed as passed.
     */
    override fun invoke(): String =
        "$protocol upstream $serverHost:$serverPort is rejected by the rules (encrypted-dns-follow-outbound-mode); upstream skipped"
}
