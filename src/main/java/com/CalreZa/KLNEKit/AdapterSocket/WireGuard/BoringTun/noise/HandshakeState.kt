package com.CalreZa.KLNEKit.AdapterSocket.WireGuard.BoringTun.noise

import com.CalreZa.KLNEKit.AdapterSocket.WireGuard.BoringTun.crypto.SecureBuffer
import com.CalreZa.KLNEKit.AdapterSocket.WireGuard.BoringTun.crypto.TAI64N

/** Where [NoiseHandshake] stands between messages. */
sealed class HandshakeState {
    object None : HandshakeState()

    /** An initiation was received; its response is pending. */
    object InitReceived : HandshakeState()

    /** Our initiation is out; [previous] is the one a retry replaced, still answerable. */
    class InitSent(val current: InitSentState, val previous: InitSentState? = null) : HandshakeState()
}

/** Chain state kept after sending an initiation, to finish the handshake from its response. */
class InitSentState(
    val localIndex: UInt,
    val chainingKey: SecureBuffer,
    val hash: SecureBuffer,
    val ephemeralPrivate: SecureBuffer,
    val createdAt: TAI64N,
)

/** The sender index and decrypted static key of an initiation, read without finishing it. */
class HalfHandshake(val peerIndex: UInt, val peerPublicKey: ByteArray) {
    val peerStaticPublic: ByteArray get() = peerPublicKey
}
