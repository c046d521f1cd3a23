/*
 * Describes a failed DoH request: the upstream entry via urlSummary at 160, the query name bounded
 * at 253, the longest textual DNS name, and an error summary.
 */
package com.CalreZa.KLNEKit.DNS

import com.CalreZa.KLNEKit.Manager.KLLogManager

internal class DoHRequestFailedLog(
    private val options: KLDNSManager.KLDNSUpstreamOptions,
    private val qname: String,
    private val qtype: Int,
    private val error: Error?,
) : () -> String {
    /**
     * qtype is printed as the raw integer, and a null error is handed to errorSummary as is.
     */
    override fun invoke(): String {
        return "[DoH] request failed upstream=${KLLogManager.urlSummary(options.entry, 160)} qname=${
            KLLogManager.boundedString(qname, 253)
        } qtype=$qtype error=${KLLogManager.errorSummary(error, 160)}"
    }
}
