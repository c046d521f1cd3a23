package com.CalreZa.KLNEKit.AdapterSocket.WireGuard.BoringTun.noise

/**
 * Parsed WireGuard packet types.
 */
sealed class WireGuardPacket {
    /** Handshake initiation: parsed sender index */
    class HandshakeInit(val senderIndex: UInt) : WireGuardPacket()

    /** Handshake response: sender index + receiver session index */
    class HandshakeResponse(val senderIndex: UInt, val receiverIndex: UInt) : WireGuardPacket()

    /** Cookie reply: receiver session index */
    class CookieReply(val receiverIndex: UInt) : WireGuardPacket()

    /** Transport data: receiver session index + counter */
    class TransportData(val receiverIndex: UInt, val counter: ULong) : WireGuardPacket()
}
