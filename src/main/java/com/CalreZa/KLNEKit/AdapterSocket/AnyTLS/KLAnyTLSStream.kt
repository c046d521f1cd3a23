/*
 * Wraps one numbered stream over a shared AnyTLS transport: connect, open, write and close
 * requests go to a weakly held internal delegate, while incoming bytes are buffered and handed to
 * the public delegate either as whatever has arrived or as an exact-length block. Inbound events
 * and read requests all run inside readQueue.sync blocks, and only those blocks touch the buffer,
 * read-request and close flags; closeRequested is atomic because the outgoing methods read it
 * without the queue. The buffer size drives backpressure: receive is suspended at a high watermark
 * and resumed at a low one. Exact reads reserve bytes with the internal delegate and release them
 * afterwards. A transport close waits until buffered data has been read, and a disconnect is
 * reported to the public delegate at most once.
 */
package com.CalreZa.KLNEKit.AdapterSocket.AnyTLS

import com.CalreZa.KLNEKit.Utils.KLSerialQueue
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.lang.ref.WeakReference
import java.util.ArrayDeque
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.max
import kotlin.math.min

/**
 * The constructor's delegate is stored only through a WeakReference, so this stream never keeps
 * its internal delegate alive.
 */
class KLAnyTLSStream(
    val id: Int,
    delegate: KLAnyTLSStreamInternalDelegate?,
) {
    /**
     * Held strongly and called from inside the read queue for connect, read, write and disconnect
     * events.
     */
    var delegate: KLAnyTLSStreamDelegate? = null
    /**
     * Reads the weak reference on every access; once the referent is gone every forwarding call
     * below becomes a no-op, and exact-read reservations are treated as granted.
     */
    internal var internalDelegate: KLAnyTLSStreamInternalDelegate?
        get() = internalDelegateReference?.get()
        set(value) {
            internalDelegateReference = value?.let { WeakReference(it) }
        }
    /**
     * When set, received data skips buffering and read requests entirely and is delivered as it
     * arrives.
     */
    var isUDP: Boolean = false

    fun connectToHost(host: String, port: Int) {
        if (closeRequested.get()) return
        internalDelegate?.streamNeedConnect(this, host, port)
    }

    fun write(data: ByteArray) {
        // After disconnect or a receive error, writes are dropped silently; the array is copied so
        // the caller may reuse its buffer.
        if (closeRequested.get()) return

        internalDelegate?.streamNeedWrite(
            this,
            data.copyOf(),
        )
    }

    fun disconnect() {
        // compareAndSet lets only the first disconnect call forward a close request.
        if (!closeRequested.compareAndSet(false, true)) return
        internalDelegate?.streamNeedClose(this)
    }

    fun openStream() {
        if (closeRequested.get()) return
        internalDelegate?.streamNeedOpen(this)
    }

    fun readData() {
        readDataToLength(-1)
    }

    /**
     * Zero or negative lengths mean "read whatever is available"; lengths beyond Int range cannot
     * be buffered and end the stream with an error instead.
     */
    fun readDataToLength(length: Long) {
        if (length <= 0L) {
            readDataToLength(-1)
            return
        }

        if (length > Int.MAX_VALUE.toLong()) {
            readQueue.sync { runLengthOverflow(this, length) }
            return
        }

        readDataToLength(length.toInt())
    }

    fun readDataToLength(length: Int) {
        readQueue.sync { runReadDataToLength(this, length) }
    }

    internal fun internalConnected() {
        readQueue.sync { runConnected(this) }
    }

    /**
     * The copy keeps the buffered bytes independent of the caller's array; the result reports how
     * the bytes were accounted.
     */
    internal fun internalReadData(data: ByteArray): KLAnyTLSReceiveResult {
        return readQueue.sync { runReceiveData(this, data.copyOf()) }
    }

    internal fun internalDidWrite() {
        readQueue.sync { runDidWrite(this) }
    }

    internal fun internalClosed(error: Exception?) {
        readQueue.sync { runClosed(this, error) }
    }

    /**
     * Test hooks read state through the queue so they see a consistent snapshot.
     */
    internal fun bufferedReadBytesForTesting(): Int {
        return readQueue.sync { bufferedSize(this) }
    }

    internal fun exactBufferedBytesForTesting(): Int {
        return readQueue.sync { exactBufferedSize(this) }
    }

    internal fun exactReadReservationBytesForTesting(): Int {
        return readQueue.sync { exactReadReservationSize(this) }
    }

    private val readQueue = KLSerialQueue("KL.AnyTLS.Stream.${id}.Read")
    private var internalDelegateReference: WeakReference<KLAnyTLSStreamInternalDelegate>? = delegate?.let(::WeakReference)
    private val readBuffer = ReadBuffer()
    /**
     * Holds at most one entry: appendBufferedData adds only when the deque is empty and otherwise
     * grows the last entry, so it counts all bytes buffered since the buffer was last empty.
     */
    private val readBufferSegments = ArrayDeque<Int>()
    private val closeRequested = AtomicBoolean(false)
    private var readRequested = false
    /**
     * -1 means an unbounded read; any other value is the positive exact length, since zero is
     * never stored.
     */
    private var requestedReadLength = -1
    /**
     * Set when the transport closed while bytes were still buffered; the disconnect waits until
     * reads drain them.
     */
    private var closePending = false
    private var didNotifyClose = false
    /**
     * Keeps the first close error only, reported once by notifyClosed.
     */
    private var pendingCloseError: Exception? = null
    private var receiveSuspended = false
    /**
     * Bytes in the buffer counted toward a pending exact read, mirrored to the internal delegate
     * through the classify, consume and release callbacks.
     */
    private var exactBufferedBytes = 0
    private var exactReadReservationBytes = 0

    // Returns 1 when the data opened a new buffered segment, otherwise 0.
    private fun appendBufferedData(data: ByteArray, classifyAsExact: Boolean): Int {
        if (data.isEmpty()) return 0

        // Example: buffer empty, append 5 bytes gives [5] and returns 1; then append 3 gives [8]
        // and returns 0.
        val startsSegment = readBufferSegments.isEmpty()
        readBuffer.write(data)
        if (startsSegment) {
            readBufferSegments.addLast(data.size)
        } else {
            readBufferSegments.addLast(readBufferSegments.removeLast() + data.size)
        }
        if (classifyAsExact) {
            exactBufferedBytes += data.size
        }
        return if (startsSegment) 1 else 0
    }

    private fun classifyBufferedBytesAsExact(byteCount: Int) {
        val bufferedBytes = readBuffer.size()
        // Example: 100 bytes buffered with 30 already exact gives space 70, so a request for 100
        // classifies 70.
        val exactSpace = bufferedBytes - min(exactBufferedBytes, bufferedBytes)
        val classifiedBytes = min(byteCount, exactSpace)
        if (classifiedBytes <= 0) return
        exactBufferedBytes += classifiedBytes
        internalDelegate?.streamDidClassifyBufferedBytesAsExact(this, classifiedBytes)
    }

    private fun clearBufferedData() {
        consumeBufferedBytes(readBuffer.size())
        // The consume above normally empties the deque, because its entry always equals the buffer
        // size; any entry left is reported with zero byte counts.
        if (readBufferSegments.isNotEmpty()) {
            val removedSegments = readBufferSegments.size
            readBufferSegments.clear()
            internalDelegate?.streamDidConsumeBufferedBytes(
                this,
                0,
                0,
                removedSegments,
            )
        }
    }

    private fun consumeBufferedBytes(byteCount: Int) {
        if (byteCount <= 0) return

        val consumedBytes = min(byteCount, readBuffer.size())
        // Exact bytes are taken first from what is consumed, so the exact count never exceeds the
        // remaining buffer.
        val consumedExactBytes = min(consumedBytes, exactBufferedBytes)
        exactBufferedBytes -= consumedExactBytes
        var remainingBytes = consumedBytes
        var removedSegments = 0
        // Example: segments [10] and consume 4 leaves [6] with 0 removed; consume 10 leaves []
        // with 1 removed.
        while (remainingBytes > 0 && readBufferSegments.isNotEmpty()) {
            val segmentBytes = readBufferSegments.removeFirst()
            if (remainingBytes >= segmentBytes) {
                remainingBytes -= segmentBytes
                removedSegments += 1
            } else {
                readBufferSegments.addFirst(segmentBytes - remainingBytes)
                remainingBytes = 0
            }
        }
        readBuffer.dropPrefix(consumedBytes)
        internalDelegate?.streamDidConsumeBufferedBytes(
            this,
            consumedBytes,
            consumedExactBytes,
            removedSegments,
        )
    }

    // A pending exact read may raise the watermark up to its length, capped at the platform limit.
    private fun effectiveReceiveHighWatermark(): Int {
        // Example: no exact read gives 1 MiB; an exact 512 KiB read still gives 1 MiB; an exact 8
        // MiB read gives 8 MiB off Android but 4 MiB on Android.
        if (!readRequested || requestedReadLength <= 0) {
            return READ_BUFFER_HIGH_WATERMARK_BYTES
        }
        val requiredBytes = max(requestedReadLength, READ_BUFFER_HIGH_WATERMARK_BYTES)
        return min(requiredBytes, maximumReadBufferBytes())
    }

    private fun finishWithReceiveError(error: IOException, needClose: Boolean) {
        // Idempotent with notifyClosed: once a disconnect has been reported, later errors are
        // ignored.
        if (didNotifyClose) return

        clearBufferedData()
        releaseExactReadReservation()
        readRequested = false
        closePending = false
        didNotifyClose = true
        // Blocks further outgoing requests and resumes receive so the transport is not left
        // suspended on a dead stream.
        closeRequested.set(true)
        releaseReceiveSuspension()

        // Both delegates are read before either callback runs, so a callback that changes a
        // delegate does not redirect the other call.
        val stableInternalDelegate = internalDelegate
        val stableDelegate = delegate
        if (needClose) {
            // needClose is false when the transport itself already reported the close.
            stableInternalDelegate?.streamNeedClose(this)
        }
        stableDelegate?.anyTLSStreamDidDisconnect(this, error)
    }

    private fun notifyClosed() {
        if (didNotifyClose) return

        didNotifyClose = true
        closePending = false
        readRequested = false
        closeRequested.set(true)
        releaseReceiveSuspension()
        releaseExactReadReservation()
        // The error is cleared before the callback so it cannot be delivered twice.
        val error = pendingCloseError
        pendingCloseError = null

        delegate?.anyTLSStreamDidDisconnect(this, error)
    }

    private fun processRead(auto: Boolean) {
        if (didNotifyClose) return

        // An unbounded or exact read requested after a deferred close with nothing left buffered
        // completes the close instead of waiting.
        if (auto && closePending && readBuffer.size() == 0) {
            notifyClosed()
            return
        }

        if (auto) {
            readRequested = true
        }

        if (!auto && !readRequested) return
        if (!readRequested) return
        if (readBuffer.size() == 0) return

        // requestedReadLength is never 0, so a non-negative value is an exact length; an unbounded
        // read takes at most READ_BLOCK_BYTES, e.g. 300 KiB buffered delivers 128 KiB and keeps
        // 172 KiB.
        val expectedLength = if (requestedReadLength >= 0) requestedReadLength else minOf(readBuffer.size(), READ_BLOCK_BYTES)
        // An exact read waits until the whole length is buffered.
        if (requestedReadLength > 0 && readBuffer.size() < expectedLength) return

        val data = readBuffer.copyPrefix(expectedLength)
        consumeBufferedBytes(expectedLength)
        readRequested = false
        releaseExactReadReservation()
        delegate?.anyTLSStreamDidRead(this, data)
        updateReceiveBackpressure()

        // The last buffered bytes of a deferred close have now been read, so the disconnect can be
        // reported.
        if (closePending && readBuffer.size() == 0) {
            notifyClosed()
        }
    }

    private fun releaseExactBufferedClassification() {
        if (exactBufferedBytes <= 0) return
        val releasedBytes = exactBufferedBytes
        exactBufferedBytes = 0
        internalDelegate?.streamDidReleaseExactBufferedBytes(this, releasedBytes)
    }

    private fun releaseExactReadReservation() {
        // Releasing the reservation always drops the exact classification too, so both counters
        // reach zero together.
        releaseExactBufferedClassification()
        if (exactReadReservationBytes <= 0) return
        val releasedBytes = exactReadReservationBytes
        exactReadReservationBytes = 0
        internalDelegate?.streamReleaseExactReadBytes(this, releasedBytes)
    }

    private fun releaseReceiveSuspension() {
        if (!receiveSuspended) return
        receiveSuspended = false
        internalDelegate?.streamResumeReceive(this)
    }

    private fun reserveExactReadBytes(byteCount: Int): Boolean {
        // A missing internal delegate counts as a granted reservation.
        val reserved = internalDelegate?.streamReserveExactReadBytes(this, byteCount) ?: true
        if (!reserved) return false
        exactReadReservationBytes = byteCount
        return true
    }

    private fun updateReceiveBackpressure() {
        // A closing stream should never stay suspended, since no later read would resume it.
        if (didNotifyClose || closePending) {
            releaseReceiveSuspension()
            return
        }

        val highWatermark = effectiveReceiveHighWatermark()
        // Suspends at the high watermark and stays suspended until the buffer falls to the low
        // watermark, avoiding rapid toggling.
        if (!receiveSuspended && readBuffer.size() >= highWatermark) {
            receiveSuspended = true
            internalDelegate?.streamSuspendReceive(this)
            return
        }

        if (!receiveSuspended) return
        // Example: an exact 3 MiB read raises the watermark to 3 MiB; with 2 MiB buffered and
        // receive suspended, receive resumes so the read can complete.
        val waitingForIncompleteExactRead =
            readRequested &&
                requestedReadLength > 0 &&
                highWatermark > READ_BUFFER_HIGH_WATERMARK_BYTES &&
                readBuffer.size() < highWatermark
        if (
            readBuffer.size() <= READ_BUFFER_LOW_WATERMARK_BYTES ||
            waitingForIncompleteExactRead
        ) {
            releaseReceiveSuspension()
        }
    }

    class ReadBuffer : ByteArrayOutputStream() {
        /**
         * Exposes ByteArrayOutputStream's protected buf; length must not exceed size(), which
         * callers check first.
         */
        fun copyPrefix(length: Int): ByteArray {
            return buf.copyOfRange(0, length)
        }

        fun dropPrefix(length: Int) {
            // Shifts the unread tail to the front so the backing array is reused; length must not
            // exceed count.
            System.arraycopy(buf, length, buf, 0, count - length)
            count -= length
        }
    }

    companion object {
        /**
         * Largest chunk a single unbounded read takes from the buffer.
         */
        const val READ_BLOCK_BYTES = 128 * 1024
        /**
         * Receive is suspended once this many bytes are buffered and resumed at the low watermark
         * below.
         */
        const val READ_BUFFER_HIGH_WATERMARK_BYTES = 1024 * 1024
        const val READ_BUFFER_LOW_WATERMARK_BYTES = 256 * 1024
        const val MOBILE_MAXIMUM_READ_BUFFER_BYTES = 4 * 1024 * 1024
        const val DESKTOP_MAXIMUM_READ_BUFFER_BYTES = 16 * 1024 * 1024

        /**
         * Caps both the total buffer and any single exact read length.
         */
        internal fun maximumReadBufferBytes(): Int {
            return if (isAndroidRuntime()) {
                MOBILE_MAXIMUM_READ_BUFFER_BYTES
            } else {
                DESKTOP_MAXIMUM_READ_BUFFER_BYTES
            }
        }

        private fun isAndroidRuntime(): Boolean {
            // A missing property becomes an empty string, so it counts as not Android.
            val runtimeName = System.getProperty("java.runtime.name").orEmpty().lowercase()
            val virtualMachineName = System.getProperty("java.vm.name").orEmpty().lowercase()
            return runtimeName.contains("android") ||
                virtualMachineName.contains("dalvik") ||
                virtualMachineName.contains("art")
        }

        private fun runConnected(self: KLAnyTLSStream) {
            if (self.didNotifyClose) return
            self.delegate?.anyTLSStreamDidConnect(self)
        }

        private fun runReceiveData(self: KLAnyTLSStream, data: ByteArray): KLAnyTLSReceiveResult {
            // Events arriving after the disconnect was reported are dropped and account for
            // nothing.
            if (self.didNotifyClose) return KLAnyTLSReceiveResult.EMPTY
            if (data.isEmpty()) return KLAnyTLSReceiveResult.EMPTY
            if (self.isUDP) {
                self.delegate?.anyTLSStreamDidRead(self, data)
                return KLAnyTLSReceiveResult.EMPTY
            }

            // With an unbounded read pending, everything buffered plus the new data is delivered
            // in one array, not capped at READ_BLOCK_BYTES, and nothing is kept.
            if (self.readRequested && self.requestedReadLength < 0) {
                val buffered = self.readBuffer.toByteArray()
                val combined = ByteArray(buffered.size + data.size)
                buffered.copyInto(combined)
                data.copyInto(combined, destinationOffset = buffered.size)
                self.consumeBufferedBytes(buffered.size)
                self.readRequested = false
                self.delegate?.anyTLSStreamDidRead(self, combined)
                self.updateReceiveBackpressure()
                return KLAnyTLSReceiveResult.EMPTY
            }

            // Fast path: new data completes the exact read, so it is assembled directly and only
            // the surplus is buffered.
            if (self.readRequested && self.requestedReadLength > 0) {
                val requiredBufferedBytes = self.requestedReadLength - self.readBuffer.size()
                // Example: exact 10, buffered 4, data 9 gives required 6 and remainder 3; 10 bytes
                // are delivered, 3 are buffered, and the result is (3, 0, 1).
                if (requiredBufferedBytes > 0 && data.size >= requiredBufferedBytes) {
                    val remainderLength = data.size - requiredBufferedBytes
                    // The surplus is checked against the cap before anything is consumed, so a
                    // rejected packet leaves the old buffer for finishWithReceiveError to clear.
                    if (remainderLength > maximumReadBufferBytes()) {
                        self.finishWithReceiveError(
                            IOException("AnyTLS stream receive buffer exceeded its limit"),
                            needClose = true,
                        )
                        return KLAnyTLSReceiveResult.EMPTY
                    }
                    val buffered = self.readBuffer.toByteArray()
                    val combined = ByteArray(self.requestedReadLength)
                    buffered.copyInto(combined)
                    data.copyInto(combined, destinationOffset = buffered.size, startIndex = 0, endIndex = requiredBufferedBytes)
                    self.consumeBufferedBytes(buffered.size)
                    val remainder = if (remainderLength > 0) {
                        self.appendBufferedData(data.copyOfRange(requiredBufferedBytes, data.size), classifyAsExact = false)
                    } else {
                        0
                    }
                    self.readRequested = false
                    self.releaseExactReadReservation()
                    self.delegate?.anyTLSStreamDidRead(self, combined)
                    self.updateReceiveBackpressure()
                    return KLAnyTLSReceiveResult(
                        remainderLength,
                        0,
                        remainder,
                    )
                }
            }

            // Written as a subtraction so the check cannot overflow Int when data is large.
            if (data.size > maximumReadBufferBytes() - self.readBuffer.size()) {
                self.finishWithReceiveError(
                    IOException("AnyTLS stream receive buffer exceeded its limit"),
                    needClose = true,
                )
                return KLAnyTLSReceiveResult.EMPTY
            }

            // Data arriving for a pending but incomplete exact read is counted as exact at once,
            // matching the count in the returned result.
            val classifyAsExact = self.readRequested && self.requestedReadLength > 0
            val segment = self.appendBufferedData(data, classifyAsExact)
            self.updateReceiveBackpressure()
            return KLAnyTLSReceiveResult(
                data.size,
                if (classifyAsExact) data.size else 0,
                segment,
            )
        }

        private fun runClosed(self: KLAnyTLSStream, error: Exception?) {
            if (self.didNotifyClose) return
            self.closeRequested.set(true)

            // The transport closed before a pending exact read could be filled, so the stream
            // fails now rather than deferring the close.
            if (
                self.readRequested &&
                self.requestedReadLength > 0 &&
                self.readBuffer.size() < self.requestedReadLength
            ) {
                // Example: an error message "reset" adds ": reset"; a null or blank message adds
                // nothing.
                val detail = error?.message
                    ?.takeIf { it.isNotBlank() }
                    ?.let { ": $it" }
                    .orEmpty()
                self.finishWithReceiveError(
                    error = IOException(
                        "AnyTLS stream closed before exact read completed" + detail,
                        error,
                    ),
                    needClose = false,
                )
                return
            }

            self.releaseReceiveSuspension()
            self.releaseExactReadReservation()
            self.closePending = true
            if (self.pendingCloseError == null) {
                self.pendingCloseError = error
            }

            // With bytes still buffered the disconnect is deferred to processRead, which reports
            // it once the buffer drains.
            if (self.readBuffer.size() == 0) {
                self.notifyClosed()
            }
        }

        private fun runLengthOverflow(self: KLAnyTLSStream, length: Long) {
            // Only reached for lengths above Int range, which always exceed the platform cap.
            if (self.didNotifyClose) return
            self.finishWithReceiveError(
                IOException(
                    "AnyTLS exact read length $length exceeds the platform limit of " +
                        "${maximumReadBufferBytes()} bytes",
                ),
                needClose = true,
            )
        }

        private fun runDidWrite(self: KLAnyTLSStream) {
            if (self.didNotifyClose) return
            self.delegate?.anyTLSStreamDidWrite(self)
        }

        private fun runReadDataToLength(self: KLAnyTLSStream, length: Int) {
            if (self.didNotifyClose) return
            // A deferred close means no more bytes will arrive, so an exact read the buffer cannot
            // satisfy fails immediately.
            if (length > 0 && self.closePending && self.readBuffer.size() < length) {
                self.finishWithReceiveError(
                    error = IOException("AnyTLS stream closed before exact read completed"),
                    needClose = false,
                )
                return
            }
            val maximumLength = maximumReadBufferBytes()
            if (length > maximumLength) {
                self.finishWithReceiveError(
                    IOException(
                        "AnyTLS exact read length $length exceeds the platform limit of " +
                            "$maximumLength bytes",
                    ),
                    needClose = true,
                )
                return
            }
            // Any earlier reservation is returned before a new one is taken, so at most one is
            // held at a time.
            self.releaseExactReadReservation()
            if (length > 0 && !self.reserveExactReadBytes(length)) {
                self.finishWithReceiveError(
                    IOException(
                        "AnyTLS exact read length $length exceeds the session reservation limit",
                    ),
                    needClose = true,
                )
                return
            }
            self.requestedReadLength = if (length > 0) length else -1
            if (length > 0) {
                // Bytes already buffered count toward the new exact read up to its length.
                self.classifyBufferedBytesAsExact(min(self.readBuffer.size(), length))
            }
            // auto marks the read as requested and delivers at once if the buffer already
            // satisfies it; backpressure is then recomputed for the new watermark.
            self.processRead(auto = true)
            self.updateReceiveBackpressure()
        }

        private fun bufferedSize(self: KLAnyTLSStream): Int = self.readBuffer.size()

        private fun exactBufferedSize(self: KLAnyTLSStream): Int = self.exactBufferedBytes

        private fun exactReadReservationSize(self: KLAnyTLSStream): Int = self.exactReadReservationBytes
    }
}
