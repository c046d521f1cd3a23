/*
 * Accumulates incoming bytes and serves at most one pending read request at a time. A caller
 * appends data, sets a mode with requestMode and then polls takeSatisfiedChunk. Once the request
 * can be met, that call returns the leading bytes, clears the request and keeps any leftover bytes
 * buffered. The overflow check lets the caller notice when an exact-length or delimiter request
 * cannot fit within the buffered-byte limit.
 */
package com.CalreZa.KLNEKit.Network

import kotlin.math.min

class KLTLS13ReadBuffer {
    private var buffer = ByteArray(0)
    private var mode = Mode.None
    private var target = 0
    private var delimiter = ByteArray(0)
    private var maximumBufferedLength = DEFAULT_MAXIMUM_BUFFERED_BYTES

    enum class Mode {
        None, Any, ExactLength, Delimiter, MaxLength
    }

    fun getMaximumBufferedLength(): Int = maximumBufferedLength

    fun setMaximumBufferedLength(maximumBufferedLength: Int) {
        this.maximumBufferedLength = maximumBufferedLength
    }

    /**
     * True only for exact-length or delimiter requests with a nonzero limit, so a limit of 0 turns
     * the check off; for example, with a limit of 262144 and an ExactLength target of 300000 it
     * reports overflow before any data arrives.
     */
    val isOverflowed: Boolean
        get() = (mode == Mode.ExactLength || mode == Mode.Delimiter) &&
            maximumBufferedLength != 0 &&
            (
                (mode == Mode.ExactLength && target > maximumBufferedLength) ||
                    buffer.size > maximumBufferedLength
                )

    val bufferedLength: Int
        get() = buffer.size

    val hasPendingRequest: Boolean
        get() = mode != Mode.None

    fun appendData(data: ByteArray) {
        if (data.isEmpty()) return
        buffer += data
    }

    fun requestMode(readMode: Mode, target: Int, delimiterBytes: ByteArray?) {
        mode = readMode
        this.target = target
        delimiter = delimiterBytes?.copyOf() ?: ByteArray(0)
    }

    /**
     * Returns null while the request cannot be met, including whenever the buffer is empty; for
     * example, in Delimiter mode with delimiter CR LF and buffered bytes a b CR LF c d, it returns
     * the first four bytes, delimiter included, and keeps c d.
     */
    fun takeSatisfiedChunk(): ByteArray? {
        if (mode == Mode.None || buffer.isEmpty()) return null

        val byteCount = when (mode) {
            Mode.Any -> buffer.size
            Mode.ExactLength -> {
                if (buffer.size < target) return null
                target
            }
            Mode.Delimiter -> {
                val delimiterIndex = indexOf(buffer, delimiter) ?: return null
                delimiterIndex + delimiter.size
            }
            Mode.MaxLength -> min(target, buffer.size)
            Mode.None -> return null
        }

        val chunk = buffer.copyOfRange(0, byteCount)
        buffer = if (byteCount < buffer.size) buffer.copyOfRange(byteCount, buffer.size) else ByteArray(0)
        // The request is satisfied; unread bytes stay buffered.
        mode = Mode.None
        target = 0
        delimiter = ByteArray(0)
        return chunk
    }

    fun reset() {
        buffer = ByteArray(0)
        mode = Mode.None
        target = 0
        delimiter = ByteArray(0)
    }

    /**
     * Brute-force scan that returns the first matching start index; an empty needle matches at 0,
     * so a Delimiter request without delimiter bytes yields an empty chunk and clears the request.
     */
    private fun indexOf(haystack: ByteArray, needle: ByteArray): Int? {
        if (needle.isEmpty()) return 0
        if (needle.size > haystack.size) return null

        for (start in 0..(haystack.size - needle.size)) {
            var index = 0
            while (index < needle.size) {
                if (haystack[start + index] != needle[index]) break
                index += 1
            }
            if (index == needle.size) return start
        }
        return null
    }

    companion object {
        const val DEFAULT_MAXIMUM_BUFFERED_BYTES = 256 * 1024
    }
}
