package com.CalreZa.KLNEKit.AdapterSocket.WireGuard.BoringTun.crypto

/**
 * A wrapper to provide security-conscious handling of sensitive byte data.
 */
class SecureBuffer private constructor(private var bytes: ByteArray) {

    /**
     * The fixed count of bytes in this container.
     */
    val count: Int
        get() = bytes.size

    /**
     * Wipes the container on deallocation.
     */
    fun finalize() {
        wipe()
    }

    /**
     * Wipes the container. Note: Kotlin/Android does not have guaranteed memory wiping,
     * but we set the array to all zeros.
     */
    fun wipe() {
        // Zeroes only this array. Copies from copyBytes and any references retained from withBytes
        // keep their contents.
        java.util.Arrays.fill(bytes, 0)
    }

    /**
     * Provide safe and controlled access to the raw buffer via a cryptographic scope.
     */
    fun <R> withBytes(body: (ByteArray) -> R): R = body(bytes)

    /**
     * Provide safe and controlled mutable access to the raw buffer via a cryptographic scope.
     */
    fun <R> withMutableBytes(body: (ByteArray) -> R): R = body(bytes)

    /**
     * Copies the safe internal buffer to a new buffer.
     * NOTE: The new buffer is not automatically wiped!
     */
    fun copyBytes(): ByteArray = bytes.copyOf()

    companion object {
        /**
         * Allocate a new byte array of N bytes
         */
        fun allocate(byteCount: Int): SecureBuffer {
            // Zero-length buffers are rejected, so count is always positive.
            require(byteCount > 0) { "SecureBuffer count must be positive" }
            return SecureBuffer(ByteArray(byteCount))
        }

        fun copy(data: ByteArray): SecureBuffer {
            require(data.isNotEmpty()) { "SecureBuffer cannot copy empty data" }
            // The input is copied, so the caller's array stays separate and is not wiped with this
            // buffer.
            return SecureBuffer(data.copyOf())
        }

        /**
         * A constant-time comparison of two ByteArrays.
         */
        fun constantTimeEqual(a: ByteArray, b: ByteArray): Boolean {
            // A length mismatch returns early, so only comparing equal-length contents takes
            // constant time.
            if (a.size != b.size) return false
            var diff = 0
            for (i in a.indices) {
                // Differences are OR-ed together with no early exit, so timing does not depend on
                // where the first mismatch occurs.
                diff = diff or (a[i].toInt() xor b[i].toInt())
            }
            return diff == 0
        }

        /**
         * A constant-time comparison of two SecureBuffers.
         */
        fun constantTimeEqual(a: SecureBuffer, b: SecureBuffer): Boolean {
            return constantTimeEqual(a.bytes, b.bytes)
        }
    }
}
