/*
 * Builds the text saying undialable answers are held for a domain while the other address family
 * is awaited.
 */
package com.CalreZa.KLNEKit.DNS

import com.CalreZa.KLNEKit.DNS.KLDNSManager.KLLocalDNSRequest

private class LocalHoldingAnswers(
    private val candidates: List<*>,
    private val localDNSRequest: KLLocalDNSRequest
) : () -> String {
    override fun invoke(): String {
        // Only candidates.size is read, so the element type does not matter; two held answers give
        // "holding 2 undialable answer(s)".
        return "Local DNS holding ${candidates.size} undialable answer(s) for " +
                "${localDNSRequest.domain}, waiting for the other family"
    }
}
