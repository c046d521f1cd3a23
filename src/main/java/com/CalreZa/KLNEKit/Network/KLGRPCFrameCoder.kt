/*
 * Reassembles gRPC messages from byte feeds that may be split at any point, splits each finished
 * payload into byte chunks queued for nextFrame, and builds such messages in the other direction
 * through the companion encoders. feedBytes fills the 5-byte header, then a payload buffer sized
 * from that header, and hands the full buffer to decodePayload. All mutable state is guarded by
 * the instance monitor. On failure the first error is kept in decoderError, partial and queued
 * data are dropped, and later feeds do nothing until reset is called. Byte caps are smaller when
 * runtime properties suggest Android.
 */
package com.CalreZa.KLNEKit.Network

import java.io.ByteArrayOutputStream

/**
 * Decodes gRPC message frames whose payloads are protobuf hunks made up of
 * field-1 byte chunks.
 *
 * Streams start with 5-byte gRPC headers. Encoded payloads wrap each chunk
 * as field 1 in a protobuf hunk before framing.
 *
 * With [multiMode] every field-1 chunk of a payload is delivered separately
 * via [nextFrame]; otherwise only the last field-1 chunk of each payload is
 * delivered.
 */
class KLGRPCFrameCoder(private val multiMode: Boolean = true) {
    /**
     * Decoded varint value plus the index of the first byte after it.
     */
    data class VarintResult(val value: Long, val nextOffset: Int)

    /**
     * Holds a header that arrived across feeds; headerBytes stays at 5 while its payload is still
     * filling.
     */
    private val header = ByteArray(GRPC_HEADER_LENGTH)
    private var headerBytes = 0
    /**
     * Null until a complete header has passed preparePayload.
     */
    private var payload: ByteArray? = null
    private var payloadBytes = 0
    private val pendingFrames = ArrayDeque<ByteArray>()
    /**
     * Running total of queued frame sizes, checked against MAXIMUM_MESSAGE_BYTES before new frames
     * are queued.
     */
    private var pendingFrameBytes = 0
    /**
     * Once set, feedBytes ignores input until reset clears it.
     */
    var decoderError: KLGRPCFrameCoderException? = null
        private set

    @Synchronized
    fun feedBytes(data: ByteArray) {
        if (decoderError != null || data.isEmpty()) return
        if (data.size > MAXIMUM_FEED_BYTES) {
            fail(KLGRPCFrameTooLargeException("gRPC input exceeded its snapshot limit"))
            return
        }
        // Decoding reads a copy, so later changes to the caller's array cannot alter it mid-loop.
        val chunk = data.copyOf()
        var index = 0
        // One feed may finish several messages and start another; each pass completes at most one
        // header and one payload.
        while (index < chunk.size && decoderError == null) {
            if (headerBytes < GRPC_HEADER_LENGTH) {
                val copyLength = minOf(
                    GRPC_HEADER_LENGTH - headerBytes,
                    chunk.size - index,
                )
                chunk.copyInto(
                    destination = header,
                    destinationOffset = headerBytes,
                    startIndex = index,
                    endIndex = index + copyLength,
                )
                headerBytes += copyLength
                index += copyLength
                // The header is still incomplete, so wait for more bytes on a later feed.
                if (headerBytes < GRPC_HEADER_LENGTH) return
                // preparePayload has already recorded the failure.
                if (!preparePayload()) return
            }

            val payloadBuffer = payload ?: return
            // A zero-length message gives copyLength 0 and a full buffer at once; decodePayload
            // then queues nothing.
            val copyLength = minOf(payloadBuffer.size - payloadBytes, chunk.size - index)
            if (copyLength > 0) {
                chunk.copyInto(
                    destination = payloadBuffer,
                    destinationOffset = payloadBytes,
                    startIndex = index,
                    endIndex = index + copyLength,
                )
                payloadBytes += copyLength
                index += copyLength
            }
            if (payloadBytes == payloadBuffer.size) {
                // The payload is one protobuf hunk of field-1 chunks; split it
                // into pending frames.
                if (!decodePayload(payloadBuffer)) return
                // The next unread byte starts a fresh header.
                resetCurrentMessage()
            }
        }
    }

    @Synchronized
    fun hasBufferedData(): Boolean = headerBytes > 0 || pendingFrames.isNotEmpty()

    fun nextFrame(): ByteArray? = synchronized(this) {
        val next = pendingFrames.removeFirstOrNull() ?: return null
        // Keeps the total from going below zero.
        pendingFrameBytes = (pendingFrameBytes - next.size).coerceAtLeast(0)
        next
    }

    @Synchronized
    fun reset() {
        // This is the only way to clear decoderError and resume decoding.
        resetCurrentMessage()
        pendingFrames.clear()
        pendingFrameBytes = 0
        decoderError = null
    }

    private fun preparePayload(): Boolean {
        // The first header byte is the compression flag; only uncompressed messages are accepted.
        if ((header[0].toInt() and 0xFF) != COMPRESSION_NONE) {
            fail(KLGRPCMalformedFrameException("Unsupported gRPC compression flag"))
            return false
        }
        // Big-endian unsigned length, e.g. 00 00 01 00 gives 256; it is read as Long and checked
        // before toInt.
        val length = uint32At(header, offset = 1)
        if (length > MAXIMUM_MESSAGE_BYTES) {
            fail(KLGRPCFrameTooLargeException("gRPC message exceeded its limit"))
            return false
        }
        payload = ByteArray(length.toInt())
        payloadBytes = 0
        return true
    }

    private fun resetCurrentMessage() {
        headerBytes = 0
        payload = null
        payloadBytes = 0
    }

    private fun fail(error: KLGRPCFrameCoderException) {
        // Later errors never overwrite the first one.
        if (decoderError == null) decoderError = error
        resetCurrentMessage()
        pendingFrames.clear()
        pendingFrameBytes = 0
    }

    /**
     * Walks the payload's protobuf fields, skipping all except tag 10. Returns false only after
     * fail has run, which tells feedBytes to stop.
     */
    private fun decodePayload(bytes: ByteArray): Boolean {
        var offset = 0
        var fieldCount = 0
        var pendingPayloadDataCount = 0
        var lastPayloadOffset = 0
        var lastPayloadLength = 0
        // Frames of this payload are committed only once the whole payload is
        // valid; their bytes already count toward the cap before that.
        val tentativeNewFrames = ArrayList<ByteArray>()
        var tentativeNewBytes = 0
        while (offset < bytes.size) {
            val keyResult = readVarint(bytes, offset)
            // A negative value means the varint set bit 63.
            if (keyResult == null || keyResult.value < 0) {
                fail(KLGRPCMalformedFrameException("Invalid protobuf key in gRPC payload"))
                return false
            }
            offset = keyResult.nextOffset
            // A key is field number shifted left by 3, OR-ed with the wire type, so 0x0A is field
            // 1 with wire type 2.
            val fieldNumber = keyResult.value ushr 3
            val wireType = (keyResult.value and 0x07).toInt()
            if (fieldNumber == 0L || fieldNumber > MAXIMUM_PROTOBUF_FIELD_NUMBER) {
                fail(KLGRPCMalformedFrameException("Invalid protobuf field number in gRPC payload"))
                return false
            }
            fieldCount += 1
            // Skipped unknown fields also count toward this limit.
            if (fieldCount > MAXIMUM_PENDING_FRAME_COUNT) {
                fail(KLGRPCFrameLimitException("Too many protobuf fields in gRPC payload"))
                return false
            }
            // Field 1 with any other wire type is skipped as unknown rather than taken as a chunk.
            if (keyResult.value != PROTOBUF_BYTES_TAG) {
                val nextOffset = skipProtobufField(bytes, offset, fieldNumber, wireType, depth = 0)
                if (nextOffset == null) {
                    fail(KLGRPCMalformedFrameException("Invalid unknown protobuf field in gRPC payload"))
                    return false
                }
                offset = nextOffset
                continue
            }

            val lengthResult = readVarint(bytes, offset)
            if (lengthResult == null || lengthResult.value < 0 || lengthResult.value > Int.MAX_VALUE) {
                fail(KLGRPCMalformedFrameException("Invalid protobuf length in gRPC payload"))
                return false
            }
            offset = lengthResult.nextOffset
            val payloadLength = lengthResult.value.toInt()
            // Written as a subtraction so offset plus length cannot overflow.
            if (payloadLength > bytes.size - offset) {
                fail(KLGRPCMalformedFrameException("Truncated protobuf bytes field"))
                return false
            }
            pendingPayloadDataCount += 1
            if (multiMode) {
                // Frames already queued and this payload's tentative frames share one count limit.
                if (pendingFrames.size + tentativeNewFrames.size >= MAXIMUM_PENDING_FRAME_COUNT) {
                    fail(KLGRPCFrameLimitException("Too many pending gRPC frames"))
                    return false
                }
                val frameCap = MAXIMUM_MESSAGE_BYTES
                val currentFramed = (pendingFrameBytes + tentativeNewBytes).coerceAtMost(frameCap)
                // With a 16 MiB cap and 15 MiB already counted, a 2 MiB chunk exceeds the 1 MiB
                // left and fails.
                if (payloadLength > frameCap - currentFramed) {
                    fail(KLGRPCFrameTooLargeException("Pending gRPC payload exceeded its limit"))
                    return false
                }
                tentativeNewFrames.add(bytes.copyOfRange(offset, offset + payloadLength))
                tentativeNewBytes += payloadLength
            } else {
                // Only the position of the latest chunk is kept; earlier chunks are overwritten.
                lastPayloadOffset = offset
                lastPayloadLength = payloadLength
            }
            offset += payloadLength
        }

        // If the payload has no field-1 chunk, nothing is queued.
        if (!multiMode && pendingPayloadDataCount > 0) {
            if (pendingFrames.size >= MAXIMUM_PENDING_FRAME_COUNT) {
                fail(KLGRPCFrameLimitException("Too many pending gRPC frames"))
                return false
            }
            val frameCap = MAXIMUM_MESSAGE_BYTES
            val currentFramed = pendingFrameBytes.coerceAtMost(frameCap)
            if (lastPayloadLength > frameCap - currentFramed) {
                fail(KLGRPCFrameTooLargeException("Pending gRPC payload exceeded its limit"))
                return false
            }
            val payload = bytes.copyOfRange(lastPayloadOffset, lastPayloadOffset + lastPayloadLength)
            tentativeNewFrames.add(payload)
            tentativeNewBytes += payload.size
        }
        // Reached only when the whole payload is valid, so a bad payload queues none of its
        // frames.
        pendingFrames.addAll(tentativeNewFrames)
        pendingFrameBytes += tentativeNewBytes
        return true
    }

    /**
     * Returns the offset just past the field's value, or null if the value is truncated or
     * invalid.
     */
    private fun skipProtobufField(
        bytes: ByteArray,
        start: Int,
        fieldNumber: Long,
        wireType: Int,
        depth: Int,
    ): Int? = when (wireType) {
        // Wire types are 0 varint, 1 fixed64, 2 length-delimited, 3 group start and 5 fixed32.
        // Wire type 4 and the values 6 and 7 fall through to null.
        0 -> readVarint(bytes, start)?.nextOffset
        1 -> if (bytes.size - start >= 8) start + 8 else null
        2 -> {
            val lengthResult = readVarint(bytes, start) ?: return null
            if (lengthResult.value < 0 || lengthResult.value > Int.MAX_VALUE) {
                null
            } else {
                val length = lengthResult.value.toInt()
                if (length > bytes.size - lengthResult.nextOffset) {
                    null
                } else {
                    lengthResult.nextOffset + length
                }
            }
        }

        3 -> {
            // The depth limit bounds recursion through nested groups.
            if (depth >= MAXIMUM_PROTOBUF_GROUP_DEPTH) {
                null
            } else {
                var offset = start
                var completed = false
                while (offset < bytes.size) {
                    val keyResult = readVarint(bytes, offset) ?: break
                    if (keyResult.value < 0) break
                    offset = keyResult.nextOffset
                    val nestedField = keyResult.value ushr 3
                    val nestedWireType = (keyResult.value and 0x07).toInt()
                    if (nestedField == 0L || nestedField > MAXIMUM_PROTOBUF_FIELD_NUMBER) break
                    if (nestedWireType == 4) {
                        // A group ends only on an end-group key with the same field number; any
                        // other end tag is invalid.
                        completed = nestedField == fieldNumber
                        break
                    }
                    offset = skipProtobufField(bytes, offset, nestedField, nestedWireType, depth + 1) ?: break
                }
                if (completed) offset else null
            }
        }
        5 -> if (bytes.size - start >= 4) start + 4 else null
        else -> null
    }

    /**
     * Little-endian base-128: bytes AC 02 give 0x2C + (0x02 shl 7) = 300. Returns null if the
     * varint is truncated or longer than 10 bytes.
     */
    private fun readVarint(bytes: ByteArray, start: Int): VarintResult? {
        var value = 0L
        var shift = 0
        var offset = start
        repeat(PROTOBUF_VARINT_MAX_BYTES) {
            if (offset >= bytes.size) return null
            val octet = bytes[offset].toInt() and 0xFF
            // The tenth byte lands at shift 63, so it may carry only bit 0 without overflowing 64
            // bits.
            if (shift == 63 && (octet and 0xFE) != 0) return null
            value = value or ((octet and 0x7F).toLong() shl shift)
            offset += 1
            if ((octet and 0x80) == 0) return VarintResult(value, offset)
            shift += 7
        }
        return null
    }

    companion object {
        private const val GRPC_HEADER_LENGTH = 5
        private const val COMPRESSION_NONE = 0
        /**
         * Key for field 1 with wire type 2: (1 shl 3) or 2.
         */
        private const val PROTOBUF_BYTES_TAG = 10L
        /**
         * Largest protobuf field number, 2^29 - 1.
         */
        private const val MAXIMUM_PROTOBUF_FIELD_NUMBER = 536_870_911L
        private const val MAXIMUM_PROTOBUF_GROUP_DEPTH = 64
        private const val MAXIMUM_PENDING_FRAME_COUNT = 4_096
        private val MAXIMUM_MESSAGE_BYTES = if (isAndroidRuntime()) {
            // Smaller message cap on Android runtimes.
            4 * 1_024 * 1_024
        } else {
            16 * 1_024 * 1_024
        }
        /**
         * With the 16 MiB cap a single feed may hold at most 33,554,442 bytes.
         */
        private val MAXIMUM_FEED_BYTES = 2 * MAXIMUM_MESSAGE_BYTES + 10

        private fun isAndroidRuntime(): Boolean {
            val runtime = System.getProperty("java.runtime.name").orEmpty().lowercase()
            val vm = System.getProperty("java.vm.name").orEmpty().lowercase()
            return runtime.contains("android") ||
                vm.contains("dalvik") ||
                vm.contains("art")
        }

        /**
         * Wraps one chunk as field 1 and frames it; returns null if the result would exceed the
         * message cap.
         */
        fun encodeFrame(data: ByteArray): ByteArray? {
            val body = ByteArrayOutputStream()
            if (!appendHunk(data, body)) return null
            return encodeGrpcMessage(body.toByteArray())
        }

        fun encodeMultiFrame(chunks: List<ByteArray>): ByteArray? {
            // Matches the decoder's field-count limit.
            if (chunks.size > MAXIMUM_PENDING_FRAME_COUNT) return null
            val body = ByteArrayOutputStream()
            for (chunk in chunks) {
                if (!appendHunk(chunk, body)) return null
            }
            return encodeGrpcMessage(body.toByteArray())
        }

        private fun appendHunk(data: ByteArray, output: ByteArrayOutputStream): Boolean {
            // Tag byte plus length varint plus data; a 300-byte chunk needs 1 + 2 + 300 = 303
            // bytes.
            val hunkBodyLength = 1L + varintLength(data.size.toLong()) + data.size.toLong()
            // Compares against the space left instead of adding, so the sum cannot overflow.
            if (hunkBodyLength > MAXIMUM_MESSAGE_BYTES ||
                output.size().toLong() > MAXIMUM_MESSAGE_BYTES - hunkBodyLength
            ) {
                return false
            }
            output.write(PROTOBUF_BYTES_TAG.toInt())
            writeVarint(data.size.toLong(), output)
            output.write(data)
            return true
        }

        private fun encodeGrpcMessage(body: ByteArray): ByteArray? {
            if (body.size > MAXIMUM_MESSAGE_BYTES) return null
            // Layout is a zero flag byte, a 4-byte big-endian length, then the body.
            return ByteArray(GRPC_HEADER_LENGTH + body.size).also { framed ->
                framed[0] = COMPRESSION_NONE.toByte()
                writeUInt32(body.size, framed, offset = 1)
                body.copyInto(framed, destinationOffset = GRPC_HEADER_LENGTH)
            }
        }

        private fun uint32At(bytes: ByteArray, offset: Int): Long {
            return ((bytes[offset].toLong() and 0xFFL) shl 24) or
                ((bytes[offset + 1].toLong() and 0xFFL) shl 16) or
                ((bytes[offset + 2].toLong() and 0xFFL) shl 8) or
                (bytes[offset + 3].toLong() and 0xFFL)
        }

        private fun writeUInt32(value: Int, target: ByteArray, offset: Int) {
            target[offset] = ((value ushr 24) and 0xFF).toByte()
            target[offset + 1] = ((value ushr 16) and 0xFF).toByte()
            target[offset + 2] = ((value ushr 8) and 0xFF).toByte()
            target[offset + 3] = (value and 0xFF).toByte()
        }

        /**
         * 127 needs 1 byte, 128 needs 2, and 16,384 needs 3.
         */
        private fun varintLength(value: Long): Int {
            var remaining = value
            var length = 1
            while (remaining > 0x7F) {
                remaining = remaining ushr 7
                length += 1
            }
            return length
        }

        private fun writeVarint(value: Long, output: ByteArrayOutputStream) {
            var remaining = value
            // Writes the low 7 bits first, setting 0x80 on every byte except the last.
            while (remaining > 0x7F) {
                output.write(((remaining and 0x7F) or 0x80).toInt())
                remaining = remaining ushr 7
            }
            output.write((remaining and 0x7F).toInt())
        }

        private const val PROTOBUF_VARINT_MAX_BYTES = 10
    }
}
