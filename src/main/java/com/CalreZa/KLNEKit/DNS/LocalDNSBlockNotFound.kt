/*
 * Lazily builds a notice that no local DNS block matched a request's domain.
 */
package com.CalreZa.KLNEKit.DNS

class LocalDNSBlockNotFound(private val localDNSRequest: KLDNSManager.KLLocalDNSRequest) : () -> String {
    override fun invoke(): String = "Local DNS block not found of ${localDNSRequest.domain}"
}
