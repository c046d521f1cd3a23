/*
 * Validates a server's chain in layers: the task's requireHostToCheck runs first, then
 * checkSystemServerTrusted applies the system trust manager, then the task must find the chain
 * leading to one of the pinned certificates, and finally the leaf must cover the host. A failed
 * pin test throws CertificateException, which ends the handshake; client checks and accepted
 * issuers go straight to the system manager.
 */
package com.CalreZa.KLNEKit.Network

import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import javax.net.ssl.X509TrustManager

class SystemAndPinnedTrustManager(
    private val system: X509TrustManager,
    private val task: KLURLSessionDataTask,
    private val host: String,
    private val certificates: List<X509Certificate>
) : X509TrustManager {
    @Throws(CertificateException::class)
    override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) {
        system.checkClientTrusted(chain, authType)
    }

    @Throws(CertificateException::class)
    override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {
        task.requireHostToCheck(host)
        checkSystemServerTrusted(system, chain, authType, host)
        if (!task.leafChainsToPinnedCA(chain.asList(), certificates)) {
            throw CertificateException("peer chain does not lead to the pinned CA")
        }
        // chain[0] is the leaf, checked against the host only after both the system and pin tests
        // have passed.
        task.requireLeafCovers(chain[0], host)
    }

    override fun getAcceptedIssuers(): Array<X509Certificate> {
        return system.acceptedIssuers
    }
}
