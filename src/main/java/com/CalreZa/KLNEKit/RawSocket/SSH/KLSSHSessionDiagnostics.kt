/*
 * Holds one snapshot of SSH session settings, setting the configured algorithms beside the
 * negotiated ones, plus server identity and keepalive values.
 */
package com.CalreZa.KLNEKit.RawSocket.SSH

/**
 * Every field has a default, so an empty instance reads as nulls, false flags and zero keepalives.
 */
data class KLSSHSessionDiagnostics(
    val configuredCipher: String? = null,
    val configuredHMAC: String? = null,
    val configuredKexAlgorithm: String? = null,
    val negotiatedCipher: String? = null,
    val negotiatedHMAC: String? = null,
    val negotiatedKexAlgorithm: String? = null,
    val negotiatedCompression: String? = null,
    val serverBanner: String? = null,
    val hostKeyType: String? = null,
    val hostKeyFingerprint: String? = null,
    val compressionEnabled: Boolean = false,
    val keyboardInteractiveEnabled: Boolean = false,
    val blockingEnabled: Boolean = false,
    val keepaliveInterval: Int = 0,
    val keepaliveCount: Int = 0
)
