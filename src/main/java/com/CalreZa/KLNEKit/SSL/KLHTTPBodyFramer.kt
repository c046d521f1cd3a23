package com.CalreZa.KLNEKit.SSL

import com.CalreZa.KLNEKit.Network.KLHTTPHeader
import java.util.Locale

/**
 * Tells where one HTTP/1.x message body ends in a byte stream: by Content-Length, by chunked
 * framing (chunk lines and trailers count as body bytes) or, for a response with neither, at the
 * close of the connection. [consume] takes the bytes that belong to the body and leaves the rest,
 * which belongs to the next message.
 */
class KLHTTPBodyFramer private constructor(private val mode: Mode, private var remaining: Long) {
    private enum class Mode { Empty, Length, Chunked, Close }

    private enum class ChunkState { Size, Data, DataCR, DataLF, Trailer, Done }

    private var chunkState = ChunkState.Size
    private val line = StringBuilder()

    /** The whole body has passed. A close-delimited body is never complete before the close. */
    val isComplete: Boolean
        get() = when (mode) {
            Mode.Empty -> true
            Mode.Length -> remaining <= 0L
            Mode.Chunked -> chunkState == ChunkState.Done
            Mode.Close -> false
        }

    /** The body runs until the connection closes. */
    val isDelimitedByClose: Boolean
        get() = mode == Mode.Close

    /** Takes body bytes from [data] starting at [offset]; returns how many belong to this body. */
    fun consume(data: ByteArray, offset: Int): Int {
        val available = (data.size - offset).coerceAtLeast(0)
        return when (mode) {
            Mode.Empty -> 0
            Mode.Close -> available
            Mode.Length -> {
                val taken = minOf(available.toLong(), remaining).toInt()
                remaining -= taken
                taken
            }
            Mode.Chunked -> consumeChunked(data, offset, available)
        }
    }

    private fun consumeChunked(data: ByteArray, offset: Int, available: Int): Int {
        var index = offset
        val end = offset + available
        while (index < end && chunkState != ChunkState.Done) {
            when (chunkState) {
                ChunkState.Size -> {
                    val byte = data[index++].toInt() and 0xFF
                    if (byte == LF) {
                        // "1a;ext=1" gives 26; a malformed size ends the body here.
                        val size = line.toString().substringBefore(';').trim().toLongOrNull(16)
                        line.setLength(0)
                        when {
                            size == null || size < 0L -> chunkState = ChunkState.Done
                            size == 0L -> chunkState = ChunkState.Trailer
                            else -> {
                                remaining = size
                                chunkState = ChunkState.Data
                            }
                        }
                    } else if (byte != CR) {
                        line.append(byte.toChar())
                    }
                }
                ChunkState.Data -> {
                    val taken = minOf((end - index).toLong(), remaining).toInt()
                    index += taken
                    remaining -= taken
                    if (remaining == 0L) chunkState = ChunkState.DataCR
                }
                ChunkState.DataCR -> {
                    val byte = data[index++].toInt() and 0xFF
                    chunkState = if (byte == CR) ChunkState.DataLF else if (byte == LF) ChunkState.Size else ChunkState.Done
                }
                ChunkState.DataLF -> {
                    index++
                    chunkState = ChunkState.Size
                }
                ChunkState.Trailer -> {
                    val byte = data[index++].toInt() and 0xFF
                    if (byte == LF) {
                        // An empty line ends the trailers and the body.
                        if (line.isEmpty()) chunkState = ChunkState.Done
                        line.setLength(0)
                    } else if (byte != CR) {
                        line.append(byte.toChar())
                    }
                }
                ChunkState.Done -> Unit
            }
        }
        return index - offset
    }

    companion object {
        private const val CR = 13
        private const val LF = 10

        /** A request has a body only with Transfer-Encoding: chunked or a Content-Length. */
        fun forRequest(header: KLHTTPHeader): KLHTTPBodyFramer =
            framed(header) ?: KLHTTPBodyFramer(Mode.Empty, 0L)

        /**
         * A response to HEAD, and 1xx, 204 and 304 responses have no body; any other without
         * framing runs until the close.
         */
        fun forResponse(header: KLHTTPHeader, request: KLHTTPHeader?): KLHTTPBodyFramer {
            val code = header.code ?: 0
            if (request?.method.equals("HEAD", ignoreCase = true) || code in 100..199 || code == 204 || code == 304) {
                return KLHTTPBodyFramer(Mode.Empty, 0L)
            }
            return framed(header) ?: KLHTTPBodyFramer(Mode.Close, 0L)
        }

        private fun framed(header: KLHTTPHeader): KLHTTPBodyFramer? {
            val encoding = header.headersFor("Transfer-Encoding").orEmpty().joinToString(",").lowercase(Locale.ROOT)
            if (encoding.split(',').any { it.trim() == "chunked" }) return KLHTTPBodyFramer(Mode.Chunked, 0L)
            val length = header.headerFor("Content-Length")?.trim()?.toLongOrNull() ?: return null
            return if (length <= 0L) KLHTTPBodyFramer(Mode.Empty, 0L) else KLHTTPBodyFramer(Mode.Length, length)
        }
    }
}
