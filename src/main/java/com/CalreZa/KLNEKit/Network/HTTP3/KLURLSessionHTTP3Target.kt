package com.CalreZa.KLNEKit.Network.HTTP3

import com.CalreZa.KLNEKit.AdapterSocket.Factory.KLAdapterFactory
import java.util.Locale

/**
 * HTTP/3 origin plus the connection-identity inputs.
 */
internal class KLURLSessionHTTP3Target(
    val host: String,
    val port: Int,
    val peerName: String,
    connectionSuffix: String?,
    trustManager: javax.net.ssl.X509TrustManager?,
    /** Proxy factory; null for a direct connection. */
    val policy: KLAdapterFactory?,
    /** Whether the peer name is checked. */
    val checksName: Boolean = true
) {
    /** Wraps the given trust manager to record certificate rejections. */
    val trustManager = trustManager?.let(::RecordingTrustManager)

    /**
     * Host, port and proxy identity of the endpoint.
     */
    val endpointKey: String = run {
        var proxyIdentity = "direct"
        if (policy != null) {
            // Follow the factory chain for at most 16 steps, stopping on a failure,
            // a null result or a factory that returns itself.
            var last: KLAdapterFactory = policy
            var steps = 0
            // The 16-step cap stops the walk even when the chain cycles through more than one
            // factory.
            while (steps < 16) {
                val next = runCatching { last.applyFactory() }.getOrNull() as KLAdapterFactory?
                if (next == null || next === last) {
                    break
                }
                steps++
                last = next
            }
            // The key uses the object identities of the first and last factory, not their
            // contents. Two equal but distinct factory chains therefore get different keys and
            // never share a connection.
            proxyIdentity = "${System.identityHashCode(policy)}/${System.identityHashCode(last)}"
        }
        "$host|$port|$proxyIdentity".lowercase(Locale.ROOT)
    }
    /**
     * A null suffix and an empty one give the same key. Example: host Example.com, port 443,
     * direct, peer A.test, no suffix gives "example.com|443|direct|a.test|".
     */
    val connectionKey: String = "$endpointKey|${peerName.lowercase(Locale.ROOT)}|${connectionSuffix.orEmpty()}"

    internal class RecordingTrustManager(
        private val manager: javax.net.ssl.X509TrustManager
    ) : javax.net.ssl.X509TrustManager {
        @Volatile
        var failure: java.security.cert.CertificateException? = null
            private set

        override fun checkClientTrusted(
            chain: Array<out java.security.cert.X509Certificate>,
            authType: String
        ) {
            manager.checkClientTrusted(chain, authType)
        }

        override fun checkServerTrusted(
            chain: Array<out java.security.cert.X509Certificate>,
            authType: String
        ) {
            try {
                manager.checkServerTrusted(chain, authType)
            } catch (rejection: java.security.cert.CertificateException) {
                // The rejection is stored before rethrowing so it can still be read after the
                // handshake fails. A later rejection overwrites it.
                failure = rejection
                throw rejection
            }
        }

        override fun getAcceptedIssuers(): Array<java.security.cert.X509Certificate> =
            manager.acceptedIssuers
    }
}
