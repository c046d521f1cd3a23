/*
 * Lazily builds a notice that the route of an upstream entry, redacted to 96, refuses an ECH DNS
 * query.
 */
package com.CalreZa.KLNEKit.DNS

import com.CalreZa.KLNEKit.Manager.KLLogManager

class EchQueryRouteRefused(
    private val canon: String,
    private val entry: KLDNSManager.KLDNSUpstreamOptions
) : () -> String {
    override fun invoke(): String =
        "ECH DNS query for $canon: the route of ${KLLogManager.redactedString(entry.entry, 96)} refuses it"
}
