/*
 * Builds the text saying no local DNS block was found for the request's domain.
 */
package com.CalreZa.KLNEKit.DNS

import com.CalreZa.KLNEKit.DNS.KLDNSManager.KLLocalDNSRequest

private class LocalBlockNotFound(
    private val localDNSRequest: KLLocalDNSRequest
) : () -> String {
    override fun invoke(): String {
        return "Local DNS block not found of ${localDNSRequest.domain}"
    }
}
