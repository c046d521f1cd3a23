/*
 * Lazily describes a DNS question whose pool failed and is being retried on the pool of nextRole.
 * The qname, qtype and failed role come from the redirect, and the next role comes from nextRole.
 */
package com.CalreZa.KLNEKit.DNS

import com.CalreZa.KLNEKit.Manager.KLLogManager
import java.util.Locale

internal class SettleFailoverLog(
    private val redirect: KLDNSManager.KLLocalRedirect,
    private val nextRole: KLDNSUpstreamRole
) : (() -> String) {
    override fun invoke(): String {
        // The bound of 253 matches the longest textual DNS name.
        val qname = KLLogManager.boundedString(redirect.question.qname, 253)
        val qtype = redirect.question.qtype
        // Role names are lowercased with Locale.ROOT, so the text does not change with the device
        // locale.
        return "DNS qname=$qname qtype=$qtype: " +
            "${redirect.role.name.lowercase(Locale.ROOT)} pool failed, retrying on the " +
            "${nextRole.name.lowercase(Locale.ROOT)} pool"
    }
}
