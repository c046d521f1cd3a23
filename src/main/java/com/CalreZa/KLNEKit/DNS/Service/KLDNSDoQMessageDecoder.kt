/*
 * Reassembles exactly one length-prefixed DNS message from a DoQ response stream. appendData
 * collects chunks until the two-byte prefix and the whole body are present, then returns that
 * message and sets isComplete. Any violation stores a KLDNSDoQProtocolException in protocolError
 * and drops the retained bytes. After that, and after completion, calls return an empty list.
 */
package com.CalreZa.KLNEKit.DNS.Service


internal class KLDNSDoQMessageDecoder {
    private var buffer = ByteArray(0)
    var isComplete: Boolean = false
        private set
    var protocolError: Exception? = null
        private set

    /**
     * Number of bytes currently held while waiting for a complete frame.
     */
    val retainedByteCount: Int get() = buffer.size

    fun appendData(data: ByteArray): List<ByteArray> {
        if (protocolError != null) return emptyList()
        if (isComplete) {
            if (data.isNotEmpty()) {
                fail("DoQ response contained data after its DNS message")
            }
            return emptyList()
        }
        // The limit check is written as a subtraction so the sum cannot overflow. For example,
        // with 65,000 bytes held, a chunk larger than 537 bytes fails.
        val currentBytes = buffer.size.coerceAtMost(MAXIMUM_FRAME_BYTES)
        if (data.size > MAXIMUM_FRAME_BYTES - currentBytes) {
            fail("DoQ response exceeded its retained-byte limit")
            return emptyList()
        }
        if (data.isNotEmpty()) buffer += data.copyOf()
        if (buffer.size < 2) return emptyList()
        // Two-byte big-endian length prefix
        val declaredLength = ((buffer[0].toInt() and 0xff) shl 8) or (buffer[1].toInt() and 0xff)
        // A declared length below 12 cannot hold a DNS header, so the frame is rejected before its
        // body is awaited.
        if (declaredLength < MINIMUM_DNS_MESSAGE_BYTES) {
            fail("DoQ response frame length $declaredLength is smaller than a DNS header")
            return emptyList()
        }
        val frameLength = 2 + declaredLength
        if (buffer.size < frameLength) return emptyList()
        // Each response carries exactly one message. Bytes beyond 2 plus the declared length are
        // an error, not the start of a second frame.
        if (buffer.size != frameLength) {
            fail("DoQ response contained trailing bytes or more than one DNS message")
            return emptyList()
        }
        val message = buffer.copyOfRange(2, frameLength)
        buffer = ByteArray(0)
        isComplete = true
        return listOf(message)
    }

    /**
     * Lets an outside budget holder abort this decoder through the same path as a protocol error.
     */
    internal fun failRetainedByteBudget() {
        fail("Global DoQ decoder retained-byte budget was exhausted")
    }

    private fun fail(message: String) {
        // Only the first error is kept, and later failures leave it unchanged.
        if (protocolError != null) return
        protocolError = KLDNSDoQProtocolException(message)
        buffer = ByteArray(0)
    }

    private companion object {
        const val MINIMUM_DNS_MESSAGE_BYTES = 12
        /**
         * This is the largest frame the two-byte prefix allows: 2 + 65,535.
         */
        const val MAXIMUM_FRAME_BYTES = 65_537
    }
}
