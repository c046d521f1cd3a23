package com.CalreZa.KLNEKit.AdapterSocket.Tailscale

import com.CalreZa.KLNEKit.AdapterSocket.WireGuard.BoringTun.crypto.SecureBuffer
import com.CalreZa.KLNEKit.AdapterSocket.WireGuard.BoringTun.crypto.X25519
import com.CalreZa.KLNEKit.AdapterSocket.WireGuard.BoringTun.noise.NoiseTunnel
import com.CalreZa.KLNEKit.AdapterSocket.WireGuard.BoringTun.noise.TunnelResult
import com.CalreZa.KLNEKit.AdapterSocket.WireGuard.KLBoringTunNative

import java.util.Base64
import java.util.concurrent.locks.ReentrantLock

/**
 * Per-peer state for one Tailscale peer.
 *
 * Each peer gets its own NoiseTunnel and its own lock.
 *
 * NoiseTunnel instances are created lazily on first send or first inbound packet.
 * Inactive peers are released after an idle window and recreated on the next
 * outbound write or inbound packet.
 *
 * All mutating paths go through BoringTun's NoiseTunnel JNI bridge via [NoiseTunnel].
 */
class KLTailscalePeer(
    private val ourNodePrivateKeyB64: String,
    private val peerNodePublicKeyB64: String,
    override val peerIndex: Int,
    private val keepalive: Int = KEEPALIVE_SECONDS,
) : KLTailscalePeerLike {
    companion object {
        // Idle time after which tick() releases the noise state.
        const val IDLE_RELEASE_SECONDS = 300

        const val KEEPALIVE_SECONDS = 25

        // Upper bound on polls in a single drain loop.
        private const val MAX_DRAIN_ITERATIONS = 10

        private val EMPTY_PACKET = ByteArray(0)
    }

    private val memoryLimits = KLTailscaleMemoryLimits.current
    // Queued before the handshake completes, then flushed. Capped by count and
    // bytes through KLTailscaleMemoryLimits.
    private val pendingPackets = ArrayDeque<PendingPacket>()
    private val lock = ReentrantLock()
    private var lastActivityNanos: Long = System.nanoTime()
    // Updated outside [lock] so reads don't block on it.
    @Volatile
    private var retransmitRoundsField: Long = 0L
    // Delivery hooks. Marked @Volatile so they can be set without the peer lock.
    @Volatile
    var cipherOutput: ((ByteArray) -> Unit)? = null
    @Volatile
    var ipPacketOutput: ((ByteArray) -> Unit)? = null
    private var tunnel: NoiseTunnel? = null
    @Volatile
    private var activeTunnel: Boolean = false
    private var handshakeReady: Boolean = false
    // Bytes currently counted against KLTailscaleMemoryLimits for pendingPackets.
    private var pendingPacketBytes: Long = 0

    // Sized from the current memory limits.
    private val writeBuffer = ByteArray(memoryLimits.peerPacketBufferBytes)
    private val readBuffer = ByteArray(memoryLimits.peerPacketBufferBytes)

    // Test-only hook invoked in tick() before the native timer update.
    internal var beforeNativeTickForTesting: (() -> Unit)? = null

    class PendingPacket(val packet: ByteArray, val cost: Long)

    // Force a Noise handshake, send any resulting output, then drain pending reads.
    override fun forceHandshake() {
        lock.withLock {
            val t = tunnel ?: return
            handleResult(t.forceHandshake(writeBuffer), t)
            drainReads(t)
        }
    }

    override val retransmitRounds: Long
        get() = retransmitRoundsField

    fun noteRetransmitRounds(count: Long) {
        // Counts of zero or less are ignored.
        if (count > 0) retransmitRoundsField += count
    }

    internal val pendingPacketCountForTesting: Int
        get() = lock.withLock { pendingPackets.size }

    // Eagerly bring up the WireGuard tunnel for this peer before any data
    // is sent. After this returns the tunnel has done its forceHandshake and
    // pending reads have been drained.
    override fun prewarmTunnel() {
        val t = ensureTunnelAndLock() ?: return
        try {
            drainReads(t)
        } finally {
            lock.unlock()
        }
    }

    // Polls the tunnel with an empty datagram until it reports Done, at most
    // MAX_DRAIN_ITERATIONS times, and handles each result.
    private fun drainReads(tunnel: NoiseTunnel) {
        var i = 0
        while (i < MAX_DRAIN_ITERATIONS) {
            // An empty datagram makes the tunnel emit any output it has queued. The loop is capped
            // so a tunnel that keeps producing output cannot hold the lock forever.
            val result = tunnel.decapsulate(null, EMPTY_PACKET, readBuffer)
            if (result is TunnelResult.Done) return
            handleResult(result, tunnel)
            i += 1
        }
    }

    // Takes [lock] and returns the tunnel with the lock still held. On failure
    // the lock is released and null is returned.
    private fun ensureTunnelAndLock(forceHandshake: Boolean = true): NoiseTunnel? {
        // The lock is taken before the null check so only one caller can create the tunnel. Every
        // successful return, including the early return just below, leaves the lock held, and the
        // caller must unlock it.
        lock.lock()
        tunnel?.let {
            lastActivityNanos = System.nanoTime()
            return it
        }

        val nativeKrypto = KLBoringTunNative
        if (!nativeKrypto.validateBase64Key(ourNodePrivateKeyB64) ||
            !nativeKrypto.validateBase64Key(peerNodePublicKeyB64)
        ) {
            lock.unlock()
            return null
        }
        // Wireguard keys are exactly 32 raw bytes; the caller hands
        // them off as base64.
        val ourPrivate = runCatching {
            Base64.getDecoder().decode(ourNodePrivateKeyB64.trim())
        }.getOrNull()
        val peerPublic = runCatching {
            Base64.getDecoder().decode(peerNodePublicKeyB64.trim())
        }.getOrNull()
        if (ourPrivate == null || ourPrivate.size != 32 || peerPublic == null || peerPublic.size != 32) {
            lock.unlock()
            return null
        }
        // The public key is derived from our private key, so only the private key is needed as
        // input. The receiver index is masked to its low 24 bits, so 0x12345678 becomes 0x345678.
        // Keepalive is clamped to 0..65535.
        val newTunnel = try { NoiseTunnel(
            SecureBuffer.copy(ourPrivate),
            X25519.publicKey(ourPrivate),
            peerPublic,
            null,
            keepalive.coerceIn(0, 0xFFFF),
            // boringtun takes a 24-bit receiver index.
            (peerIndex and 0x00FFFFFF).toUInt(),
            null,
            null,
        ) } catch (e: Throwable) { lock.unlock(); throw e }
        tunnel = newTunnel
        activeTunnel = true
        handshakeReady = false
        lastActivityNanos = System.nanoTime()
        if (forceHandshake) {
            try {
                handleResult(newTunnel.forceHandshake(writeBuffer), newTunnel)
            } catch (e: Throwable) {
                lock.unlock()
                throw e
            }
        }
        return newTunnel
    }

    private fun flushPendingPackets(tunnel: NoiseTunnel) {
        if (!handshakeReady) return
        while (pendingPackets.isNotEmpty()) {
            val pending = pendingPackets.removeFirst()
            // The byte count is reduced before the write, and the reservation is released in
            // finally, so a throwing encapsulate still returns its bytes. Packets still in the
            // queue stay reserved.
            pendingPacketBytes -= pending.cost
            try {
                writeOne(tunnel, pending.packet)
            } finally {
                memoryLimits.releasePeerQueuedPacketBytes(pending.cost)
            }
        }
    }

    override fun receiveCipher(cipher: ByteArray) {
        val t = ensureTunnelAndLock(forceHandshake = false) ?: return
        try {
            val result = t.decapsulate(null, cipher, readBuffer)
            // Every result other than Err counts, including Done.
            if (result !is TunnelResult.Err && !handshakeReady) {
                // Any non-error result marks the session usable; flush the
                // packets queued while waiting for the handshake.
                handshakeReady = true
                // Queued packets are flushed before this inbound result is handled, so they go out
                // first.
                flushPendingPackets(t)
            }
            handleResult(result, t)
            drainReads(t)
        } finally {
            lock.unlock()
        }
    }

    override fun release() {
        lock.withLock {
            tunnel = null
            activeTunnel = false
            handshakeReady = false
            // Queued packets are dropped and their reserved bytes are returned to the shared
            // limits.
            releasePendingPackets()
        }
    }

    override val hasActiveTunnel: Boolean
        get() = activeTunnel

    override val sessionEstablished: Boolean
        get() = lock.withLock { handshakeReady }

    internal val handshakeReadyForTesting: Boolean
        get() = lock.withLock { handshakeReady }

    fun isTunnelCreated(): Boolean = lock.withLock { tunnel != null }

    // Called from the tick loop under [lock]. Drop the heavy noise
    // state if the peer has been idle for at least [KLTailscalePeer.IDLE_RELEASE_SECONDS]. The next
    // outbound write (or inbound packet) recreates it lazily.
    private fun maybeReleaseIfIdle(): Boolean {
        // 300 s is 3e11 ns; the L suffix keeps the product a Long. Subtracting the nanoTime values
        // stays correct if the counter wraps.
        if (System.nanoTime() - lastActivityNanos < IDLE_RELEASE_SECONDS * 1_000_000_000L) return false
        tunnel = null
        activeTunnel = false
        handshakeReady = false
        releasePendingPackets()
        return true
    }

    // Advances the BoringTun timers for this peer.
    override fun tick() {
        // Fast pre-empt: no tunnel means there is nothing to advance. Avoids
        // taking the lock just to discover the peer is dormant.
        if (!activeTunnel) return
        lock.withLock {
            // activeTunnel was read without the lock, so the tunnel is checked again here.
            val t = tunnel ?: return
            // The idle check runs before the timers are advanced, so a dormant peer does not send
            // keepalives or handshakes.
            if (maybeReleaseIfIdle()) return
            beforeNativeTickForTesting?.invoke()
            // Output produced by the timers themselves does not count as activity.
            val idleSince = lastActivityNanos
            handleResult(t.updateTimers(writeBuffer), t)
            drainReads(t)
            lastActivityNanos = idleSince
        }
    }

    private fun handleResult(result: TunnelResult, tunnel: NoiseTunnel) {
        when (result) {
            is TunnelResult.WriteToNetwork -> {
                // Only a result that produces output counts as activity. Done and Err leave the
                // idle clock unchanged.
                lastActivityNanos = System.nanoTime()
                // Empty output is never passed to the hooks.
                if (result.data.isNotEmpty()) cipherOutput?.invoke(result.data)
            }

            is TunnelResult.WriteToTunnelV4 -> {
                lastActivityNanos = System.nanoTime()
                if (result.data.isNotEmpty()) ipPacketOutput?.invoke(result.data)
            }

            is TunnelResult.WriteToTunnelV6 -> {
                lastActivityNanos = System.nanoTime()
                if (result.data.isNotEmpty()) ipPacketOutput?.invoke(result.data)
            }

            is TunnelResult.Done -> {
                Unit
            }

            is TunnelResult.Err -> {
                Unit
            }
        }
    }

    override fun writeIPPacket(packet: ByteArray): Boolean {
        // Packets that would not fit in writeBuffer are refused before any bytes are reserved.
        if (packet.size > memoryLimits.peerPacketBufferBytes) return false
        val queuedBytes = memoryLimits.accountedQueuedBytesForLength(packet.size)
        // Bytes are reserved before the lock is taken. Every failure path below has to give them
        // back.
        if (!memoryLimits.reservePeerQueuedPacketBytes(queuedBytes)) return false

        val t = try {
            ensureTunnelAndLock()
        } catch (e: Throwable) {
            memoryLimits.releasePeerQueuedPacketBytes(queuedBytes)
            throw e
        }
        if (t == null) {
            memoryLimits.releasePeerQueuedPacketBytes(queuedBytes)
            return false
        }
        var reservationTransferredToTunnel = false
        try {
            if (handshakeReady) {
                writeOne(t, packet)
                memoryLimits.releasePeerQueuedPacketBytes(queuedBytes)
            } else {
                queuePending(packet, queuedBytes)
            }
            // From here the reservation no longer belongs to this method. It was either released
            // after a direct write, or handed to queuePending, which keeps it or releases it
            // itself when it drops the packet. The finally block must not release it a second
            // time.
            reservationTransferredToTunnel = true
            drainReads(t)
        } finally {
            // This is only reached when writeOne or queuePending threw before the handoff.
            if (!reservationTransferredToTunnel) {
                memoryLimits.releasePeerQueuedPacketBytes(queuedBytes)
            }
            lock.unlock()
        }
        return true
    }

    private fun writeOne(tunnel: NoiseTunnel, packet: ByteArray) {
        val result = tunnel.encapsulate(packet, writeBuffer)
        handleResult(result, tunnel)
    }

    private fun queuePending(packet: ByteArray, cost: Long) {
        val limits = memoryLimits

        // A packet larger than the entire pending budget must not evict useful
        // small packets and then be refused anyway; it is dropped right away.
        if (cost > limits.peerPendingPacketBytes) {
            limits.releasePeerQueuedPacketBytes(cost)
            return
        }

        while (
            pendingPackets.size >= limits.peerPendingPacketCount ||
            pendingPacketBytes > limits.peerPendingPacketBytes - cost
        ) {
            val oldest = pendingPackets.removeFirstOrNull() ?: break
            pendingPacketBytes -= oldest.cost
            limits.releasePeerQueuedPacketBytes(oldest.cost)
        }

        // The loop stops early once the queue is empty. If the count limit is still reached, which
        // only happens when it is zero or less, the new packet is dropped.
        if (pendingPackets.size >= limits.peerPendingPacketCount) {
            limits.releasePeerQueuedPacketBytes(cost)
            return
        }

        // The packet is copied so the caller can reuse its array while the packet waits here.
        pendingPackets.addLast(PendingPacket(packet.copyOf(), cost))
        pendingPacketBytes += cost
    }

    private fun releasePendingPackets() {
        if (pendingPackets.isEmpty()) return
        for (pending in pendingPackets) {
            memoryLimits.releasePeerQueuedPacketBytes(pending.cost)
        }
        pendingPackets.clear()
        pendingPacketBytes = 0
    }

    /**
     * This is a local helper, so every withLock call in this class uses this peer's ReentrantLock
     * directly.
     */
    private inline fun <T> ReentrantLock.withLock(action: () -> T): T {
        lock()
        try {
            return action()
        } finally {
            unlock()
        }
    }
}
