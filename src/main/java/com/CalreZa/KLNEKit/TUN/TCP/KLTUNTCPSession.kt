/*
 * Acts as the destination end of one TCP connection read from a TUN device: it turns the client's
 * segments into in-order payload for a socket and builds the reply packets to write back.
 * feedSegment handles each incoming segment. It unwraps 32-bit numbers, tracks the peer's window
 * and acknowledgements, and reassembles data through acceptPayload and an out-of-order TreeMap. It
 * also handles SYN, FIN and RST, and returns the handshake, ACK and flushed data packets in that
 * order. The socket sends data the other way through buildWriteBackPacket, sized by
 * availableWriteBackWindow, and ends its half of the connection with closeFromSocket. All of this
 * shares the session's mutable fields.
 */
package com.CalreZa.KLNEKit.TUN.TCP

import com.CalreZa.KLNEKit.Manager.KLLogLevel
import com.CalreZa.KLNEKit.Manager.KLLogManager
import com.CalreZa.KLNEKit.Manager.KLLogSection
import com.CalreZa.KLNEKit.TUN.KLTunProxySocket
import com.CalreZa.KLNEKit.TUN.Packet.KLTCPHeader
import com.CalreZa.KLNEKit.TUN.Packet.KLTCPIPv4PacketBuilder
import com.CalreZa.KLNEKit.TUN.Packet.KLTCPIPv6PacketBuilder

import java.util.TreeMap

class KLTUNTCPSession(
    val key: KLTUNTCPSessionKey,
    val context: KLTUNTCPSocketContext,
    val socket: KLTUNTCPSocket,
    val proxySocket: KLTunProxySocket
) {
    /**
     * acceptedCurrentSegment is true only when the incoming segment itself reached the read
     * frontier. deliveredPayloads holds its new bytes and then any buffered segments it made
     * contiguous, in stream order.
     */
    data class PayloadAcceptance(
        val acceptedCurrentSegment: Boolean,
        val deliveredPayloads: List<ByteArray>
    )

    /**
     * Starts in SYN_RECEIVED; only feedSegment, closeFromSocket and close change it.
     */
    var state: KLTUNTCPState = KLTUNTCPState.SYN_RECEIVED
        private set
    /**
     * Next peer sequence number expected, sent as the acknowledgement in every reply. It is null
     * until the first SYN or accepted data sets it, and while it is null no control or write-back
     * packet is built.
     */
    private var nextAcknowledgementNumber: Long? = null
    /**
     * Local numbering starts at 1. The SYN-ACK takes 1, so the first byte written back is 2. The
     * counter grows by each payload size and by one for each SYN or FIN.
     */
    private var nextWriteBackSequenceNumber: Long = 1L
    /**
     * Highest local sequence the peer has acknowledged, capped at nextWriteBackSequenceNumber. The
     * gap between the two is the number of bytes in flight.
     */
    private var peerAcknowledgedWriteBackSequenceNumber: Long = 1L
    /**
     * Sequence carried by our FIN; the peer's ACK must reach this plus one to acknowledge it.
     */
    private var localFinSequenceNumber: Long? = null
    /**
     * Segments that arrived ahead of the read frontier, keyed by their unwrapped start. Sorted
     * keys let acceptPayload scan from the lowest.
     */
    private val outOfOrderPayloads = TreeMap<Long, ByteArray>()
    /**
     * Read frontier used by acceptPayload. It advances only through accepted data or a consumed
     * pending FIN.
     */
    private var nextExpectedReadSequenceNumber: Long? = null
    /**
     * Last ACK built, with its acknowledgement number; replayed to repeated FINs and
     * retransmissions after close.
     */
    private var lastAckPacket: ByteArray? = null
    private var lastAckAcknowledgementNumber: Long? = null
    /**
     * Fixed on the first SYN, so every retransmitted SYN gets the same SYN-ACK sequence.
     */
    private var synAckSequenceNumber: Long? = null
    /**
     * Acknowledgement value that completes the handshake; cleared once ESTABLISHED.
     */
    private var expectedHandshakeAckNumber: Long? = null
    /**
     * For a FIN that arrived before all its preceding data: pendingFinSequenceNumber is the FIN's
     * own position (the end of its data), and pendingFinSegmentSequenceNumber is the start of the
     * segment that carried it.
     */
    private var pendingFinSequenceNumber: Long? = null
    private var pendingFinSegmentSequenceNumber: Long? = null
    /**
     * True only while delivered payloads are handed to the socket, which makes
     * canFlushPendingWriteBackPayload false.
     */
    private var deferPendingWriteFlush: Boolean = false
    /**
     * Peer's advertised window, 65535 until a segment updates it. It is used as a plain byte
     * count; no scale factor is applied here.
     */
    private var peerReceiveWindowSize: Int = 65535

    /**
     * Set once by close and never reset; after that, every packet builder returns null.
     */
    var closed: Boolean = false
        private set

    init {
        // Register this session with the socket.
        socket.session = this
    }

    /**
     * Returns the bytes that extend the read frontier. Anything ahead of the frontier is buffered
     * for later, and anything wholly behind it is ignored.
     */
    private fun acceptPayload(header: KLTCPHeader, allowPendingFinPayload: Boolean): PayloadAcceptance {
        // In CLOSE_WAIT the peer's FIN has already been consumed, so later data is discarded.
        if (state == KLTUNTCPState.CLOSE_WAIT) {
            return PayloadAcceptance(
                acceptedCurrentSegment = false,
                deliveredPayloads = emptyList()
            )
        }

        // When nothing is known yet, the segment's own start becomes the frontier, so the whole
        // segment is accepted.
        val highestSequence = nextExpectedReadSequenceNumber ?: nextAcknowledgementNumber ?: header.sequenceNumber
        var payload = header.payload
        // Unless this segment carries the FIN itself, data at or beyond a pending FIN is rejected
        // and data crossing it is cut. Example: pending FIN 1000, segment 990 with 20 bytes keeps
        // 10 bytes.
        if (!allowPendingFinPayload) {
            val pendingFin = pendingFinSequenceNumber
            if (pendingFin != null) {
                if (header.sequenceNumber >= pendingFin) {
                    return PayloadAcceptance(
                        acceptedCurrentSegment = false,
                        deliveredPayloads = emptyList()
                    )
                }
                val segmentEnd = header.sequenceNumber + payload.size
                if (segmentEnd > pendingFin) {
                    payload = payload.copyOfRange(0, (pendingFin - header.sequenceNumber).toInt())
                }
            }
        }
        var nextExpected = highestSequence
        var acceptedCurrentSegment = false
        val deliveredPayloads = ArrayList<ByteArray>()
        val segmentEnd = header.sequenceNumber + payload.size
        // Accepted when the segment starts at or before the frontier and ends past it. Example:
        // frontier 100, segment 90 with 20 bytes delivers its last 10 bytes and moves the frontier
        // to 110.
        if (segmentEnd > nextExpected && header.sequenceNumber <= nextExpected) {
            acceptedCurrentSegment = true
            deliveredPayloads.add(
                payload.copyOfRange(
                    fromIndex = (nextExpected - header.sequenceNumber).toInt().coerceAtLeast(0),
                    toIndex = payload.size
                )
            )
            nextExpected = segmentEnd

            // Repeats until no buffered entry is stale or touching the frontier; entries that
            // start further ahead stay buffered.
            while (true) {
                // Buffered segments that end at or before the frontier are dropped; overlapping ones extend it.
                val bufferedEntry = outOfOrderPayloads.entries.firstOrNull { (sequence, bufferedPayload) ->
                    val bufferedEnd = sequence + bufferedPayload.size
                    bufferedEnd <= nextExpected || (sequence <= nextExpected && bufferedEnd > nextExpected)
                } ?: break

                outOfOrderPayloads.remove(bufferedEntry.key)
                val bufferedEnd = bufferedEntry.key + bufferedEntry.value.size
                if (bufferedEnd > nextExpected) {
                    deliveredPayloads.add(
                        bufferedEntry.value.copyOfRange(
                            fromIndex = (nextExpected - bufferedEntry.key).toInt().coerceAtLeast(0),
                            toIndex = bufferedEntry.value.size
                        )
                    )
                    nextExpected = bufferedEnd
                }
            }

            nextExpectedReadSequenceNumber = nextExpected
            // maxOf keeps the acknowledgement from moving backward once FIN handling has put it
            // past the data frontier.
            nextAcknowledgementNumber = maxOf(nextAcknowledgementNumber ?: nextExpected, nextExpected)
            return PayloadAcceptance(
                acceptedCurrentSegment = acceptedCurrentSegment,
                deliveredPayloads = deliveredPayloads
            )
        } else if (header.sequenceNumber > nextExpected) {
            val current = outOfOrderPayloads[header.sequenceNumber]
            if (current == null || payload.size > current.size) {
                outOfOrderPayloads[header.sequenceNumber] = payload.copyOf()
            }
        }
        return PayloadAcceptance(
            acceptedCurrentSegment = acceptedCurrentSegment,
            deliveredPayloads = emptyList()
        )
    }

    /**
     * Builds an empty-payload packet carrying the current acknowledgement; returns null after
     * close or before an acknowledgement number exists.
     */
    private fun buildControlPacket(flags: Int, sequenceNumber: Long? = null): ByteArray? {
        if (closed) {
            return null
        }
        val ack = nextAcknowledgementNumber
        if (ack == null) {
            return null
        }
        val sequence = sequenceNumber ?: nextWriteBackSequenceNumber
        val packet = buildPacket(
            localHost = context.originalDestinationHost,
            localPort = context.destinationPort,
            remoteHost = context.sourceHost,
            remotePort = context.sourcePort,
            sequenceNumber = sequence,
            acknowledgementNumber = ack,
            flags = flags,
            payload = ByteArray(0)
        )
        // ACK
        if (flags and 0x10 != 0) {
            // Kept so that feedSegment can answer segments after close with this exact packet.
            lastAckPacket = packet
            lastAckAcknowledgementNumber = ack
        }
        // SYN or FIN consume one sequence number
        if (sequenceNumber == null && (flags and 0x02 != 0 || flags and 0x01 != 0)) {
            // The counter advances only for the default sequence. The SYN-ACK passes its reserved
            // sequence, so feedSegment advances the counter itself.
            nextWriteBackSequenceNumber++
        }
        return packet
    }

    /**
     * Addresses come from the byte forms in context; ports, numbers, flags and payload pass
     * through to the builder for the session's family.
     */
    private fun buildPacket(
        localHost: String,
        localPort: Int,
        remoteHost: String,
        remotePort: Int,
        sequenceNumber: Long,
        acknowledgementNumber: Long,
        flags: Int,
        payload: ByteArray
    ): ByteArray {
        // Protocol family 30 selects the IPv6 builder.
        return if (context.protocolFamily == 30) {
            KLTCPIPv6PacketBuilder.build(
                context.originalDestinationHostBytes,
                localPort,
                context.sourceHostBytes,
                remotePort,
                sequenceNumber,
                acknowledgementNumber,
                flags,
                payload
            )
        } else {
            KLTCPIPv4PacketBuilder.build(
                context.originalDestinationHostBytes,
                localPort,
                context.sourceHostBytes,
                remotePort,
                sequenceNumber,
                acknowledgementNumber,
                flags,
                payload
            )
        }
    }

    /**
     * True for a data segment that starts below the last acknowledged number. Example: last ACK
     * 5000, data at 4000 gives true; a bare ACK gives false.
     */
    private fun closedSegmentIsRetransmission(header: KLTCPHeader): Boolean {
        val lastAck = lastAckAcknowledgementNumber ?: return false
        return header.payload.isNotEmpty() && header.sequenceNumber < lastAck
    }

    /**
     * Consumes a pending FIN once the data before it has all arrived. Example: pending FIN 500
     * with the frontier at 500 moves both numbers to 501 and returns true.
     */
    private fun consumePendingFinIfContiguous(): Boolean {
        val pendingFin = pendingFinSequenceNumber ?: return false
        val readFrontier = nextAcknowledgementNumber ?: return false
        if (pendingFin != readFrontier) {
            return false
        }
        pendingFinSequenceNumber = null
        pendingFinSegmentSequenceNumber = null
        nextAcknowledgementNumber = readFrontier + 1
        nextExpectedReadSequenceNumber = readFrontier + 1
        return true
    }

    /**
     * True when a FIN segment's span, counting one for the FIN, reaches the acknowledgement point.
     * Example: ack 501 and a bare FIN at 500 gives an end of 501, so true.
     */
    private fun finRetransmissionCoversAck(header: KLTCPHeader, isFin: Boolean): Boolean {
        val ack = nextAcknowledgementNumber ?: return false
        if (!isFin || header.sequenceNumber > ack) {
            return false
        }
        val segmentEnd = header.sequenceNumber + header.payload.size + 1
        return segmentEnd >= ack
    }

    /**
     * Keeps buffered data consistent with the pending FIN. Example: pending FIN 1000 removes an
     * entry at 1000 and cuts an entry at 990 with 20 bytes down to 10.
     */
    private fun trimOutOfOrderPayloadsAfterPendingFin() {
        val pendingFin = pendingFinSequenceNumber ?: return
        val iterator = outOfOrderPayloads.entries.iterator()
        while (iterator.hasNext()) {
            val entry = iterator.next()
            val entrySequence = entry.key
            val entryEnd = entrySequence + entry.value.size
            if (entrySequence >= pendingFin) {
                iterator.remove()
                continue
            }
            if (entryEnd > pendingFin) {
                outOfOrderPayloads[entrySequence] = entry.value.copyOfRange(0, (pendingFin - entrySequence).toInt())
            }
        }
    }

    /**
     * Processes one segment from the client and returns the packets to write back, possibly none.
     * Accepted payload is handed to socket.receiveFromStack before the ACK is built.
     */
    fun feedSegment(rawHeader: KLTCPHeader): List<ByteArray> {
        // The peer's 32-bit sequence is read as the nearest value to the ACK point, so every
        // comparison below keeps working after it wraps past 2^32.
        val header = nextAcknowledgementNumber?.let { rawHeader.copy(sequenceNumber = it + (rawHeader.sequenceNumber - it).toInt()) } ?: rawHeader
        if (closed) {
            // A repeated FIN or a retransmitted segment is answered with the last ACK.
            if ((header.flags and 0x01) != 0 || closedSegmentIsRetransmission(header)) {
                lastAckPacket?.let { return listOf(it) }
            }
            return emptyList()
        }

        // The log message is built only when the developer level and a log section are enabled.
        val logLevel = KLLogLevel.Developer
        if (logLevel.priority <= KLLogManager.fileLogLevel.priority &&
            KLLogManager.logSection != KLLogSection.None.mask
        ) {
            KLLogManager.logFromCaller({
                "TUN TCP feed ${key.sourceHost}:${key.sourcePort} -> " +
                    "${key.destinationHost}:${key.destinationPort} " +
                    "state=$state flags=${header.flags} payload=${header.payload.size}"
            }, logLevel)
        }

        // Standard TCP flag bits: FIN 0x01, SYN 0x02, RST 0x04, ACK 0x10.
        val isSyn = (header.flags and 0x02) != 0
        val isAck = (header.flags and 0x10) != 0
        val isFin = (header.flags and 0x01) != 0
        val isRst = (header.flags and 0x04) != 0

        // The window is updated only when the segment covers the acknowledgement point and its ACK
        // is not older than the last one. Example: ack 1000, segment 900 with 200 bytes qualifies;
        // a segment at 1200 does not.
        val knownNextSequence = nextAcknowledgementNumber
        val segmentEnd = header.sequenceNumber + header.payload.size + (if (isSyn) 1 else 0) + (if (isFin) 1 else 0)
        val withinAcknowledgedReceiveWindow = knownNextSequence == null ||
            (header.sequenceNumber <= knownNextSequence && segmentEnd >= knownNextSequence)
        // The peer's 32-bit ACK is read as the nearest value to the local sequence, so it keeps
        // counting after more than 4 GiB were written back.
        val acknowledgedWriteBack = nextWriteBackSequenceNumber + (header.acknowledgementNumber - nextWriteBackSequenceNumber).toInt()
        val acknowledgesUndeliveredWrite = !isAck ||
            acknowledgedWriteBack >= peerAcknowledgedWriteBackSequenceNumber
        if (withinAcknowledgedReceiveWindow && acknowledgesUndeliveredWrite) {
            peerReceiveWindowSize = header.windowSize
        }
        // The handshake completes only on a plain ACK of exactly the SYN-ACK plus one, sent at the
        // expected peer sequence.
        val pendingHandshakeAccepted = isAck &&
            state == KLTUNTCPState.SYN_RECEIVED &&
            !isSyn &&
            header.acknowledgementNumber == expectedHandshakeAckNumber &&
            header.sequenceNumber == nextAcknowledgementNumber
        if (pendingHandshakeAccepted) {
            state = KLTUNTCPState.ESTABLISHED
            expectedHandshakeAckNumber = null
        }
        // Data is taken only in states where the peer may still send. A FIN-bearing segment may
        // carry data up to its own FIN.
        val payloadAcceptance = if (
            (state == KLTUNTCPState.ESTABLISHED || state == KLTUNTCPState.CLOSE_WAIT || state == KLTUNTCPState.FIN_WAIT_1 || state == KLTUNTCPState.FIN_WAIT_2) &&
            header.payload.isNotEmpty()
        ) {
            acceptPayload(header, allowPendingFinPayload = isFin)
        } else {
            null
        }
        var currentSegmentAccepted = payloadAcceptance?.acceptedCurrentSegment == true
        // A bare FIN counts only at the exact acknowledgement point, or when none is known yet.
        if (isFin && header.payload.isEmpty()) {
            val expected = nextAcknowledgementNumber
            currentSegmentAccepted = expected == null || header.sequenceNumber == expected
        }

        // Remember a FIN that cannot be processed yet.
        val shouldProcessFin = isFin && currentSegmentAccepted
        // finEnd is the FIN's own sequence position.
        if (isFin && !shouldProcessFin) {
            val finEnd = header.sequenceNumber + header.payload.size
            val pendingFin = pendingFinSequenceNumber
            if (pendingFin == null) {
                pendingFinSequenceNumber = finEnd
                pendingFinSegmentSequenceNumber = header.sequenceNumber
            } else {
                val pendingSegmentSequence = pendingFinSegmentSequenceNumber
                // A FIN from the same segment start extends the pending position. An overlapping
                // FIN merges the span. An earlier FIN replaces it. A later disjoint FIN is
                // ignored.
                when {
                    pendingSegmentSequence != null && header.sequenceNumber == pendingSegmentSequence ->
                        pendingFinSequenceNumber = maxOf(pendingFin, finEnd)
                    header.sequenceNumber <= pendingFin && finEnd >= pendingFin -> {
                        pendingFinSegmentSequenceNumber = minOf(
                            pendingSegmentSequence ?: header.sequenceNumber,
                            header.sequenceNumber
                        )
                        pendingFinSequenceNumber = maxOf(pendingFin, finEnd)
                    }
                    finEnd < pendingFin -> {
                        pendingFinSequenceNumber = finEnd
                        pendingFinSegmentSequenceNumber = header.sequenceNumber
                    }
                }
            }
            trimOutOfOrderPayloadsAfterPendingFin()
        }

        // A SYN consumes a number only when it is the first one; a retransmitted SYN leaves the
        // acknowledgement alone. Example: first SYN at 1000 sets the acknowledgement to 1001.
        if (isSyn || shouldProcessFin) {
            val consumedOctets = (if (isSyn && nextAcknowledgementNumber == null) 1 else 0) +
                (if (shouldProcessFin) 1 else 0)
            if (consumedOctets > 0) {
                // A FIN with data is acknowledged past its data plus one. Example: 50 bytes at 200
                // gives 251.
                val nextAck = if (shouldProcessFin && header.payload.isNotEmpty()) {
                    header.sequenceNumber + header.payload.size + 1L
                } else {
                    header.sequenceNumber + consumedOctets
                }
                val current = nextAcknowledgementNumber
                // The acknowledgement only moves forward.
                if (current == null || nextAck > current) {
                    nextAcknowledgementNumber = nextAck
                }
            }
        }

        // Capped at nextWriteBackSequenceNumber, so an ACK cannot mark unsent bytes as delivered.
        if (isAck && (state == KLTUNTCPState.ESTABLISHED || state == KLTUNTCPState.CLOSE_WAIT || pendingHandshakeAccepted) && acknowledgedWriteBack > peerAcknowledgedWriteBackSequenceNumber) {
            peerAcknowledgedWriteBackSequenceNumber = minOf(
                acknowledgedWriteBack,
                nextWriteBackSequenceNumber
            )
        }

        // RST closes after the window and acknowledgement bookkeeping, with no reply.
        if (isRst) {
            close()
            return emptyList()
        }

        // FIN+ACK that acknowledges our FIN in FIN_WAIT_1. If the FIN is acceptable, its data is
        // delivered, answered with an ACK, and the session closes at once; otherwise the session
        // only moves to FIN_WAIT_2.
        if (isAck && isFin && state == KLTUNTCPState.FIN_WAIT_1 &&
            acknowledgedWriteBack >= (localFinSequenceNumber ?: Long.MAX_VALUE) + 1
        ) {
            peerAcknowledgedWriteBackSequenceNumber = maxOf(
                peerAcknowledgedWriteBackSequenceNumber,
                minOf(acknowledgedWriteBack, nextWriteBackSequenceNumber)
            )
            if (shouldProcessFin) {
                payloadAcceptance?.deliveredPayloads?.forEach { socket.receiveFromStack(it) }
                val finAck = buildControlPacket(0x10)
                close()
                return if (finAck != null) listOf(finAck) else emptyList()
            }
            state = KLTUNTCPState.FIN_WAIT_2
        }

        // Plain acknowledgement of our FIN. Without data, nothing more needs answering.
        if (isAck && state == KLTUNTCPState.FIN_WAIT_1 &&
            acknowledgedWriteBack >= (localFinSequenceNumber ?: Long.MAX_VALUE) + 1
        ) {
            state = KLTUNTCPState.FIN_WAIT_2
            peerAcknowledgedWriteBackSequenceNumber = maxOf(
                peerAcknowledgedWriteBackSequenceNumber,
                minOf(acknowledgedWriteBack, nextWriteBackSequenceNumber)
            )
            if (header.payload.isEmpty()) {
                return emptyList()
            }
        }

        // In CLOSING the ACK of our FIN ends the session. An ACK is returned only if the segment
        // also brought or repeated the peer's FIN.
        if (isAck && state == KLTUNTCPState.CLOSING &&
            acknowledgedWriteBack >= (localFinSequenceNumber ?: Long.MAX_VALUE) + 1
        ) {
            peerAcknowledgedWriteBackSequenceNumber = maxOf(
                peerAcknowledgedWriteBackSequenceNumber,
                minOf(acknowledgedWriteBack, nextWriteBackSequenceNumber)
            )
            val packets = if (shouldProcessFin || finRetransmissionCoversAck(header, isFin)) {
                listOfNotNull(buildControlPacket(0x10))
            } else {
                emptyList()
            }
            close()
            return packets
        }

        if (isAck && state == KLTUNTCPState.LAST_ACK &&
            acknowledgedWriteBack >= (localFinSequenceNumber ?: Long.MAX_VALUE) + 1
        ) {
            peerAcknowledgedWriteBackSequenceNumber = maxOf(
                peerAcknowledgedWriteBackSequenceNumber,
                minOf(acknowledgedWriteBack, nextWriteBackSequenceNumber)
            )
            // Built before close, because builders return null once closed.
            val finAck = buildControlPacket(0x10)
            close()
            if ((shouldProcessFin || finRetransmissionCoversAck(header, isFin)) && finAck != null) {
                return listOf(finAck)
            }
            return emptyList()
        }

        // Data delivered above may have reached an earlier FIN that was kept pending.
        val pendingFinConsumed = !shouldProcessFin && consumePendingFinIfContiguous()

        val protocolPackets = ArrayList<ByteArray>()
        // Taken before FIN handling changes state, so an ESTABLISHED session moving to CLOSE_WAIT
        // still flushes.
        val shouldFlushQueuedData = state == KLTUNTCPState.ESTABLISHED || state == KLTUNTCPState.CLOSE_WAIT

        if (isSyn && state == KLTUNTCPState.SYN_RECEIVED) {
            // A retransmitted SYN is answered with the same SYN-ACK sequence number.
            val synAckSequence = synAckSequenceNumber ?: nextWriteBackSequenceNumber.also { sequence ->
                synAckSequenceNumber = sequence
                // Example: on a first SYN with the counter at 1, the SYN-ACK uses 1 and the
                // handshake expects ACK 2.
                nextWriteBackSequenceNumber = sequence + 1
                expectedHandshakeAckNumber = sequence + 1
            }
            // 0x12 is SYN|ACK; the acknowledgement was already set from the SYN above.
            buildControlPacket(0x12, synAckSequence)?.let { protocolPackets.add(it) }
        }

        // Deliver data first, then ACK.
        if (payloadAcceptance != null) {
            // While payloads go to the socket, canFlushPendingWriteBackPayload reports false. Data
            // sent back in response is held until after the ACK below; finally restores the flag
            // even if delivery throws.
            deferPendingWriteFlush = true
            try {
                payloadAcceptance.deliveredPayloads.forEach { socket.receiveFromStack(it) }
            } finally {
                deferPendingWriteFlush = false
            }
            // When a FIN is handled, its own ACK below also covers this data.
            if (!shouldProcessFin && !pendingFinConsumed) {
                buildControlPacket(0x10)?.let { protocolPackets.add(it) }
            }
        }

        if (shouldProcessFin || pendingFinConsumed) {
            buildControlPacket(0x10)?.let { protocolPackets.add(it) }
            // Passive close leads to CLOSE_WAIT. A FIN in FIN_WAIT_1 is a simultaneous close
            // (CLOSING). In FIN_WAIT_2 both directions are done.
            when (state) {
                KLTUNTCPState.FIN_WAIT_2 -> {
                    state = KLTUNTCPState.CLOSED
                    close()
                }
                KLTUNTCPState.FIN_WAIT_1 -> state = KLTUNTCPState.CLOSING
                else -> state = KLTUNTCPState.CLOSE_WAIT
            }
        } else if (isFin && payloadAcceptance == null) {
            // An unacceptable bare FIN is answered with a duplicate ACK at the current number.
            val finAck = buildControlPacket(0x10)
            if (finAck != null) {
                protocolPackets.add(finAck)
            }
        }

        // Queued write-back data is flushed only while the session can still send.
        if (shouldFlushQueuedData && !closed && !deferPendingWriteFlush) {
            // With no replies, the socket flushes by its default path. Otherwise the callback
            // appends flushed packets after the replies.
            if (protocolPackets.isEmpty()) {
                socket.flushPendingWrites()
                return protocolPackets
            }
            // Packets produced by the flush follow the protocol responses.
            socket.flushPendingWrites { packet, _ -> protocolPackets.add(packet) }
        }
        return protocolPackets
    }

    /**
     * Builds one data or pure-ACK packet from the local side. Returns null after close, before an
     * acknowledgement exists, for data outside ESTABLISHED or CLOSE_WAIT, or for data that would
     * exceed the peer's window.
     */
    fun buildWriteBackPacket(payload: ByteArray): ByteArray? {
        if (closed) {
            return null
        }
        val ack = nextAcknowledgementNumber ?: return null
        // ACK, plus PSH when carrying data
        var flags = 0x10
        if (payload.isNotEmpty()) {
            if (state != KLTUNTCPState.ESTABLISHED && state != KLTUNTCPState.CLOSE_WAIT) {
                return null
            }
            flags = flags or 0x08
        }
        // Example: next 5001 and acknowledged 1001 leave 4000 bytes in flight; with a 65535
        // window, 1460 more bytes fit.
        val unacknowledgedBytes = nextWriteBackSequenceNumber - peerAcknowledgedWriteBackSequenceNumber
        if (payload.isNotEmpty() && unacknowledgedBytes + payload.size > peerReceiveWindowSize) {
            return null
        }
        val packet = buildPacket(
            localHost = context.originalDestinationHost,
            localPort = context.destinationPort,
            remoteHost = context.sourceHost,
            remotePort = context.sourcePort,
            sequenceNumber = nextWriteBackSequenceNumber,
            acknowledgementNumber = ack,
            flags = flags,
            payload = payload
        )
        nextWriteBackSequenceNumber += payload.size
        return packet
    }

    /**
     * Room left in the peer's window. Example: window 3000 with 4000 bytes in flight gives 0, not
     * a negative value.
     */
    fun availableWriteBackWindow(): Int {
        if (!canQueueWriteBackPayload()) {
            return 0
        }
        val unacknowledgedBytes = nextWriteBackSequenceNumber - peerAcknowledgedWriteBackSequenceNumber
        val remaining = peerReceiveWindowSize.toLong() - unacknowledgedBytes
        return (if (remaining < 0L) 0L else remaining).coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
    }

    fun canQueueWriteBackPayload(): Boolean {
        return !closed && (state == KLTUNTCPState.ESTABLISHED || state == KLTUNTCPState.CLOSE_WAIT)
    }

    fun canFlushPendingWriteBackPayload(): Boolean {
        return canQueueWriteBackPayload() && !deferPendingWriteFlush
    }

    fun isAwaitingLocalCloseAck(): Boolean {
        return !closed && (
            state == KLTUNTCPState.FIN_WAIT_1 ||
                state == KLTUNTCPState.FIN_WAIT_2 ||
                state == KLTUNTCPState.CLOSING ||
                state == KLTUNTCPState.LAST_ACK
            )
    }

    /**
     * True while data may still be sent but the window is full, so a local close can wait for
     * room.
     */
    fun shouldDeferLocalCloseForWriteBackWindow(): Boolean {
        return canQueueWriteBackPayload() && availableWriteBackWindow() <= 0
    }

    /**
     * Ends the local direction. It returns FIN|ACK from ESTABLISHED or CLOSE_WAIT and null while a
     * FIN is already outstanding; in any other state it just closes.
     */
    fun closeFromSocket(): ByteArray? {
        if (isAwaitingLocalCloseAck()) {
            return null
        }
        if (!closed && (state == KLTUNTCPState.ESTABLISHED || state == KLTUNTCPState.CLOSE_WAIT)) {
            // Captured before buildControlPacket advances the counter for the FIN.
            val finSequence = nextWriteBackSequenceNumber
            // FIN | ACK
            val packet = buildControlPacket(0x11)
            // With no acknowledgement yet, no FIN is sent and the state stays as it was.
            if (packet != null) {
                localFinSequenceNumber = finSequence
                state = if (state == KLTUNTCPState.CLOSE_WAIT) {
                    KLTUNTCPState.LAST_ACK
                } else {
                    KLTUNTCPState.FIN_WAIT_1
                }
            }
            return packet
        }
        close()
        return null
    }

    /**
     * Idempotent: the first call marks the session CLOSED and closes the socket; later calls do
     * nothing.
     */
    fun close() {
        if (closed) return
        closed = true
        state = KLTUNTCPState.CLOSED
        socket.close()
    }
}
