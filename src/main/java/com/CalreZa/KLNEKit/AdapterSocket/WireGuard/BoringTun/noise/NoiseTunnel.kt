package com.CalreZa.KLNEKit.AdapterSocket.WireGuard.BoringTun.noise

import com.CalreZa.KLNEKit.AdapterSocket.WireGuard.BoringTun.amnezia.AmneziaConfig
import com.CalreZa.KLNEKit.AdapterSocket.WireGuard.BoringTun.crypto.SecureBuffer
import com.CalreZa.KLNEKit.AdapterSocket.WireGuard.BoringTun.crypto.X25519
import java.security.SecureRandom

/**
 * Top-level noise protocol coordinator for a WireGuard peer.
 *
 * Wires together handshake, session management, timers, packet queuing,
 * and decapsulation.
 */
public class NoiseTunnel(
    staticPrivate: SecureBuffer,
    private var staticPublic: ByteArray,
    private val peerStaticPublic: ByteArray,
    psk: SecureBuffer?,
    rateLimit: Int = 0,
    private val peerIndex: UInt = 0u,
    rateLimiter: RateLimiter? = null,
    amnezia: AmneziaConfig? = null
) {
    /** AmneziaWG obfuscation config, or null when obfuscation is disabled. */
    private var amnezia: AmneziaConfig? = amnezia?.takeIf { it.enabled }
    private val pendingObfuscationDatagrams: ArrayDeque<ByteArray>? =
        this.amnezia?.let { ArrayDeque<ByteArray>() }

    // --- Source Address ---

    public class SourceAddressResult(
        public val isIPv4: Boolean,
        /** IPv4 (4 bytes) or IPv6 (16 bytes) address data */
        public val address: ByteArray
    )

    // --- State ---

    private var handshake: NoiseHandshake = NoiseHandshake(
        staticPrivate,
        staticPublic,
        peerStaticPublic,
        psk ?: SecureBuffer.allocate(32),
        this.amnezia
    )
    /**
     * Fixed ring of eight session slots. currentSessionIndex points at the one used for sending.
     */
    private val sessions: Array<NoiseSession?> = arrayOfNulls<NoiseSession>(8)
    private var currentSessionIndex: Int = 0
    private val timers: NoiseTimers = NoiseTimers(rateLimit)
    private val packetQueue: PacketQueue = PacketQueue()
    private var rateLimiter: RateLimiter = rateLimiter ?: RateLimiter(staticPublic)

    // Session counter - wraps per peer
    private var sessionCounter: UByte = 0u

    // MAC tracking
    private var lastSentMac1: ByteArray = ByteArray(0)
    private var lastSentIndex: UInt = 0u

    // --- Stats ---

    /** Total bytes received */
    var rxBytes: ULong = 0u
        private set

    /** Total bytes sent */
    var txBytes: ULong = 0u
        private set

    /** Total handshake attempts */
    var handshakeAttempts: ULong = 0u
        private set

    /** Round-trip time of last handshake, in seconds */
    var lastHandshakeRTT: Double? = null
        private set

    // --- Public Accessors ---

    /** Time since last handshake in seconds */
    val timeSinceLastHandshake: Double?
        get() = timers.elapsed(TimerName.timeSessionEstablished)

    /** Estimated packet loss ratio across sessions */
    fun estimateLoss(): Float {
        var total = 0f
        var loss = 0f
        // Newest session weighs 9, then 3, 1, 1/3 and so on. For example, current 10% loss and
        // previous 50% loss give (0.1*9 + 0.5*3) / (9+3) = 0.2. A session with no expected packets
        // adds 0 loss but still adds its weight.
        var weight = 9f
        for (i in 0..7) {
            // Walks backwards from the current slot around the eight-slot ring. The +8 keeps the
            // remainder non-negative, so with current 1 and i 3 the slot is (1-3+8)%8 = 6.
            val idx = (currentSessionIndex - i + 8) % 8
            val session = sessions[idx] ?: continue
            val (expected, recv) = session.packetCounts
            total += if (expected == 0uL) 0f else (1f - recv.toFloat() / expected.toFloat()) * weight
            loss += weight
            weight /= 3f
        }
        if (loss == 0f) return 0f
        return total / loss
    }

    // --- Current Session ---

    private val currentSession: NoiseSession?
        get() = sessions[currentSessionIndex]

    // --- Packet Encapsulation ---

    /**
     * Encrypt an outgoing IP packet into a WireGuard transport data packet.
     *
     * If no session exists, queues the packet and initiates a handshake.
     *
     * @param src The IP packet to encrypt
     * @param dst Destination buffer for the encrypted WireGuard packet
     * @return TunnelResult indicating what was written to dst
     */
    fun encapsulate(src: ByteArray, dst: ByteArray): TunnelResult {
        val session = currentSession
        if (session == null) {
            // No session - queue the packet and start a handshake
            if (src.isNotEmpty()) {
                // Copied because the caller may reuse src after this returns.
                packetQueue.push(src.copyOf())
            }
            // A handshake already running is not restarted. The packet waits in the queue until a
            // session is installed.
            if (handshake.isInProgress) return TunnelResult.Done
            return startHandshake(dst)
        }

        // Try to encrypt with current session
        val packetLen = session.formatPacketData(src, dst)
        if (packetLen != null) {
            timers.set(TimerName.timeLastPacketSent)
            if (src.isNotEmpty()) {
                timers.set(TimerName.timeLastDataPacketSent)
            }
            txBytes += src.size.toULong()

            // This copy must happen before startHandshake, because startHandshake writes its
            // initiation into the same dst buffer and would overwrite the encrypted packet.
            val resultData = dst.copyOfRange(0, packetLen)

            // If rekey needed, initiate handshake but still return the packet
            if (session.shouldRekey && !handshake.isInProgress) {
                startHandshake(dst)
            }

            // Transport data always gets type-4 padding.
            return writeToNetwork(resultData, 4)
        }

        // Session expired or rekey needed - queue and try handshake
        if (src.isNotEmpty()) {
            packetQueue.push(src.copyOf())
        }
        if (handshake.isInProgress) return TunnelResult.Done
        return startHandshake(dst)
    }

    // --- Packet Decapsulation ---

    /**
     * Parse an incoming WireGuard datagram and decrypt data packets.
     *
     * Handles all packet types: handshake init/response,
     * cookie reply, and transport data.
     *
     * @param endpoint Source endpoint identifier (for rate limiting)
     * @param src The raw WireGuard datagram
     * @param dst Destination buffer for decrypted output
     * @return TunnelResult indicating what was written to dst
     */
    fun decapsulate(endpoint: String?, src: ByteArray, dst: ByteArray): TunnelResult {
        // Empty datagram = queue flush trigger
        if (src.isEmpty()) {
            // An empty datagram sends at most one queued packet through the current session.
            return sendQueuedPacket(dst)
        }

        if (src.size < 4) {
            return TunnelResult.Err(WireGuardError.invalidPacket)
        }

        // Determine packet type and any AmneziaWG length padding
        var packetType: Int
        var workingDatagram = src
        val amnezia = this.amnezia
        if (amnezia != null) {
            val (type, paddingLength) = amnezia.classifyPacket(workingDatagram, workingDatagram.size)
                ?: return TunnelResult.Err(WireGuardError.wrongPacketType)
            packetType = type
            if (paddingLength > 0) {
                // Strip length padding, send the unpadded portion through normal pipeline
                workingDatagram = workingDatagram.copyOfRange(paddingLength, workingDatagram.size)
            }
        } else {
            packetType = DataExtensions.readUInt32LE(workingDatagram, 0).toInt()
        }

        when (packetType) {
            1, 2 -> {
                // Handshake init (1) or response (2) - pass through rate limiter
                val verifyResult = rateLimiter.verifyPacket(endpoint, workingDatagram, peerStaticPublic)
                when (verifyResult) {
                    is RateLimiter.VerifyResult.Ok -> {
                        // Proceed with the datagram
                    }
                    is RateLimiter.VerifyResult.InvalidMac -> {
                        return TunnelResult.Err(WireGuardError.invalidMac)
                    }
                    is RateLimiter.VerifyResult.RateLimited -> {
                        return TunnelResult.Err(WireGuardError.underLoad)
                    }
                    is RateLimiter.VerifyResult.SendCookieReply -> {
                        // The rate limiter asks for a cookie instead of processing the handshake,
                        // and the reply gets type-3 padding.
                        return writeToNetwork(verifyResult.data, 3)
                    }
                }

                if (packetType == 1) {
                    return handleHandshakeInit(workingDatagram, dst)
                } else {
                    return handleHandshakeResponse(workingDatagram, dst)
                }
            }
            3 -> {
                // Cookie reply - skip rate limiter
                return handleCookieReply(workingDatagram)
            }
            4 -> {
                // Transport data
                return handleTransportData(workingDatagram, dst)
            }
            else -> {
                return TunnelResult.Err(WireGuardError.wrongPacketType)
            }
        }
    }

    /**
     * Flush queued packets through the current session, up to 256 at a time.
     * Stops at the first result that is not a network write.
     */
    fun drainQueuedPackets(dst: ByteArray): List<ByteArray> {
        val packets = ArrayList<ByteArray>()
        // The 256 cap bounds the work done per call.
        for (i in 0 until 256) {
            val result = sendQueuedPacket(dst)
            if (result !is TunnelResult.WriteToNetwork) break
            packets.add(result.data)
        }
        return packets
    }

    // --- IP Addresses ---

    /** Destination address of an IPv4/IPv6 packet, or null if it cannot be read. */
    fun dstAddress(packet: ByteArray): SourceAddressResult? {
        if (packet.isEmpty()) return null
        // The high nibble of the first byte is the IP version.
        return when ((packet[0].toInt() ushr 4) and 0x0F) {
            4 -> {
                if (packet.size < 20) return null
                // IPv4 destination is bytes 16..19 of the minimum 20-byte header.
                SourceAddressResult(true, packet.copyOfRange(16, 20))
            }
            6 -> {
                if (packet.size < 40) return null
                // IPv6 destination is bytes 24..39 of the 40-byte header.
                SourceAddressResult(false, packet.copyOfRange(24, 40))
            }
            else -> null
        }
    }

    /** Source address of an IPv4/IPv6 packet, or null if it cannot be read. */
    fun srcAddress(packet: ByteArray): SourceAddressResult? {
        if (packet.isEmpty()) return null
        return when ((packet[0].toInt() ushr 4) and 0x0F) {
            4 -> {
                if (packet.size < 20) return null
                // IPv4 source is bytes 12..15.
                SourceAddressResult(true, packet.copyOfRange(12, 16))
            }
            6 -> {
                if (packet.size < 40) return null
                // IPv6 source is bytes 8..23.
                SourceAddressResult(false, packet.copyOfRange(8, 24))
            }
            else -> null
        }
    }

    // --- AmneziaWG Junk ---

    /**
     * Prepare obfuscation datagrams when starting a new handshake:
     * IPackets first, then optional junk.
     */
    private fun enqueueObfuscationDatagramsForHandshake() {
        val pending = pendingObfuscationDatagrams ?: return
        // Leftovers from an earlier attempt are dropped so each initiation gets a fresh prelude of
        // IPackets, then junk.
        pending.clear()
        // pending is created only when amnezia is non-null, and amnezia is assigned only at
        // construction, so the !! holds here.
        for (spec in amnezia!!.ipackets) {
            pending.addLast(spec.generatePacket())
        }
        for (pkt in amnezia!!.generateJunkPackets()) {
            pending.addLast(pkt)
        }
    }

    /** Removes and returns the first queued obfuscation datagram, or null when none. */
    public fun takePendingObfuscationDatagram(): ByteArray? {
        val pending = pendingObfuscationDatagrams ?: return null
        if (pending.isEmpty()) return null
        return pending.removeFirst()
    }

    // --- Update Timers ---

    /**
     * Checks timers and takes scheduled actions.
     *
     * @param dst Destination buffer for any timer-triggered packets
     * @return TunnelResult with any timer-triggered output
     */
    fun updateTimers(dst: ByteArray): TunnelResult {
        // Rate limiter counters restart on every timer tick.
        rateLimiter.resetCounts()

        // Expire old sessions (180s)
        for (i in sessions.indices) {
            val session = sessions[i] ?: continue
            // Any slot older than 180 seconds is emptied, including the current one.
            if (session.age >= 180.0) {
                sessions[i] = null
            }
        }

        val hasSession = currentSession != null
        // With no session, the timers treat this side as the initiator.
        val isInitiator = currentSession?.isInitiator ?: true

        val handshakeInProgress = handshake.isInProgress
        val cookieAvailable = handshake.getHasCookie()

        val actions = timers.evaluateTimers(hasSession, isInitiator, handshakeInProgress, cookieAvailable)

        for (action in actions) {
            when (action) {
                TimerAction.sendHandshakeInitiation -> {
                    // Only the first action that produces a network write is carried out per call.
                    // Actions after it in the list wait for a later tick.
                    val result = startHandshake(dst)
                    // If we got a WriteToNetwork result, return it immediately
                    when (result) {
                        is TunnelResult.WriteToNetwork -> return result
                        else -> { /* Queued or error, continue */ }
                    }
                }
                TimerAction.sendKeepalive, TimerAction.sendPersistentKeepalive -> {
                    val session = currentSession
                    if (session != null) {
                        // An empty payload makes a keepalive.
                        val packetLen = session.formatPacketData(byteArrayOf(), dst)
                        if (packetLen != null) {
                            timers.set(TimerName.timeLastPacketSent)
                            return writeToNetwork(dst.copyOfRange(0, packetLen), 4)
                        }
                    }
                }
                TimerAction.clearCookie -> {
                    handshake.clearCookie()
                }
                TimerAction.clearPackets -> {
                    packetQueue.clear()
                }
                // Drops every session, queued packet and handshake state, and reports the error to
                // the caller.
                TimerAction.connectionExpired -> {
                    // Clear all state
                    for (i in sessions.indices) {
                        sessions[i] = null
                    }
                    currentSessionIndex = 0
                    packetQueue.clear()
                    handshake.reset()
                    timers.clearAll()
                    WGLog.log(WGLogLevel.INFO) { "peer $peerIndex: connection expired" }
                    return TunnelResult.Err(WireGuardError.connectionExpired)
                }
            }
        }

        return TunnelResult.Done
    }

    /**
     * Build the next plain WireGuard handshake initiation and start the normal
     * handshake timers/state.
     */
    fun forceHandshake(dst: ByteArray): TunnelResult = startHandshake(dst)

    /** Extract the initiator's static public key from a handshake initiation packet. */
    @Throws(
        WireGuardError.decryptionFailed::class,
        WireGuardError.invalidPacket::class,
        WireGuardError.wrongPacketType::class
    )
    fun parseHandshakeInitiationPeer(
        staticPrivate: SecureBuffer,
        staticPublic: ByteArray,
        packet: ByteArray
    ): ByteArray =
        NoiseHandshake.parseHandshakeAnon(staticPrivate, staticPublic, packet, amnezia).peerStaticPublic

    /** Parse an incoming WireGuard datagram to determine its type */
    fun parseIncomingPacket(src: ByteArray): WireGuardPacket? {
        if (src.size < 4) return null
        val packetType = DataExtensions.readUInt32LE(src, 0)
        return when (packetType) {
            1u -> {
                if (src.size < 8) return null
                WireGuardPacket.HandshakeInit(DataExtensions.readUInt32LE(src, 4))
            }
            2u -> {
                if (src.size < 12) return null
                WireGuardPacket.HandshakeResponse(
                    DataExtensions.readUInt32LE(src, 4),
                    DataExtensions.readUInt32LE(src, 8)
                )
            }
            3u -> {
                if (src.size < 8) return null
                WireGuardPacket.CookieReply(DataExtensions.readUInt32LE(src, 4))
            }
            4u -> {
                // Transport header is type, receiver index at 4 and 64-bit counter at 8..15.
                if (src.size < 16) return null
                WireGuardPacket.TransportData(
                    DataExtensions.readUInt32LE(src, 4),
                    DataExtensions.readUInt64LE(src, 8)
                )
            }
            else -> null
        }
    }

    // --- Static Key Management ---

    /**
     * Replace the static key material and recreate the handshake.
     *
     * @param newPrivate New static private key
     * @param newPsk New pre-shared key
     * @param newRateLimiter Optional new rate limiter
     */
    fun setStaticPrivate(
        newPrivate: SecureBuffer,
        newPsk: SecureBuffer?,
        newRateLimiter: RateLimiter? = null
    ) {
        // The private key is copied only to derive the public key, and the copy is zeroed straight
        // after.
        val copy = newPrivate.copyBytes()
        val newPublic = X25519.publicKey(copy)
        java.util.Arrays.fill(copy, 0)

        staticPublic = newPublic

        // Recreate handshake with new keys
        handshake = NoiseHandshake(
            newPrivate,
            newPublic,
            peerStaticPublic,
            newPsk ?: SecureBuffer.allocate(32),
            amnezia
        )
        // Without a supplied limiter, a new one is keyed to the new public key.
        rateLimiter = newRateLimiter ?: RateLimiter(newPublic)

        // Clear all sessions
        for (i in sessions.indices) {
            sessions[i] = null
        }
        currentSessionIndex = 0
        packetQueue.clear()
    }

    // --- Configuration ---

    /** Set persistent keepalive interval */
    fun setPersistentKeepalive(interval: Int) {
        timers.setPersistentKeepalive(interval)
    }

    /** Whether the current session is expired */
    val isExpired: Boolean
        get() = currentSession?.isExpired ?: false

    // --- Internal: Start Handshake ---

    /**
     * Produce a handshake initiation packet and start the handshake timers.
     */
    private fun startHandshake(dst: ByteArray): TunnelResult {
        val idx = nextSessionIndex()

        // Stage obfuscation prelude before producing the initiation.
        enqueueObfuscationDatagramsForHandshake()

        val packetLen = handshake.formatHandshakeInitiation(dst, idx)

        // Track MAC for cookie reply validation
        if (packetLen >= 132) {
            lastSentMac1 = dst.copyOfRange(116, 132)
            lastSentIndex = idx
        }

        // Handshake timers and attempt count advance even when a handshake is already counted.
        timers.set(TimerName.timeLastHandshakeStarted)
        timers.incrementHandshakeAttempts()
        handshakeAttempts += 1u

        WGLog.log(WGLogLevel.DEBUG) {
            "peer $peerIndex: handshake initiation sent (attempt $handshakeAttempts)"
        }

        return writeToNetwork(dst.copyOfRange(0, packetLen), 1)
    }

    // --- Internal: Handle Handshake Init ---

    private fun handleHandshakeInit(datagram: ByteArray, dst: ByteArray): TunnelResult {
        try {
            handshake.receiveHandshakeInitiation(datagram)

            val idx = nextSessionIndex()
            val session = handshake.formatHandshakeResponse(dst, idx)

            // Install new session as current
            installSession(session)

            timers.set(TimerName.timeSessionEstablished)
            timers.set(TimerName.timeLastPacketReceived)
            timers.resetHandshakeAttempts()

            // Track MAC
            if (dst.size >= 76) {
                lastSentMac1 = dst.copyOfRange(60, 76)
                lastSentIndex = idx
            }

            WGLog.log(WGLogLevel.INFO) {
                "peer $peerIndex: session established (responder, index $idx)"
            }
            // Only the first 92 bytes are sent, the fixed response size.
            return writeToNetwork(dst.copyOfRange(0, WireGuardConstants.handshakeResponseSize), 2)

        } catch (e: WireGuardError) {
            WGLog.log(WGLogLevel.DEBUG) { "peer $peerIndex: handshake initiation rejected: $e" }
            return TunnelResult.Err(e)
        }
    }

    // --- Internal: Handle Handshake Response ---

    private fun handleHandshakeResponse(datagram: ByteArray, dst: ByteArray): TunnelResult {
        try {
            val session = handshake.receiveHandshakeResponse(datagram)

            installSession(session)

            timers.set(TimerName.timeSessionEstablished)
            timers.set(TimerName.timeLastPacketReceived)
            timers.resetHandshakeAttempts()

            // Compute RTT from handshake start to confirmation
            timers.elapsed(TimerName.timeLastHandshakeStarted)?.let { lastHandshakeRTT = it }

            WGLog.log(WGLogLevel.INFO) {
                "peer $peerIndex: session established (initiator, rtt ${lastHandshakeRTT ?: -1}s)"
            }

            // Send any queued packets
            val queuedResult = sendQueuedPacket(dst)
            // With nothing queued, the initiator sends an empty transport packet so the responder
            // receives a data packet under the new session.
            if (queuedResult is TunnelResult.Done) {
                // No queued packets - send keepalive
                val session = currentSession
                if (session != null) {
                    val packetLen = session.formatPacketData(byteArrayOf(), dst)
                    if (packetLen != null) {
                        timers.set(TimerName.timeLastPacketSent)
                        return writeToNetwork(dst.copyOfRange(0, packetLen), 4)
                    }
                }
            }
            return queuedResult

        } catch (e: WireGuardError) {
            return TunnelResult.Err(e)
        }
    }

    // --- Internal: Handle Cookie Reply ---

    private fun handleCookieReply(datagram: ByteArray): TunnelResult {
        if (datagram.size < 8) {
            return TunnelResult.Err(WireGuardError.invalidPacket)
        }

        val receiverIndex = DataExtensions.readUInt32LE(datagram, 4)
        // A cookie reply is only accepted for the index of the last handshake message sent, since
        // the cookie is bound to that message's mac1.
        if (receiverIndex != lastSentIndex) {
            WGLog.log(WGLogLevel.DEBUG) {
                "peer $peerIndex: cookie reply for unknown index $receiverIndex"
            }
            return TunnelResult.Err(WireGuardError.wrongSessionIndex)
        }

        try {
            handshake.receiveCookieReply(datagram, lastSentMac1)
            timers.set(TimerName.timeCookieReceived)
            WGLog.log(WGLogLevel.DEBUG) { "peer $peerIndex: cookie received" }
            return TunnelResult.Done
        } catch (e: WireGuardError) {
            return TunnelResult.Err(e)
        }
    }

    // --- Internal: Handle Transport Data ---

    private fun handleTransportData(datagram: ByteArray, dst: ByteArray): TunnelResult {
        // 16-byte transport header plus 16-byte authentication tag, the size of a keepalive with
        // empty payload.
        if (datagram.size < 32) {
            return TunnelResult.Err(WireGuardError.invalidPacket)
        }

        val receiverIndex = DataExtensions.readUInt32LE(datagram, 4)

        // Find matching session by index
        val idx = sessionSlot(receiverIndex)
        if (idx == null) {
            return TunnelResult.Err(WireGuardError.wrongSessionIndex)
        }
        val session = sessions[idx] ?: return TunnelResult.Err(WireGuardError.wrongSessionIndex)

        try {
            val plainLen = session.receivePacketData(datagram, dst)

            timers.set(TimerName.timeLastPacketReceived)

            // Consider promoting this session to current
            setCurrentSession(idx)

            // Zero plaintext is a keepalive. Receive timers are updated but nothing goes to the
            // tunnel.
            if (plainLen == 0) {
                return TunnelResult.Done
            }

            timers.set(TimerName.timeLastDataPacketReceived)
            rxBytes += plainLen.toULong()

            // Detect IP version and extract exact packet length
            val ipVersion = (dst[0].toInt() ushr 4) and 0x0F
            val packetLen: Int
            when (ipVersion) {
                4 -> {
                    if (plainLen < 20) {
                        return TunnelResult.Err(WireGuardError.invalidPacket)
                    }
                    // The IPv4 total length (bytes 2-3, big-endian) trims any padding after the
                    // packet. For example, 1400 decrypted bytes with total length 1380 yield 1380
                    // bytes.
                    packetLen = ((dst[2].toInt() and 0xFF) shl 8) or
                                (dst[3].toInt() and 0xFF)
                    if (packetLen < 20 || packetLen > plainLen) {
                        return TunnelResult.Err(WireGuardError.invalidPacket)
                    }
                }
                6 -> {
                    if (plainLen < 40) {
                        return TunnelResult.Err(WireGuardError.invalidPacket)
                    }
                    // IPv6 payload length is at bytes 4-5, plus 40 byte header
                    val payloadLen = ((dst[4].toInt() and 0xFF) shl 8) or
                                     (dst[5].toInt() and 0xFF)
                    // The IPv6 length is the fixed 40-byte header plus the payload length, so
                    // payload 1240 gives 1280. Any excess plaintext beyond that is dropped.
                    packetLen = 40 + payloadLen
                    if (packetLen > plainLen) {
                        return TunnelResult.Err(WireGuardError.invalidPacket)
                    }
                }
                else -> {
                    return TunnelResult.Err(WireGuardError.invalidPacket)
                }
            }

            val resultData = dst.copyOfRange(0, packetLen)

            return if (ipVersion == 4) {
                TunnelResult.WriteToTunnelV4(resultData)
            } else {
                TunnelResult.WriteToTunnelV6(resultData)
            }

        } catch (e: WireGuardError) {
            return TunnelResult.Err(e)
        }
    }

    // --- Internal: Send Queued Packet ---

    private fun sendQueuedPacket(dst: ByteArray): TunnelResult {
        val session = currentSession ?: return TunnelResult.Done
        val queued = packetQueue.pop() ?: return TunnelResult.Done

        val packetLen = session.formatPacketData(queued, dst)
        if (packetLen != null) {
            timers.set(TimerName.timeLastPacketSent)
            timers.set(TimerName.timeLastDataPacketSent)
            txBytes += queued.size.toULong()
            return writeToNetwork(dst.copyOfRange(0, packetLen), 4)
        }

        // Session expired during queue drain - push packet back
        packetQueue.push(queued)
        if (handshake.isInProgress) return TunnelResult.Done
        return startHandshake(dst)
    }

    // --- Internal: Session Management ---

    private fun sessionSlot(index: UInt): Int? {
        for (i in sessions.indices) {
            if (sessions[i]?.sendIndex == index) return i
        }
        return null
    }

    private fun setCurrentSession(index: Int) {
        if (index == currentSessionIndex) return
        val candidate = sessions[index] ?: return
        val current = currentSession
        if (current == null) {
            currentSessionIndex = index
            return
        }
        // Switches only when the candidate is newer than the current session.
        if (candidate.age < current.age) {
            currentSessionIndex = index
        }
    }

    private fun installSession(session: NoiseSession) {
        session.amnezia = amnezia
        // Advances around the eight-slot ring and overwrites whatever session sat there, so slot 7
        // is followed by slot 0.
        val newIndex = (currentSessionIndex + 1) % 8
        sessions[newIndex] = session
        currentSessionIndex = newIndex
    }

    private fun nextSessionIndex(): UInt {
        // The UByte counter wraps from 255 to 0, so a local index repeats after 256 handshakes.
        // The counter fills the top 8 bits and the masked peer index fills the rest, so counter 3
        // gives 0x03000000 ORed with the masked peer index.
        sessionCounter++
        return (sessionCounter.toUInt() shl 24) or (peerIndex and WireGuardConstants.peerIndexMask)
    }

    // --- Internal: Write to Network ---

    private fun writeToNetwork(data: ByteArray, nextPacketType: Int): TunnelResult {
        val amnezia = this.amnezia
        if (amnezia != null) {
            // nextPacketType picks the per-type padding: 1 initiation, 2 response, 3 cookie reply,
            // 4 transport data.
            val paddingLen = amnezia.paddingForType(nextPacketType)
            if (paddingLen > 0) {
                // Padding is random bytes placed before the message, matching the prefix that
                // decapsulate strips.
                val padded = ByteArray(paddingLen + data.size)
                SecureRandom().nextBytes(padded)
                System.arraycopy(data, 0, padded, paddingLen, data.size)
                return TunnelResult.WriteToNetwork(padded)
            }
        }
        return TunnelResult.WriteToNetwork(data)
    }
}
