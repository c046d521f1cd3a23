/*
 * Defines a DERP relay connection: connect, send a packet to a destination key, and receive pairs
 * of byte arrays by polling or through optional handlers. Most members have no-op or zero
 * defaults, so an implementation overrides only what it supports.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Tailscale

import java.io.IOException

interface KLTailscaleDERPTransport {
    @Throws(IOException::class)
    fun connect()
    fun sendPacket(dstKey: ByteArray, packet: ByteArray)
    @Throws(InterruptedException::class)
    fun pollRecvPacket(timeoutMillis: Long): Pair<ByteArray, ByteArray>?
    fun close()
    val serverPublicKey: ByteArray?
    val receivedPacketFrameCount: Long get() = 0L

    fun setPacketHandler(handler: ((ByteArray, ByteArray) -> Unit)?) {}

    fun setPeerGoneHandler(handler: ((ByteArray, Int) -> Unit)?) {}

    fun setPongHandler(handler: ((ByteArray) -> Unit)?) {}

    fun setHealthHandler(handler: ((String) -> Unit)?) {}

    fun setDisconnectHandler(handler: (() -> Unit)?) {}

    /**
     * By default, a transport counts as usable once a server public key is known.
     */
    fun isUsable(): Boolean = serverPublicKey != null

    /** Sets the persistent keepalive interval. */
    fun setPersistentKeepAliveInterval(interval: Double) {}

    /** Last time any frame was received (nanos). */
    val lastFrameReceivedNanos: Long get() = 0L

    /**
     * The default sends nothing and returns false.
     */
    fun sendPing(payload: ByteArray): Boolean = false

    fun noteSendPathEvidence() {}

    /** If true, a disconnect counts as a failure for this transport. */
    val disconnectCountsAsFailure: Boolean get() = true

    fun notePreferred(): Boolean = false

    val sentPacketFrameCount: Long get() = 0L

    val receivedPingCount: Long get() = 0L

    val receivedPongCount: Long get() = 0L

    val reconnectSmearMillis: Long get() = 0L
}
