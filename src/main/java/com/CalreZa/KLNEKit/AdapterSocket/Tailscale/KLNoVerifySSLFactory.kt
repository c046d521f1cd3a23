/*
 * Hands out socket factories from one lazily built TLS context whose trust manager accepts every
 * client and server certificate chain without checks and reports no accepted issuers.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Tailscale

import java.security.SecureRandom
import java.security.cert.X509Certificate
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager

internal object KLNoVerifySSLFactory {
    /**
     * The context is built on the first create call and reused by every later call; Kotlin's
     * default lazy is synchronized, so concurrent first calls build it only once.
     */
    private val contextDelegate = lazy {
        SSLContext.getInstance("TLS").apply {
            init(null, arrayOf<TrustManager>(object : X509TrustManager {
                override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) {}
                override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {}
                override fun getAcceptedIssuers(): Array<X509Certificate> = arrayOf()
            }), SecureRandom())
        }
    }

    private val sharedContext: SSLContext
        get() = contextDelegate.value

    /**
     * Each call returns the socket factory of that shared context.
     */
    fun create(): SSLSocketFactory = sharedContext.socketFactory
}
