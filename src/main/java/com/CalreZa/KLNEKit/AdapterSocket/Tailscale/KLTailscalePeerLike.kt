/*
 * Contract for a tunnel peer that handshakes, accepts outgoing IP packets and incoming cipher
 * bytes, ticks, and is released.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Tailscale

interface KLTailscalePeerLike {
    fun forceHandshake()
    val hasActiveTunnel: Boolean
    val peerIndex: Int
    val retransmitRounds: Long get() = 0L
    val sessionEstablished: Boolean get() = false
    /**
     * By default prewarming only forces a handshake.
     */
    fun prewarmTunnel() {
        forceHandshake()
    }
    fun receiveCipher(cipher: ByteArray)
    fun release()
    fun tick()
    fun writeIPPacket(packet: ByteArray): Boolean
}
