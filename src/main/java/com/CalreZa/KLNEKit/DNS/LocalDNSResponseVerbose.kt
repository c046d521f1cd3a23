/*
 * Lazily builds a verbose line saying a response arrived for a local DNS request's domain.
 */
package com.CalreZa.KLNEKit.DNS

class LocalDNSResponseVerbose(private val localDNSRequest: KLDNSManager.KLLocalDNSRequest) : () -> String {
    override fun invoke(): String = "Local DNS response got for: ${localDNSRequest.domain}"
}
