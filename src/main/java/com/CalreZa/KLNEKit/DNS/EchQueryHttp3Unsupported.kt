/*
 * Lazily builds a message that the ECH lookup for a name cannot use an upstream whose entry,
 * redacted to 96, asks for HTTP/3.
 */
package com.CalreZa.KLNEKit.DNS

import com.CalreZa.KLNEKit.Manager.KLLogManager

class EchQueryHttp3Unsupported(
    private val canon: String,
    private val entry: KLDNSManager.KLDNSUpstreamOptions
) : () -> String {
    override fun invoke(): String =
        "ECH DNS query for $canon: ${KLLogManager.redactedString(entry.entry, 96)} asks for HTTP/3, which this lookup cannot carry"
}
