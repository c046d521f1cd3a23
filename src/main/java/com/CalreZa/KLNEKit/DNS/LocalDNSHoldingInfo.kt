/*
 * Lazily builds an info line counting the undialable answers held for a local DNS request while
 * the other address family is awaited.
 */
package com.CalreZa.KLNEKit.DNS

class LocalDNSHoldingInfo(
    private val candidates: List<*>,
    private val localDNSRequest: KLDNSManager.KLLocalDNSRequest
) : () -> String {
    override fun invoke(): String =
        "Local DNS holding ${candidates.size} undialable answer(s) for ${localDNSRequest.domain}, waiting for the other family"
}
