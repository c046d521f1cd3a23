package com.CalreZa.KLNEKit.Network

import java.io.OutputStream

/**
 * Tracks how many body bytes have been written to output and enforces maximumResponseSize.
 */
internal class ResponseBodyWriter(
    private val output: OutputStream,
    private val maximumResponseSize: Long?
) {
    var size: Long = 0
        private set

    // Checks that appending `length` bytes is non-negative, does not overflow
    // and stays within the response size limit.
    fun ensureCanAppend(length: Long) {
        if (length < 0) throw KLURLSessionProtocolException("Negative HTTP body length")
        val nextSize = size + length
        // A sum that wrapped past Long.MAX_VALUE comes out smaller than size, which is how
        // overflow is caught.
        if (nextSize < size) throw KLURLSessionProtocolException("HTTP body length overflow")
        enforceResponseLimit(nextSize, maximumResponseSize)
    }

    fun write(bytes: ByteArray, offset: Int, length: Int) {
        val nextSize = size + length.toLong()
        // The limit is checked before writing, so a chunk over the limit
        // never reaches the stream.
        ensureCanAppend(length.toLong())
        output.write(bytes, offset, length)
        // size advances only after the write returns, so a throwing write leaves it unchanged.
        size = nextSize
    }
}
