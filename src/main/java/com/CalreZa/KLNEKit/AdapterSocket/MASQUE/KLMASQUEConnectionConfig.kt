/*
 * Holds the settings for one connection: host and port, peer name, verification toggle, ALPN list,
 * optional certificate fingerprint and optional underlying proxy factory.
 */
package com.CalreZa.KLNEKit.AdapterSocket.MASQUE

import com.CalreZa.KLNEKit.AdapterSocket.Factory.KLAdapterFactory

data class KLMASQUEConnectionConfig(
    val host: String,
    val port: Int,
    val peerName: String,
    val skipVerify: Boolean,
    val alpn: List<String>,
    val certificateFingerprint: String?,
    val underlyingProxyFactory: KLAdapterFactory? = null,
)
