/*
 * Decodes HTTP message bodies into the bytes a script sees. decodedBodyForJS first removes chunked
 * transfer framing with decodeChunked, then undoes gzip or deflate content coding with gunzip or
 * inflate. Each helper returns null on failure, and the caller then keeps the bytes from the stage
 * before.
 */
package com.CalreZa.KLNEKit.Network

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.zip.GZIPInputStream
import java.util.zip.Inflater

object KLHTTPBodyCodec {
    fun inflate(data: ByteArray): ByteArray? =
        inflate(data, noWrap = false) ?: inflate(data, noWrap = true)

    fun inflate(data: ByteArray, noWrap: Boolean): ByteArray? {
        val inflater = Inflater(noWrap)
        try {
            inflater.setInput(data)
            val output = ByteArrayOutputStream(maxOf(64, data.size * 2))
            val buffer = ByteArray(8192)
            while (!inflater.finished()) {
                val length = inflater.inflate(buffer)
                when {
                    length > 0 -> output.write(buffer, 0, length)
                    // No output while the inflater wants more input or a preset dictionary means
                    // the stream is truncated or needs a dictionary, so the attempt fails.
                    inflater.needsInput() || inflater.needsDictionary() -> return null
                }
            }
            return output.toByteArray()
        } catch (_: Exception) {
            return null
        } finally {
            inflater.end()
        }
    }

    fun decodeChunked(data: ByteArray): ByteArray? {
        val output = ByteArrayOutputStream()
        var offset = 0
        // Each pass reads a hex size line, ignoring extensions after a semicolon, then the chunk
        // data and its CRLF. For example, 4 CRLF Wiki CRLF 0 CRLF CRLF writes four bytes, moves
        // offset to 9 and returns at the zero chunk. Trailers after the last chunk are ignored,
        // and running out of data before a zero chunk yields null.
        while (offset < data.size) {
            val lineEnd = data.findCrlf(offset) ?: break
            val sizeToken = String(data, offset, lineEnd - offset, Charsets.ISO_8859_1)
                .substringBefore(';')
                .trim()
            val chunkSize = sizeToken.toIntOrNull(16)?.takeIf { it >= 0 } ?: break
            offset = lineEnd + 2
            if (chunkSize == 0) return output.toByteArray()
            if (chunkSize > data.size - offset) return null
            output.write(data, offset, chunkSize)
            offset += chunkSize + 2
            if (offset > data.size
                || data[offset - 2] != '\r'.code.toByte()
                || data[offset - 1] != '\n'.code.toByte()
            ) return null
        }
        return null
    }

    private fun ByteArray.findCrlf(start: Int): Int? {
        // Stops one byte before the end so that i + 1 stays in range.
        for (i in start until size - 1) {
            if (this[i] == '\r'.code.toByte() && this[i + 1] == '\n'.code.toByte()) {
                return i
            }
        }
        return null
    }

    /** best-effort 的 JS 可见 body：只解 chunked 与 gzip / deflate，未识别或解码失败处退化为 wire body。 */
    fun decodedBodyForJS(data: ByteArray, header: KLHTTPHeader): ByteArray {
        if (data.isEmpty()) {
            return data
        }
        // 先按传输层的 Transfer-Encoding 解 chunked 帧，再按 Content-Encoding 解内容压缩；
        // 顺序反过来就会把 gzip 字节误当成 chunk 帧头。
        val deframed = if (header.transferCoding == HTTPTransferCoding.Chunked) {
            decodeChunked(data) ?: data
        } else {
            data
        }
        return when (header.contentCoding) {
            HTTPContentCoding.GZIP -> gunzip(deframed)
            HTTPContentCoding.Deflate -> inflate(deframed) ?: deframed
            else -> deframed
        } ?: deframed
    }

    fun gunzip(data: ByteArray): ByteArray? = runCatching {
        GZIPInputStream(ByteArrayInputStream(data)).use { it.readBytes() }
    }.getOrNull()
}
