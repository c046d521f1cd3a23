/*
 * Limits how many TUN write submissions, and how many bytes, may wait at once. reserve takes a
 * slot and hands back a Reservation whose release gives it back. All counters sit under one lock.
 * On the first overflow the admission closes for good, and only that one Decision asks the caller
 * to close the connection.
 */
package com.CalreZa.KLNEKit.TUN.TCP

import java.util.concurrent.atomic.AtomicBoolean

class KLTUNWriteSubmissionAdmission(
    private val countLimit: Int = 4096,
    private val byteLimit: Int = 409600
) {
    data class Snapshot(
        val count: Int,
        val bytes: Int,
        val closed: Boolean
    )

    data class Decision(
        val reservation: Reservation?,
        val shouldCloseConnection: Boolean
    )

    inner class Reservation internal constructor(
        private val length: Int
    ) {
        private val released = AtomicBoolean(false)

        fun release() {
            // compareAndSet turns repeat release calls into no-ops, so the counters for one
            // reservation go down at most once.
            if (released.compareAndSet(false, true)) {
                this@KLTUNWriteSubmissionAdmission.release(length)
            }
        }
    }

    private val lock = Any()
    private var queuedCount = 0
    private var queuedBytes = 0
    private var closed = false
    private var failureClaimed = false

    /**
     * A zero-length request still uses one slot against countLimit. Example: with 409600 as the
     * byte limit and 409000 bytes queued, the capacity is 600, so a 600-byte request is admitted
     * and a 601-byte one fails.
     */
    fun reserve(length: Int): Decision {
        require(length >= 0) { "Write submission length must not be negative" }
        synchronized(lock) {
            if (closed) {
                // After close() or an earlier overflow, new requests are turned away quietly,
                // because any closing has already been claimed or asked for.
                return Decision(reservation = null, shouldCloseConnection = false)
            }

            // Clamping to byteLimit keeps byteCapacity at zero or above.
            val sanitizedBytes = if (queuedBytes > byteLimit) byteLimit else queuedBytes
            val byteCapacity = byteLimit - sanitizedBytes
            if (queuedCount >= countLimit || length > byteCapacity) {
                closed = true
                // failureClaimed makes sure only the first failing caller is told to close the
                // connection.
                val shouldCloseConnection = !failureClaimed
                failureClaimed = true
                return Decision(reservation = null, shouldCloseConnection = shouldCloseConnection)
            }

            queuedCount += 1
            queuedBytes += length
            return Decision(
                reservation = Reservation(length),
                shouldCloseConnection = false
            )
        }
    }

    fun close() {
        synchronized(lock) {
            closed = true
        }
    }

    private fun release(length: Int) {
        synchronized(lock) {
            // Releases are still accepted after closing, because closed only stops new
            // reservations, so queued writes can drain.
            check(queuedCount > 0 && queuedBytes >= length) {
                "Invalid TUN write admission release: count=$queuedCount bytes=$queuedBytes release=$length"
            }
            queuedCount -= 1
            queuedBytes -= length
        }
    }

    internal fun snapshotForTesting(): Snapshot {
        synchronized(lock) {
            return Snapshot(
                count = queuedCount,
                bytes = queuedBytes,
                closed = closed
            )
        }
    }
}
