/*
 * Lazily builds a DoH failure warning with the upstream entry and the error each summarized to 160
 * and the qname bounded to 253.
 */
package com.CalreZa.KLNEKit.DNS

import com.CalreZa.KLNEKit.Manager.KLLogManager

class DoHRequestFailedWarning(
    private val options: KLDNSManager.KLDNSUpstreamOptions,
    private val qname: String,
    private val qtype: Int,
    private val error: Error
) : () -> String {
    override fun invoke(): String =
        "[DoH] request failed upstream=${KLLogManager.urlSummary(options.entry, 160)} qname=${KLLogManager.boundedString(qname, 253)} qtype=$qtype error=${KLLogManager.errorSummary(error, 160)}"
}
