package com.CalreZa.KLNEKit.AdapterSocket.WireGuard.BoringTun.noise

import com.CalreZa.KLNEKit.AdapterSocket.WireGuard.BoringTun.crypto.CryptoHelpers

/**
 * All WireGuard protocol constants.
 *
 * Centralizes constants for Noise_IKpsk2, ChaCha20-Poly1305, BLAKE2s, and X25519.
 */

internal object WireGuardConstants {
    // MARK: - Protocol Identifiers

    /** WireGuard identifier string - hashed into initial handshake state */
    const val wireGuardIdentifier = "WireGuard v1 zx2c4 Jason@zx2c4.com"

    /** Noise construction string - hashed into initial chaining key */
    const val noiseConstruction = "Noise_IKpsk2_25519_ChaChaPoly_BLAKE2s"

    // MARK: - Message Types

    const val messageTypeHandshakeInitiation = 1
    const val messageTypeHandshakeResponse = 2
    const val messageTypeCookieReply = 3
    const val messageTypeTransportData = 4

    // MARK: - Key Sizes

    const val keySize = 32
    const val nonceSize = 12
    const val xNonceSize = 24      // For XChaCha (cookies)
    const val tai64nSize = 12
    const val macSize = 16
    const val cookieSize = 16

    // MARK: - Packet Sizes

    const val handshakeInitiationSize = 148

    /**
     * Fixed layouts: initiation 4+4+32+48+28+16+16 = 148; response 4+4+4+32+16+16+16 = 92; cookie
     * reply 4+4+24+32 = 64.
     */
    const val handshakeResponseSize = 92

    const val cookieReplySize = 64

    /** 16-byte AEAD tag */
    const val aeadTagSize = 16

    // MARK: - Transport Constants

    const val transportHeaderSize = 16  // 4 (type) + 4 (receiver) + 8 (counter)
    const val maxQueueDepth = 256
    const val nSessions = 8

    // MARK: - Index Constants

    /** Session index uses lower 8 bits, peer index uses bits 8-31 */
    const val peerIndexBits = 24
    const val sessionIndexBits = 8
    /**
     * For example, peer 5 with session 3 gives index 0x503; masking with 0xFF recovers 3.
     */
    val peerIndexMask: UInt = 0xFFFFFFu    // 24 bits
    const val sessionIndexMask = 0xFF      // 8 bits

    // MARK: - Timer Durations (in seconds)

    const val rekeyAttemptTime = 90.0
    const val rekeyTimeout = 5.0
    const val rekeyAfterTime = 120.0
    const val rejectAfterTime = 180.0
    const val cookieRefreshTime = 128.0
    const val keepaliveTimeout = 10.0
    const val cookieExpirationTime = 120.0

    // MARK: - Counter Limits

    val rekeyAfterMessages: ULong = 1uL shl 60  // 2^60
    val rejectAfterMessages: ULong = ULong.MAX_VALUE - (1uL shl 13)  // 2^64 - 2^13 - 1

    // MARK: - Labels (for key derivation)

    const val labelMac1 = "mac1----"       // 8 bytes
    const val labelCookie = "cookie--"     // 8 bytes

    // MARK: - Initial Chaining Key and Hash

    /** Initial chaining key: HASH(Noise_IKpsk2_25519_ChaChaPoly_BLAKE2s) */
    val initialChainingKey: ByteArray by lazy {
        // Kotlin's default lazy is synchronized, so the hash is computed once, on first access,
        // even when several threads reach it together.
        computeInitialChainingKey()
    }

    /** Initial hash: HASH(initial_chaining_key || WireGuard_identifier) */
    val initialHash: ByteArray by lazy {
        computeInitialHash()
    }

    private fun computeInitialChainingKey(): ByteArray {
        val noiseBytes = noiseConstruction.encodeToByteArray()
        return CryptoHelpers.hash(noiseBytes)
    }

    private fun computeInitialHash(): ByteArray {
        // Reading initialChainingKey here forces that lazy first, so the two values always resolve
        // in order.
        val ckBytes = initialChainingKey
        val idBytes = wireGuardIdentifier.encodeToByteArray()
        return CryptoHelpers.hash(ckBytes, idBytes)
    }
}
