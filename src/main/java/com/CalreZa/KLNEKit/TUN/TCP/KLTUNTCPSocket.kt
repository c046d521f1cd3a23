/*
 * Bridges one TCP connection from the TUN stack to the KLTCPBaseSocket interface. Bytes from the
 * stack are buffered and handed to the delegate once a pending read is satisfied, whether by
 * length, by delimiter or for any bytes. Outbound writes go first to an optional native stack
 * writer; otherwise they are queued and cut into write-back packets sized by the session's window.
 * Close tries the native aborter and closer first, then the session's close packet, deferring
 * while write-back data drains. markClosed resets all state once and notifies the delegate.
 */
package com.CalreZa.KLNEKit.TUN.TCP

import com.CalreZa.KLNEKit.Manager.KLLogLevel
import com.CalreZa.KLNEKit.Manager.KLLogManager
import com.CalreZa.KLNEKit.Manager.KLLogSection
import com.CalreZa.KLNEKit.RawSocket.TCP.KLTCPBaseSocket
import com.CalreZa.KLNEKit.TUN.Core.KLTUNManager
import com.CalreZa.KLNEKit.Utils.findFirst

import java.util.concurrent.atomic.AtomicLong

/**
 * packetWriter receives each built packet together with context.protocolFamily whenever
 * flushPendingWrites or close is given no writer of its own.
 */
class KLTUNTCPSocket(
    val context: KLTUNTCPSocketContext,
    private val packetWriter: (ByteArray, Int) -> Unit = KLTUNManager::writePacket,
) : KLTCPBaseSocket() {
    /**
     * Guards the read buffers, read requests and closed flag. Delegate read callbacks run only
     * after it is released.
     */
    private val stateLock = Any()
    internal var session: KLTUNTCPSession? = null
    /**
     * The three read modes are a byte count here, a delimiter in bufferedReadData, or any bytes
     * via readAnyRequested. flushPendingReadIfReady checks them in the order any, length,
     * delimiter.
     */
    private var bufferedReadLength: Long? = null
    private var bufferedReadData: ByteArray? = null
    private var readAnyRequested = false
    /**
     * Always equals the total size of pendingReadChunks, and is capped at MAX_PENDING_READ_BYTES
     * by appendPendingRead.
     */
    private var pendingReadBytes = 0
    private val pendingReadChunks = ArrayDeque<ByteArray>()
    /**
     * Set once a native aborter or closer accepts the close. From then on, reads, writes and
     * further close calls are ignored until closeFromStack marks the socket closed.
     */
    private var nativeClosePending = false
    /**
     * Counts bytes handed to the native stack but not yet acknowledged. It is atomic because it is
     * updated outside stateLock, and it never goes below zero.
     */
    private val nativePendingWriteBytes = AtomicLong(0)
    private val pendingWriteChunks = ArrayDeque<PendingWrite>()
    /**
     * Set when close is deferred behind queued write-back data. New writes are dropped while it is
     * set, and flushPendingWrites performs the close once the queue is empty.
     */
    private var closeAfterPendingWrites = false
    /**
     * Each native handler that returns true has taken over the operation, and the local fallback
     * is then skipped.
     */
    private var stackWriter: ((ByteArray, Int?) -> Boolean)? = null
    private var stackCloser: (() -> Boolean)? = null
    private var stackAborter: (() -> Boolean)? = null
    private var stackReadAcker: ((Int) -> Unit)? = null
    private var stackReadFailureHandler: ((Int, Throwable) -> Unit)? = null
    @Volatile
    private var abortOnClose = false
    private var closed = false

    override val host: String
        get() = context.sourceHost
    override val port: Int
        get() = context.sourcePort
    override val isClosed: Boolean
        get() = synchronized(stateLock) { closed }

    override fun write(data: ByteArray) {
        write(data, null)
    }

    override fun write(
        data: ByteArray,
        tag: Int?,
    ) {
        // Copies the payload, so the caller may reuse its array after the call.
        enqueueWrite(payload = data, tag = tag, copyPayload = true)
    }

    override fun writeOwned(
        data: ByteArray,
        tag: Int?,
    ) {
        // Queues the caller's array as is, so the caller must not change it afterwards.
        enqueueWrite(payload = data, tag = tag, copyPayload = false)
    }

    /**
     * A delimiter read: the delivered data ends with the delimiter. An empty delimiter is ignored,
     * and a still-set bufferedReadLength takes precedence over it.
     */
    override fun read(toData: ByteArray) {
        if (toData.isEmpty()) {
            return
        }
        val readyData =
            synchronized(stateLock) {
                readAnyRequested = false
                bufferedReadData = toData.copyOf()
                flushPendingReadIfReady()
            }
        // Delivery happens after the lock is released.
        readyData?.let(::deliverRead)
    }

    /**
     * Passing null asks for whatever bytes are buffered and drops any delimiter. For example, with
     * 3 bytes pending, read(5) delivers nothing until 2 more bytes arrive, then delivers the first
     * 5.
     */
    override fun read(length: Long?) {
        val readyData =
            synchronized(stateLock) {
                readAnyRequested = length == null
                bufferedReadLength = length
                if (readAnyRequested) {
                    bufferedReadData = null
                }
                flushPendingReadIfReady()
            }
        readyData?.let(::deliverRead)
    }

    override fun connect(
        remoteAddress: String,
        port: Int,
        enableTLS: Boolean,
        tlsServerName: String?,
        skipCertificateVerification: Boolean,
        tlsAlpn: List<String>,
    ) {
        throw UnsupportedOperationException("TUN TCP socket does not initiate outbound connects directly")
    }

    /**
     * Close runs in this order: the aborter (when abortOnClose is set), the closer, a no-op while
     * a close is awaiting acknowledgement, deferral for the write-back window, draining the write
     * queue, and finally the session's close packet.
     */
    override fun close() {
        if (closed || nativeClosePending) {
            return
        }
        if (abortOnClose) {
            stackAborter?.let { aborter ->
                if (aborter()) {
                    synchronized(stateLock) {
                        if (!closed) {
                            // closeFromStack may already have run inside the handler, so a pending
                            // close is recorded only while the socket is still open.
                            nativeClosePending = true
                        }
                    }
                    return
                }
            }
        }
        stackCloser?.let { closer ->
            if (closer()) {
                synchronized(stateLock) {
                    if (!closed) {
                        nativeClosePending = true
                    }
                }
                return
            }
        }
        if (session?.isAwaitingLocalCloseAck() == true) {
            return
        }
        // Only records the request. A later flushPendingWrites call carries out the close once the
        // session stops deferring.
        if (session?.shouldDeferLocalCloseForWriteBackWindow() == true) {
            closeAfterPendingWrites = true
            return
        }
        // Drain queued write-back data first; the close happens once the queue is empty.
        if (pendingWriteChunks.isNotEmpty() && session?.canQueueWriteBackPayload() == true) {
            closeAfterPendingWrites = true
            flushPendingWrites()
            return
        }
        close(null)
    }

    /**
     * When the session produces a close packet, that packet is sent and the socket stays open
     * until the stack calls closeFromStack. Only without a packet or a session is the socket
     * marked closed at once.
     */
    private fun close(writer: ((ByteArray, Int) -> Unit)?) {
        if (closed) {
            return
        }
        val packet = session?.closeFromSocket()
        if (packet != null) {
            if (writer != null) {
                writer(packet, context.protocolFamily)
            } else {
                packetWriter(packet, context.protocolFamily)
            }
            return
        }
        markClosed(null)
    }

    fun markAbortOnClose() {
        abortOnClose = true
    }

    /**
     * The final close reported by the stack. The error is passed on to the delegate's close
     * callback.
     */
    internal fun closeFromStack(error: Exception? = null) {
        markClosed(error)
    }

    /**
     * Returns false when the socket is closed or closing, or when the data would overflow the read
     * buffer. Returns true once the data is buffered, whether or not it was delivered.
     */
    fun receiveFromStack(data: ByteArray): Boolean {
        val readyData =
            synchronized(stateLock) {
                if (closed || nativeClosePending) {
                    return false
                }
                if (!appendPendingRead(data)) {
                    return false
                }
                flushPendingReadIfReady()
            }
                ?: return true
        deliverRead(readyData)
        return true
    }

    fun markConnected() {
        if (closed || nativeClosePending) {
            return
        }
        delegate?.tcpSocketDidConnect(this)
    }

    /**
     * Replaces all five handlers; null disables that native path. markClosed clears only the read
     * acker and the failure handler.
     */
    internal fun setNativeStackHandlers(
        writer: ((ByteArray, Int?) -> Boolean)?,
        closer: (() -> Boolean)?,
        readAcker: ((Int) -> Unit)? = null,
        readFailureHandler: ((Int, Throwable) -> Unit)? = null,
        aborter: (() -> Boolean)? = null,
    ) {
        stackWriter = writer
        stackCloser = closer
        stackAborter = aborter
        stackReadAcker = readAcker
        stackReadFailureHandler = readFailureHandler
    }

    internal fun nativeWriteWasQueued(bytes: Int) {
        if (bytes <= 0) {
            return
        }
        nativePendingWriteBytes.addAndGet(bytes.toLong())
    }

    /**
     * For example, with 100 bytes pending, an acknowledgement of 150 leaves the count at 0. The
     * delegate hears only of positive acknowledgements while the socket is open.
     */
    internal fun nativeWriteDidComplete(
        acknowledgedBytes: Int,
        tag: Int?,
    ) {
        if (acknowledgedBytes > 0) {
            nativePendingWriteBytes.updateAndGet { current -> (current - acknowledgedBytes).coerceAtLeast(0) }
        }
        val shouldDeliver =
            synchronized(stateLock) {
                !closed && acknowledgedBytes > 0
            }
        if (shouldDeliver) {
            delegate?.tcpSocketDidWrite(this, acknowledgedBytes, tag)
        }
    }

    internal fun nativePendingWriteBytes(): Long = nativePendingWriteBytes.get()

    /**
     * Sends packets until the queue empties, the session is missing or refuses, the window is
     * zero, or no packet can be built. With a window of 1000 and a 2500-byte chunk, it sends 1000
     * bytes and requeues 1500 with the same tag, then asks for the window again. A single tagged
     * write can therefore produce several tcpSocketDidWrite callbacks.
     */
    fun flushPendingWrites(writer: ((ByteArray, Int) -> Unit)? = null) {
        if (closed) {
            return
        }
        while (pendingWriteChunks.isNotEmpty()) {
            val write = pendingWriteChunks.first()
            val session = this.session ?: return
            if (!session.canFlushPendingWriteBackPayload()) {
                return
            }
            val available = session.availableWriteBackWindow().takeIf { it > 0 } ?: return
            val packetPayload = write.data.copyOfRange(0, minOf(write.data.size, available))
            val packet = session.buildWriteBackPacket(packetPayload) ?: return
            if (packetPayload.size == write.data.size) {
                pendingWriteChunks.removeFirst()
            } else {
                // Keep the unsent remainder at the head of the queue.
                pendingWriteChunks.removeFirst()
                pendingWriteChunks.addFirst(
                    PendingWrite(
                        data = write.data.copyOfRange(packetPayload.size, write.data.size),
                        tag = write.tag,
                    ),
                )
            }
            if (writer != null) {
                writer(packet, context.protocolFamily)
            } else {
                packetWriter(packet, context.protocolFamily)
            }
            delegate?.tcpSocketDidWrite(this, packetPayload.size, write.tag)
        }
        // Closes with the same writer so that the close packet takes the same path as the data.
        if (closeAfterPendingWrites && pendingWriteChunks.isEmpty()) {
            if (session?.shouldDeferLocalCloseForWriteBackWindow() == true) {
                return
            }
            closeAfterPendingWrites = false
            close(writer)
        }
    }

    /**
     * Empty payloads are reported at once as a 0-byte write. A payload the native writer declines
     * is dropped, with no callback, when the session cannot queue write-back data.
     */
    private fun enqueueWrite(
        payload: ByteArray,
        tag: Int?,
        copyPayload: Boolean,
    ) {
        if (closed || nativeClosePending) {
            return
        }
        if (closeAfterPendingWrites) {
            return
        }
        if (payload.isEmpty()) {
            delegate?.tcpSocketDidWrite(this, 0, tag)
            return
        }
        // A native stack writer takes over the write when it accepts the payload.
        stackWriter?.let { writer ->
            if (writer(payload, tag)) {
                return
            }
        }
        if (payload.isEmpty() || session?.canQueueWriteBackPayload() != true) {
            return
        }
        pendingWriteChunks.addLast(
            PendingWrite(
                data = if (copyPayload) payload.copyOf() else payload,
                tag = tag,
            ),
        )
        flushPendingWrites()
    }

    /**
     * The stack gets its acknowledgement only after the delegate returns normally. If the delegate
     * throws, the failure handler gets the byte count and the exception is swallowed, except
     * ThreadDeath, which is rethrown.
     */
    private fun deliverRead(data: ByteArray) {
        try {
            delegate?.tcpSocketDidRead(this, data)
            if (data.isNotEmpty()) {
                stackReadAcker?.invoke(data.size)
            }
        } catch (failure: Throwable) {
            if (data.isNotEmpty()) {
                stackReadFailureHandler?.invoke(data.size, failure)
            }
            if (failure is ThreadDeath) {
                throw failure
            }
        }
    }

    /**
     * Idempotent under the lock, so the delegate's close callback fires at most once, outside the
     * lock.
     */
    private fun markClosed(error: Exception? = null) {
        synchronized(stateLock) {
            if (closed) {
                return
            }
            closed = true
            nativeClosePending = false
            bufferedReadLength = null
            bufferedReadData = null
            readAnyRequested = false
            pendingReadChunks.clear()
            pendingReadBytes = 0
            nativePendingWriteBytes.set(0)
            pendingWriteChunks.clear()
            closeAfterPendingWrites = false
            stackReadAcker = null
            stackReadFailureHandler = null
        }
        delegate?.tcpSocketDidClose(this, error)
    }

    /**
     * Callers must hold stateLock. Returns the consumed bytes, or null when the active request is
     * not yet met. For example, with "ab\r\ncd" pending and the delimiter "\r\n" found at index 2,
     * it returns the 4 bytes "ab\r\n" and leaves "cd" buffered.
     */
    private fun flushPendingReadIfReady(): ByteArray? {
        if (readAnyRequested) {
            if (pendingReadBytes <= 0) {
                return null
            }
            val data = readPendingPrefix(pendingReadBytes)
            readAnyRequested = false
            bufferedReadLength = null
            bufferedReadData = null
            return data
        }
        bufferedReadLength?.let { length ->
            if (pendingReadBytes < length) {
                return null
            }
            val data = readPendingPrefix(length.toInt())
            bufferedReadLength = null
            bufferedReadData = null
            return data
        }

        val pattern = bufferedReadData ?: return null
        val index = pendingReadIndexOf(pattern) ?: return null
        val data = readPendingPrefix(index + pattern.size)
        bufferedReadLength = null
        bufferedReadData = null
        return data
    }

    /**
     * Rejects an oversized chunk whole, with nothing stored in part. For example, 1,048,000 bytes
     * pending plus 1,000 incoming gives 1,049,000, which is over 1,048,576, so it returns false.
     * The array is kept without copying.
     */
    private fun appendPendingRead(data: ByteArray): Boolean {
        if (data.isEmpty()) {
            return true
        }
        if (pendingReadBytes + data.size > MAX_PENDING_READ_BYTES) {
            val manager = KLLogManager
            val level = KLLogLevel.Warning
            // Warns only when the file log level admits warnings and logging is not switched off
            // for all sections.
            if (level.priority <= manager.fileLogLevel.priority &&
                manager.logSection != KLLogSection.None.mask
            ) {
                manager.logFromCaller({
                    "KLTUNTCPSocket pendingRead overflow: current=$pendingReadBytes +incoming=${data.size} > limit=$MAX_PENDING_READ_BYTES (host=${context.destinationHost}:${context.destinationPort})"
                }, level)
            }
            return false
        }
        pendingReadChunks.addLast(data)
        pendingReadBytes += data.size
        return true
    }

    /**
     * Returns null for an empty pattern or too few buffered bytes. Otherwise it flattens every
     * chunk into one array on each call and returns findFirst's result on it.
     */
    private fun pendingReadIndexOf(pattern: ByteArray): Int? {
        if (pattern.isEmpty() || pendingReadBytes < pattern.size) {
            return null
        }
        val bytes = ByteArray(pendingReadBytes)
        var writeIndex = 0
        pendingReadChunks.forEach { chunk ->
            chunk.copyInto(bytes, writeIndex)
            writeIndex += chunk.size
        }
        return bytes.findFirst(pattern)
    }

    /**
     * Callers pass a length no larger than pendingReadBytes. For example, with chunks of 3 and 4
     * bytes and a length of 5, it takes all 3, then 2 of the 4, and pushes the remaining 2 back to
     * the front.
     */
    private fun readPendingPrefix(length: Int): ByteArray {
        if (length <= 0) {
            return ByteArray(0)
        }
        val result = ByteArray(length)
        var writeIndex = 0
        while (writeIndex < length && pendingReadChunks.isNotEmpty()) {
            val chunk = pendingReadChunks.removeFirst()
            val copySize = minOf(chunk.size, length - writeIndex)
            chunk.copyInto(result, writeIndex, 0, copySize)
            writeIndex += copySize
            if (copySize < chunk.size) {
                pendingReadChunks.addFirst(chunk.copyOfRange(copySize, chunk.size))
            }
        }
        pendingReadBytes -= length
        return result
    }

    /**
     * equals and hashCode compare the array's contents, since a data class on its own compares
     * arrays by reference.
     */
    data class PendingWrite(
        val data: ByteArray,
        val tag: Int?,
    ) {
        override fun equals(other: Any?): Boolean {
            if (this === other) {
                return true
            }
            if (other !is PendingWrite) {
                return false
            }
            return tag == other.tag && data.contentEquals(other.data)
        }

        override fun hashCode(): Int {
            val result = (tag?.hashCode() ?: 0) * 31
            return data.contentHashCode() + result
        }
    }

    companion object {
        /**
         * 1 MiB limit on buffered inbound bytes not yet handed to a read.
         */
        private const val MAX_PENDING_READ_BYTES = 1_048_576
    }
}
