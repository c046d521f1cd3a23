/*
 * Parses TLS record framing in raw byte streams, either once through check or chunk by chunk per
 * direction through the append methods. Each append call joins any carried-over partial bytes with
 * the new chunk and walks the complete five-byte-header records from the skip offset. That walk
 * updates the direction's last record type, and the unparsed tail is stored for the next call. A
 * separate XTLS classification is then refined per direction. Client and server keep separate
 * buffers and states, so each direction's chunks must go to its own method in stream order.
 */
package com.CalreZa.KLNEKit.Network

class KLTLSChecker {
    companion object {
        private const val TLS_RECORD_HEADER_LENGTH = 5
        private const val TLS_RECORD_CHANGE_CIPHER_SPEC = 0x14
        private const val TLS_RECORD_ALERT = 0x15
        private const val TLS_RECORD_HANDSHAKE = 0x16
        private const val TLS_RECORD_APPLICATION_DATA = 0x17

        /**
         * Looks only at the first record. For 17 03 03 00 20 plus 32 payload bytes, the length is
         * 5 + 0x0020 = 37, so the result is ApplicationData(37) once 37 bytes are present and
         * NeedMoreData before that. The type is checked only after the whole record is present, so
         * a short record of another type also gives NeedMoreData.
         */
        fun check(data: ByteArray): KLTLSCheckResult {
            if (data.size < TLS_RECORD_HEADER_LENGTH) return KLTLSCheckResult.NeedMoreData

            // This cannot be null here, because the size check above already ensured a full
            // header.
            val recordLen = completeRecordLength(data, 0) ?: return KLTLSCheckResult.NeedMoreData

            if (data.size < recordLen) return KLTLSCheckResult.NeedMoreData

            return if ((data[0].toInt() and 0xFF) != TLS_RECORD_APPLICATION_DATA) {
                KLTLSCheckResult.NotApplicationData
            } else {
                KLTLSCheckResult.ApplicationData(recordLen)
            }
        }

        // Header plus payload length, or null while the header is still incomplete.
        private fun completeRecordLength(data: ByteArray, offset: Int): Int? {
            if (data.size < offset + TLS_RECORD_HEADER_LENGTH) return null
            return 5 + recordLength(data, offset)
        }

        // Big-endian payload length from bytes 3 and 4 of the record header.
        private fun recordLength(data: ByteArray, offset: Int): Int {
            val len1 = data[offset + 3].toInt() and 0xFF
            val len2 = data[offset + 4].toInt() and 0xFF
            // The result is 0..65535, so a full record spans at most 65540 bytes.
            return (len1 shl 8) or len2
        }
    }

    /**
     * Holds the type of the last complete, recognised record in each direction. It persists across
     * calls and is the starting point for spotting a switch into application data.
     */
    var clientState: KLTLSRecordState = KLTLSRecordState.Unknown
        private set
    var serverState: KLTLSRecordState = KLTLSRecordState.Unknown
        private set
    var clientXTLSState: KLTLSXTLSState = KLTLSXTLSState.Unknown
        private set
    var serverXTLSState: KLTLSXTLSState = KLTLSXTLSState.Unknown
        private set

    /**
     * Holds the bytes after the last complete record, carried into the next append call for the
     * same direction. The matching jump count is reapplied only when the whole buffer was kept
     * unparsed.
     */
    private var clientPendingData: ByteArray = byteArrayOf()
    private var serverPendingData: ByteArray = byteArrayOf()
    private var clientPendingJumpBytes: Int = 0
    private var serverPendingJumpBytes: Int = 0

    /**
     * A non-empty carried buffer takes precedence: the new chunk is appended to it, and this
     * call's jumpBytes is replaced by the stored one. Returned offsets refer to that combined
     * array, not to data alone.
     */
    fun appendClientData(data: ByteArray, jumpBytes: Int = 0): KLTLSAppendResult {
        val prepared = prepareData(
            pendingData = clientPendingData,
            pendingJumpBytes = clientPendingJumpBytes,
            data = data,
            jumpBytes = jumpBytes
        )

        val result = appendData(prepared.data, prepared.jumpBytes, clientState)
        clientState = result.state

        val pending = remainingPartialData(prepared.data, prepared.jumpBytes)
        clientPendingData = pending.data
        clientPendingJumpBytes = pending.jumpBytes

        // The client check gets the whole combined buffer and the jump clamped to zero, because it
        // inspects the records that follow the start.
        updateClientXTLSState(prepared.data, if (prepared.jumpBytes < 0) 0 else prepared.jumpBytes, result)
        return result
    }

    fun appendServerData(data: ByteArray, jumpBytes: Int = 0): KLTLSAppendResult {
        val prepared = prepareData(
            pendingData = serverPendingData,
            pendingJumpBytes = serverPendingJumpBytes,
            data = data,
            jumpBytes = jumpBytes
        )

        val result = appendData(prepared.data, prepared.jumpBytes, serverState)
        serverState = result.state

        val pending = remainingPartialData(prepared.data, prepared.jumpBytes)
        serverPendingData = pending.data
        serverPendingJumpBytes = pending.jumpBytes

        // The server check needs only the offset from the walk, not the bytes.
        updateServerXTLSState(prepared.jumpBytes, result)
        return result
    }

    /**
     * Walks consecutive complete records from jumpBytes (a negative value counts as zero). It
     * stops at an unknown type byte or at a record cut off by the end of data.
     * firstApplicationDataOffset marks the first record where the type switches into application
     * data. If initialState is already ApplicationData, leading application records are not a
     * switch, so the offset stays -1.
     */
    private fun appendData(data: ByteArray, jumpBytes: Int, initialState: KLTLSRecordState): KLTLSAppendResult {
        var offset = if (jumpBytes < 0) 0 else jumpBytes
        var state = initialState
        var firstApplicationDataOffset = -1

        while (offset + TLS_RECORD_HEADER_LENGTH <= data.size) {
            val nextState = recordState(data[offset].toInt() and 0xFF) ?: break
            val recordLen = TLS_RECORD_HEADER_LENGTH + recordLength(data, offset)
            val nextOffset = offset + recordLen

            if (nextOffset > data.size) break

            if (state != nextState && nextState == KLTLSRecordState.ApplicationData && firstApplicationDataOffset == -1) {
                firstApplicationDataOffset = offset
            }

            state = nextState
            offset = nextOffset
        }

        return KLTLSAppendResult(firstApplicationDataOffset, state)
    }

    /**
     * The client side expects two application-data records back to back at the start. A complete
     * record followed by another complete one gives ApplicationData. If nothing or a partial 0x17
     * record follows, the state becomes FirstApplicationData and waits for more data. Anything
     * else gives NotAvailable.
     */
    private fun updateClientXTLSState(data: ByteArray, jumpBytes: Int, appendResult: KLTLSAppendResult) {
        // While waiting, only the record at the start of the new buffer decides. Another complete
        // application record confirms, any other complete record rejects, and an incomplete one
        // keeps waiting.
        if (clientXTLSState == KLTLSXTLSState.FirstApplicationData) {
            clientXTLSState =
                when {
                    hasCompleteApplicationDataAt(data, jumpBytes) -> KLTLSXTLSState.ApplicationData
                    hasCompleteTlsRecordAt(data, jumpBytes) -> KLTLSXTLSState.NotAvailable
                    else -> KLTLSXTLSState.FirstApplicationData
                }
            return
        }

        // Only an undecided state with a complete application record at the start is classified;
        // in every other case the state is left as it is.
        if (!hasCompleteApplicationDataAt(data, jumpBytes) || clientXTLSState != KLTLSXTLSState.Unknown) return

        val firstRecordLen = completeRecordLength(data, jumpBytes) ?: return
        clientXTLSState =
            when {
                // A mismatch means other records came first, or the previous call already ended on
                // application data, so no switch was recorded.
                appendResult.firstApplicationDataOffset != jumpBytes -> KLTLSXTLSState.NotAvailable
                // Example: with jump 0 and 17 03 03 00 02 aa bb, the record length 7 equals the
                // size, so nothing follows yet.
                jumpBytes + firstRecordLen == data.size -> KLTLSXTLSState.FirstApplicationData
                hasCompleteApplicationDataAt(data, jumpBytes + firstRecordLen) -> KLTLSXTLSState.ApplicationData
                hasIncompleteApplicationDataAt(data, jumpBytes + firstRecordLen) -> KLTLSXTLSState.FirstApplicationData
                else -> KLTLSXTLSState.NotAvailable
            }
    }

    /**
     * The server side is decided once, on the first call that sees the switch into application
     * data. A switch at the start of the parsed region gives ApplicationData; one after other
     * records, such as handshake, gives NotAvailable.
     */
    private fun updateServerXTLSState(jumpBytes: Int, appendResult: KLTLSAppendResult) {
        if (appendResult.firstApplicationDataOffset >= 0 && serverXTLSState == KLTLSXTLSState.Unknown) {
            serverXTLSState =
                if (appendResult.firstApplicationDataOffset == if (jumpBytes < 0) 0 else jumpBytes) {
                    KLTLSXTLSState.ApplicationData
                } else {
                    KLTLSXTLSState.NotAvailable
                }
        }
    }

    private fun prepareData(
        pendingData: ByteArray,
        pendingJumpBytes: Int,
        data: ByteArray,
        jumpBytes: Int
    ): PreparedData {
        if (pendingData.isEmpty()) return PreparedData(data, jumpBytes)

        val combined = pendingData + data
        return PreparedData(combined, pendingJumpBytes)
    }

    /**
     * Finds the bytes left after the last complete record, walking from the clamped jump offset
     * without checking type bytes. Example: with jump 0, a 37-byte record and 3 extra bytes, those
     * 3 bytes are carried with jump 0.
     */
    private fun remainingPartialData(data: ByteArray, jumpBytes: Int): PendingData {
        var offset = if (jumpBytes < 0) 0 else jumpBytes

        while (offset + TLS_RECORD_HEADER_LENGTH <= data.size) {
            val recordLen = completeRecordLength(data, offset) ?: break
            val nextOffset = offset + recordLen

            if (nextOffset > data.size) break

            offset = nextOffset
        }

        // Either every byte was consumed or the jump reaches past the end, so nothing is carried.
        if (offset >= data.size) return PendingData(byteArrayOf(), 0)
        // No record completed after a positive jump, so the whole buffer is kept with its jump,
        // and the prefix is skipped again once more bytes arrive.
        if (offset == jumpBytes && jumpBytes > 0) return PendingData(data, jumpBytes)

        // The tail starts on a record boundary, so no skip is needed next time.
        return PendingData(data.copyOfRange(offset, data.size), 0)
    }

    private fun hasCompleteApplicationDataAt(data: ByteArray, offset: Int): Boolean {
        if (data.size < offset + TLS_RECORD_HEADER_LENGTH) return false
        if ((data[offset].toInt() and 0xFF) != TLS_RECORD_APPLICATION_DATA) return false

        val recordLen = completeRecordLength(data, offset) ?: return false
        return data.size >= offset + recordLen
    }

    private fun hasCompleteTlsRecordAt(data: ByteArray, offset: Int): Boolean {
        if (data.size < offset + TLS_RECORD_HEADER_LENGTH) return false
        if (recordState(data[offset].toInt() and 0xFF) == null) return false

        val recordLen = completeRecordLength(data, offset) ?: return false
        return data.size >= offset + recordLen
    }

    /**
     * True when a 0x17 byte starts a record that is not fully present, including when its
     * five-byte header itself is cut off.
     */
    private fun hasIncompleteApplicationDataAt(data: ByteArray, offset: Int): Boolean {
        if (offset >= data.size) return false
        if ((data[offset].toInt() and 0xFF) != TLS_RECORD_APPLICATION_DATA) return false

        val recordLen = completeRecordLength(data, offset) ?: return true
        return data.size < offset + recordLen
    }

    /**
     * Only these four content types are parsed; any other byte counts as non-TLS and stops the
     * record walk.
     */
    private fun recordState(type: Int): KLTLSRecordState? {
        return when (type) {
            TLS_RECORD_CHANGE_CIPHER_SPEC -> KLTLSRecordState.ChangeCipherSpec
            TLS_RECORD_ALERT -> KLTLSRecordState.Alert
            TLS_RECORD_HANDSHAKE -> KLTLSRecordState.Handshake
            TLS_RECORD_APPLICATION_DATA -> KLTLSRecordState.ApplicationData
            else -> null
        }
    }

    data class PendingData(
        val data: ByteArray,
        val jumpBytes: Int
    )

    data class PreparedData(
        val data: ByteArray,
        val jumpBytes: Int
    )
}
