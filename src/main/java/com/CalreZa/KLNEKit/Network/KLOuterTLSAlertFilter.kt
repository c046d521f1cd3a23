package com.CalreZa.KLNEKit.Network

/** Forwards a peer's output while following its outer TLS record framing, and suppresses a
 * trailing run of alert-sized application-data records once the [Judge] accepts them as the end
 * of the stream. Alert-sized records the judge cannot decide on may be held back (with
 * dropUnjudgedAtEnd) until more data arrives or [finish] is called. Records already returned
 * cannot be recalled. Input that does not look like TLS records is passed through unchanged
 * from then on. */
internal class KLOuterTLSAlertFilter(
    private val judge: Judge,
    private val dropUnjudgedAtEnd: Boolean = false,
) {
    fun interface Judge {
        /** The current trailing run of alert-sized records → how many trailing records to suppress, or null if undecidable. */
        fun outerSuffix(records: List<ByteArray>): Int?
    }

    var ended = false
        private set

    // Bytes held back until more of the stream arrives.
    private var held = ByteArray(0)
    private var heldLastRecord = -1  // offset of the last alert-sized record within held, or -1
    private var following = true  // while true, the input is still followed as TLS records
    private var recordRemaining = 0  // bytes left of the non-alert record currently being skipped

    fun pass(data: ByteArray): ByteArray {
        if (ended) return ByteArray(0)
        // Held bytes go first so that a record split across calls is parsed whole.
        val buffer = if (held.isEmpty()) data else held + data
        held = ByteArray(0)
        heldLastRecord = -1

        if (following) {
            // Offsets of the alert-sized records that trail the last non-alert record.
            var marked = ArrayList<Int>()

            var offset = 0
            while (offset < buffer.size) {
                // The count carries across calls, so a long record passes through in pieces
                // without buffering.
                if (0 < recordRemaining) {
                    val copied = minOf(recordRemaining, buffer.size - offset)
                    offset += copied
                    recordRemaining -= copied
                    continue
                }

                val available = buffer.size - offset
                // A header is checked on as many of its 5 bytes as have arrived, so bad framing is
                // caught before the header is complete.
                if (!plausibleHeader(buffer, offset, minOf(available, HEADER))) {
                    following = false
                    return buffer  // not TLS framing: stop following and pass everything through
                }
                if (available < HEADER) {
                    held = buffer.copyOfRange(offset, buffer.size)
                    return buffer.copyOfRange(0, offset)
                }

                val size = recordLength(buffer, offset)
                // A non-alert record clears the run, so only alert-sized records after it are
                // judged. recordRemaining includes its header, and the next turn skips the whole
                // record.
                if (!alertSized(buffer, offset)) {
                    marked = ArrayList()
                    recordRemaining = size
                    continue
                }
                // An incomplete alert-sized record is held, and the bytes before it go out now.
                if (available < size) {
                    held = buffer.copyOfRange(offset, buffer.size)
                    return buffer.copyOfRange(0, offset)
                }
                marked.add(offset)
                offset += size
            }

            if (marked.isNotEmpty()) {
                val suffix = judge.outerSuffix(marked.map { offset -> buffer.copyOfRange(offset, recordLength(buffer, offset) + offset) })
                when {
                    // Everything from the first marked record is held, so the whole run is judged
                    // again with the next data. heldLastRecord is an offset within held.
                    suffix == null && dropUnjudgedAtEnd -> {
                        held = buffer.copyOfRange(marked.first(), buffer.size)
                        heldLastRecord = marked.last() - marked.first()
                        return buffer.copyOfRange(0, marked.first())
                    }
                    // Example: 3 marked records and a suffix of 2 cut the output at the second
                    // record. Every later pass returns nothing.
                    suffix != null && suffix > 0 -> {
                        ended = true
                        val end = marked[marked.size - suffix]
                        return buffer.copyOfRange(0, end)
                    }
                }
            }
        }

        // Reached when the run is kept: a suffix of 0, or null without dropUnjudgedAtEnd.
        return buffer
    }

    // Releases the held bytes at the end of the stream; with dropUnjudgedAtEnd a trailing
    // Go-sized alert record is dropped.
    fun finish(): ByteArray {
        val trailing = held
        val lastRecord = heldLastRecord
        held = ByteArray(0)
        heldLastRecord = -1
        if (ended || trailing.isEmpty()) return ByteArray(0)
        // Only a 24-byte record ending exactly at the end of held is dropped; anything else is
        // released whole.
        return if (dropUnjudgedAtEnd && lastRecord >= 0 && trailing.size - lastRecord == GO_ALERT_RECORD) {
            trailing.copyOfRange(0, lastRecord)
        } else {
            trailing
        }
    }

    companion object {
        const val GO_ALERT_RECORD = 24
        private const val HEADER = 5
        private const val MAX_RECORD_BODY = 16384 + 256
        const val PADDED_ALERT_RECORD = 40

        /**
         * Checks only the bytes present: content type 20 to 24, major version 3, and a body of at
         * most 16,640 bytes (16,384 + 256).
         */
        private fun plausibleHeader(record: ByteArray, offset: Int, known: Int): Boolean {
            if (1 <= known && (record[offset].toInt() and 0xFF) !in 20..24) return false
            if (2 <= known && record[offset + 1] != 0x03.toByte()) return false
            if (5 <= known &&
                (((record[offset + 3].toInt() and 0xFF) shl 8) or (record[offset + 4].toInt() and 0xFF)) > MAX_RECORD_BODY) return false
            return true
        }
        private fun recordLength(record: ByteArray, offset: Int): Int =
            HEADER + (((record[offset + 3].toInt() and 0xFF) shl 8) or (record[offset + 4].toInt() and 0xFF))
        /**
         * Application data (0x17) with version 0x0303 and a body of 19 or 35 bytes. 5 + 19 = 24
         * and 5 + 35 = 40, the GO_ALERT_RECORD and PADDED_ALERT_RECORD sizes.
         */
        fun alertSized(data: ByteArray, offset: Int): Boolean =
            offset + HEADER <= data.size &&
                data[offset] == 0x17.toByte() &&
                data[offset + 1] == 0x03.toByte() &&
                data[offset + 2] == 0x03.toByte() &&
                data[offset + 3] == 0x00.toByte() &&
                (data[offset + 4] == 19.toByte() || data[offset + 4] == 35.toByte())

        /** A judge that lets a [KLTLS13HandshakeEngine] decide: the earliest index whose trailing
          * run of records the engine takes as alerts gives the count to suppress; 0 if none. */
        fun judgedBy(engine: KLTLS13HandshakeEngine): Judge = Judge { marked ->
            val first = marked.indices.firstOrNull { index -> engine.takeTrailingAlerts(marked.subList(index, marked.size)) }
            if (first != null) marked.size - first else 0
        }
    }
}
