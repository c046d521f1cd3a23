/*
 * Splits a byte stream into Mango UDP frames using their 2-byte length prefixes, carrying partial
 * frames in buffer across feed calls. Each feed appends the new bytes and returns only the frames
 * completed so far. A datagram frame whose address fails to parse, any unknown kind, and bodies
 * shorter than 5 bytes are consumed silently without producing a frame.
 */
package com.CalreZa.KLNEKit.Network

/**
 * Reads Mango UDP frames from a byte stream, keeping incomplete frames buffered.
 */
internal class KLMonoMangoFrameReader {
    private var buffer = ByteArray(0)

    fun feed(data: ByteArray): List<KLMonoMangoFrame> {
        // Each call copies the whole retained tail plus the new data into a fresh array.
        buffer = buffer + data
        val frames = mutableListOf<KLMonoMangoFrame>()
        var offset = 0

        // At least two bytes are needed before the body length can be read.
        while (buffer.size - offset >= 2) {
            val length = KLMonoMangoWire.readUInt16(buffer, offset)
            if (buffer.size - offset - 2 < length) break // Guard offset: if partial frame, we keep offset and rebuild buffer later
            val bodyStart = offset + 2
            val bodyEnd = bodyStart + length
            // A body under 5 bytes cannot hold a flow ID and kind, so it is skipped whole.
            offset = if (length < 5) {
                bodyEnd
            } else {
                // Reassembles the unsigned 32-bit big-endian flow ID written by flowIDBytes, so it
                // is never negative.
                val flowID = ((buffer[bodyStart].toLong() and 0xFF) shl 24) or
                    ((buffer[bodyStart + 1].toLong() and 0xFF) shl 16) or
                    ((buffer[bodyStart + 2].toLong() and 0xFF) shl 8) or
                    (buffer[bodyStart + 3].toLong() and 0xFF)
                val kindByte = buffer[bodyStart + 4].toInt() and 0xFF
                when (kindByte) {
                    KLMonoMangoFrameKind.Datagram.byte -> {
                        val payloadOffset = bodyStart + 5
                        // The datagram body holds the address first, and parseAddress's nextOffset
                        // marks where the datagram data starts.
                        val payload = buffer.copyOfRange(payloadOffset, bodyEnd)
                        KLMonoMangoWire.parseAddress(payload, 0)?.let { address ->
                            frames.add(
                                KLMonoMangoFrame(
                                    flowID = flowID,
                                    kind = KLMonoMangoFrameKind.Datagram,
                                    host = address.host,
                                    port = address.port,
                                    payload = payload.copyOfRange(address.nextOffset, payload.size)
                                )
                            )
                        }
                        bodyEnd
                    }
                    KLMonoMangoFrameKind.Close.byte -> {
                        // A 5-byte close body reports reason 0, and a longer one uses its sixth
                        // byte as a code from 0 to 255.
                        val closeCode = if (length > 5) buffer[bodyStart + 5].toInt() and 0xFF else 0
                        frames.add(
                            KLMonoMangoFrame(
                                flowID = flowID,
                                kind = KLMonoMangoFrameKind.Close,
                                reason = closeCode
                            )
                        )
                        bodyEnd
                    }
                    else -> bodyEnd
                }
            }
        }

        // Drops the consumed bytes, so a 20-byte buffer holding one frame of 2 + 10 bytes keeps
        // its last 8 bytes for the next feed.
        if (offset > 0) {
            buffer = buffer.copyOfRange(offset, buffer.size)
        }
        return frames
    }
}
