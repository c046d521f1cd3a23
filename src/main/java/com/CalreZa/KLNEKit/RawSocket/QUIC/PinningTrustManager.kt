/*
 * Accepts a QUIC server's certificate chain only if its first certificate matches a pin, after
 * optional platform validation. When a platform trust manager is given, its normal chain check
 * runs first and any exception it throws propagates; when it is null, only the pin decides. Client
 * certificates are rejected outright without a platform manager.
 */
package com.CalreZa.KLNEKit.RawSocket.QUIC

import java.security.cert.CertificateException
import java.security.cert.X509Certificate

import javax.net.ssl.X509TrustManager

internal class PinningTrustManager(
    private val platformTrustManager: X509TrustManager?,
    private val pin: String,
) : X509TrustManager {
    override fun checkClientTrusted(certificates: Array<out X509Certificate>?, s: String?) {
        val platformTm = platformTrustManager
            ?: throw CertificateException("Client certificates are not trusted")
        platformTm.checkClientTrusted(certificates, s)
    }

    override fun checkServerTrusted(certificates: Array<out X509Certificate>?, s: String?) {
        if (certificates.isNullOrEmpty()) {
            throw CertificateException("QUIC server certificate chain is empty")
        }
        platformTrustManager?.checkServerTrusted(certificates, s)
        // Only the first certificate's DER encoding is compared to the pin; the rest of the chain
        // is not pinned.
        val certificate = certificates.first().encoded
        if (!KLKwikQUICSocket.certificateMatchesPin(certificate, pin)) {
            throw CertificateException("QUIC server certificate pin mismatch")
        }
    }

    override fun getAcceptedIssuers(): Array<X509Certificate> {
        // With no platform trust manager, no issuers are advertised.
        return platformTrustManager?.acceptedIssuers ?: emptyArray()
    }
}
