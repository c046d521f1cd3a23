/*
 * Pulls the payload bytes of type-0 frames out of a byte stream of varint type and length headers,
 * however the stream is split into chunks. Partial headers stay buffered and the rest of an open
 * frame carries over between calls, so chunks must be fed in stream order.
 */
package com.CalreZa.KLNEKit.AdapterSocket.MASQUE

import java.io.ByteArrayOutputStream

class KLMASQUEDataFrameReader {
    private var buffer = ByteArray(0)
    private var frameRemaining = 0L
    private var frameIsData = false

    fun feed(data: ByteArray): ByteArray {
        if (data.isNotEmpty()) {
            buffer = buffer + data
        }
        val output = ByteArrayOutputStream()
        var offset = 0
        while (offset < buffer.size) {
            if (frameRemaining > 0L) {
                // With 10 bytes left in the frame but 4 buffered, this copies 4 and leaves 6 for
                // later calls.
                val toCopy = minOf(frameRemaining, (buffer.size - offset).toLong()).toInt()
                if (frameIsData) {
                    output.write(buffer, offset, toCopy)
                }
                offset += toCopy
                frameRemaining -= toCopy.toLong()
                continue
            }
            // A null decode stops parsing, and the unread header bytes stay buffered for the next
            // feed.
            val type = KLMASQUEProtocol.decodeVarint(buffer, offset) ?: break
            val length = KLMASQUEProtocol.decodeVarint(buffer, offset + type.consumed) ?: break
            offset += type.consumed + length.consumed
            frameRemaining = length.value
            // Only frames of type 0 carry payload data; others are skipped
            frameIsData = type.value == 0L
        }
        if (offset > 0) {
            buffer = buffer.copyOfRange(offset, buffer.size)
        }
        return output.toByteArray()
    }
}
