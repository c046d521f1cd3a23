/*
 * One logical stream over a shared connection. It forwards open, write, read-request and close
 * calls to its owner, and turns incoming data, readiness, write completions and closes into
 * delegate callbacks. All mutable state sits behind one lock, and every call to the owner or
 * delegate is made after that lock is released. Streams paced by their reader queue incoming bytes
 * and hand them out in blocks only after requestRead; other streams deliver each chunk at once and
 * pass read requests to the owner. Once closed, a stream ignores every later call.
 */
package com.CalreZa.KLNEKit.RawSocket.Mux

import com.CalreZa.KLNEKit.Network.KLConnectSession

class KLMuxStream internal constructor(
    val streamID: Int,
    private val connection: KLMuxStreamOwner,
    val pacedByReader: Boolean = false,
) {
    private companion object {
        // 每次交给读取方的暂存数据块上限。
        const val HELD_BLOCK_BYTES: Int = 131072
    }

    var delegate: KLMuxStreamDelegate?
        get() = synchronized(stateLock) { delegateRef }
        set(value) = synchronized(stateLock) { delegateRef = value }

    val heldBytes: Int
        get() = synchronized(stateLock) { heldByteCount }

    val wantsRead: Boolean
        get() = synchronized(stateLock) { readWanted }

    val isClosingAfterHeld: Boolean
        get() = synchronized(stateLock) { closeHeld && !closed }

    val isOpen: Boolean
        get() = synchronized(stateLock) { open && !closed }

    val isReady: Boolean
        get() = synchronized(stateLock) { ready && !closed }

    @Volatile
    var session: KLConnectSession? = null

    private val stateLock = Any()
    private var delegateRef: KLMuxStreamDelegate? = null
    /**
     * Queued chunks in arrival order. heldHeadOffset counts bytes of the first chunk already
     * handed out, so heldByteCount is the queued total minus that offset.
     */
    private val held = ArrayDeque<ByteArray>()
    private var heldHeadOffset = 0
    private var heldByteCount = 0
    private var readWanted = false
    /**
     * Set when a graceful remote close arrives while bytes are still queued. The close then
     * finishes in readHeld once the queue is empty.
     */
    private var closeHeld = false
    private var closeHeldError: Exception? = null
    private var open = false
    private var closed = false
    private var ready = false

    /**
     * Only the first call on a stream that is not closed reaches the owner.
     */
    fun open() {
        val o = synchronized(stateLock) {
            if (closed || open) return
            open = true
            connection
        }
        o.openStream(this)
    }

    /**
     * Copies the data before locking, so later changes by the caller do not alter what is sent.
     * Nothing is sent unless the stream is open and not closed.
     */
    fun write(data: ByteArray) {
        val captured = data.copyOf()
        val o = synchronized(stateLock) {
            if (!open || closed) return
            connection
        }
        o.writeData(captured, streamID)
    }

    fun close() {
        closeLocally(force = false)
    }

    fun forceClose() {
        closeLocally(force = true)
    }

    /**
     * Paced streams answer from their own queue. Other streams must be open, and ask the owner for
     * more data by stream ID.
     */
    fun requestRead() {
        if (pacedByReader) {
            readHeld()
            return
        }
        val o = synchronized(stateLock) {
            if (!open || closed) return
            connection
        }
        o.requestRead(streamID)
    }

    /**
     * Marks the stream open without calling the owner. It has no effect once the stream is closed.
     */
    internal fun openFromConnection() {
        synchronized(stateLock) {
            if (!closed) open = true
        }
    }

    internal fun openFromRemote() {
        openFromConnection()
    }

    /**
     * Unpaced streams copy each chunk and deliver it at once. The delegate is read under the lock
     * but called outside it.
     */
    fun receiveData(data: ByteArray) {
        if (pacedByReader) {
            receiveHeldData(data)
            return
        }
        val captured = data.copyOf()
        val deliveredDelegate = synchronized(stateLock) {
            if (closed) return
            delegateRef
        }
        deliveredDelegate?.muxStreamDidRead(this, captured)
    }

    /**
     * Fires the ready callback at most once per stream.
     */
    fun receiveReady() {
        val readyDelegate = synchronized(stateLock) {
            if (closed || ready) return
            ready = true
            delegateRef
        }
        readyDelegate?.muxStreamDidBecomeReady(this)
    }

    fun receiveWrite(tag: Int?) {
        val writeDelegate = synchronized(stateLock) {
            if (closed) return
            delegateRef
        }
        writeDelegate?.muxStreamDidWrite(this, tag)
    }

    /**
     * A graceful close on a paced stream with queued bytes is deferred, so the reader can still
     * drain the queue. Only the first deferred error is kept. Any other close ends the stream at
     * once and discards queued bytes.
     */
    fun receiveClose(error: Exception?, graceful: Boolean = false) {
        val closeDelegate = synchronized(stateLock) {
            if (closed) return
            if (pacedByReader && graceful && heldByteCount > 0) {
                if (!closeHeld) {
                    closeHeld = true
                    closeHeldError = error
                }
                return
            }
            closed = true
            open = false
            ready = false
            dropHeldLocked()
            delegateRef
        }
        closeDelegate?.muxStreamDidClose(this, error)
    }

    /**
     * The owner learns of the close before the delegate, which always gets a null error.
     */
    private fun closeLocally(force: Boolean) {
        val closeDelegate = synchronized(stateLock) {
            if (closed) return
            closed = true
            open = false
            ready = false
            dropHeldLocked()
            delegateRef
        }
        connection.closeStream(streamID, force)
        closeDelegate?.muxStreamDidClose(this, null)
    }

    private fun receiveHeldData(bytes: ByteArray) {
        // Empty chunks are dropped, so they never wake a waiting reader.
        if (bytes.isEmpty()) return
        var dataToDeliver: ByteArray? = null
        var deliveredDelegate: KLMuxStreamDelegate? = null
        synchronized(stateLock) {
            if (closed) return
            held.addLast(bytes.copyOf())
            heldByteCount += bytes.size
            // A pending read is served with one block right away and then cleared.
            if (readWanted) {
                readWanted = false
                dataToDeliver = takeHeldBlockLocked()
                deliveredDelegate = delegateRef
            }
        }
        dataToDeliver?.let { deliveredDelegate?.muxStreamDidRead(this, it) }
        connection.streamReadStateDidChange(this)
    }

    /**
     * Hands out at most one block; if nothing is queued, it records that the reader is waiting, so
     * the next arrival is delivered at once. If a deferred close is pending and the queue is now
     * empty, the stream closes with the saved error, and the owner gets no read-state call.
     */
    private fun readHeld() {
        var dataToDeliver: ByteArray? = null
        var closeError: Exception? = null
        var shouldClose = false
        var deliveredDelegate: KLMuxStreamDelegate? = null
        synchronized(stateLock) {
            if (closed) return
            dataToDeliver = takeHeldBlockLocked()
            deliveredDelegate = delegateRef
            readWanted = dataToDeliver == null
            if (closeHeld && heldByteCount == 0) {
                closeError = closeHeldError
                closed = true
                open = false
                ready = false
                dropHeldLocked()
                shouldClose = true
            }
        }
        dataToDeliver?.let { deliveredDelegate?.muxStreamDidRead(this, it) }
        if (shouldClose) {
            deliveredDelegate?.muxStreamDidClose(this, closeError)
            return
        }
        connection.streamReadStateDidChange(this)
    }

    // 从暂存队列中取出至多 HELD_BLOCK_BYTES 字节拼成一块。
    private fun takeHeldBlockLocked(): ByteArray? {
        if (heldByteCount == 0) return null

        val size = minOf(heldByteCount, HELD_BLOCK_BYTES)
        val block = ByteArray(size)
        var blockOffset = 0
        // Copies across chunk boundaries. Example: chunks of 100000 and 50000 bytes give a 131072
        // block that takes all of the first and 31072 of the second, leaving offset 31072 and
        // 18928 bytes.
        while (blockOffset < size) {
            val chunk = held.first()
            val availableInChunk = chunk.size - heldHeadOffset
            val copyCount = minOf(availableInChunk, size - blockOffset)
            chunk.copyInto(
                block,
                blockOffset,
                heldHeadOffset,
                heldHeadOffset + copyCount,
            )
            blockOffset += copyCount
            heldHeadOffset += copyCount
            if (heldHeadOffset == chunk.size) {
                held.removeFirst()
                heldHeadOffset = 0
            }
        }

        heldByteCount -= size
        return block
    }

    /**
     * Clears the queue together with the pending-read and deferred-close state, so a closed stream
     * keeps no data or error.
     */
    private fun dropHeldLocked() {
        held.clear()
        heldHeadOffset = 0
        heldByteCount = 0
        readWanted = false
        closeHeld = false
        closeHeldError = null
    }
}
