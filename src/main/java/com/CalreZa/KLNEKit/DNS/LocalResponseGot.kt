/*
 * Builds the text announcing that a local DNS response arrived for the request's domain.
 */
package com.CalreZa.KLNEKit.DNS

import com.CalreZa.KLNEKit.DNS.KLDNSManager.KLLocalDNSRequest

private class LocalResponseGot(
    private val localDNSRequest: KLLocalDNSRequest
) : () -> String {
    override fun invoke(): String {
        return "Local DNS response got for: ${localDNSRequest.domain}"
    }
}
