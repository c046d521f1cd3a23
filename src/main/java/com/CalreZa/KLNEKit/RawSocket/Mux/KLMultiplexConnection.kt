/*
 * Multiplexes many numbered streams over one TCP socket, holding all mutable state behind
 * stateQueue and never calling out while inside it. Socket callbacks and public calls change state
 * under the lock and queue the resulting side effects (socket writes, stream and delegate
 * callbacks) as PendingActions, which drainPendingActions then runs outside the lock. Incoming
 * bytes collect in readBuffer and are decoded into frames that open, feed or close streams.
 * Outgoing data is split into DATA frames, and each written frame is recorded in pendingWrites so
 * write completions can be matched in order. Any failure while queueing, decoding or running an
 * action leads to disconnect, which is one-way.
 */
package com.CalreZa.KLNEKit.RawSocket.Mux

import com.CalreZa.KLNEKit.RawSocket.TCP.KLTCPBaseSocket
import com.CalreZa.KLNEKit.RawSocket.TCP.KLTCPSocketDelegate
import com.CalreZa.KLNEKit.Utils.KLSerialQueue
import kotlin.math.min

public class KLMultiplexConnection : KLTCPSocketDelegate, KLMuxStreamOwner {
    /**
     * True while one caller is running drainPendingActions; other callers only queue their actions
     * and let that caller run them.
     */
    private var drainingActions: Boolean = false
    /**
     * Set once by disconnect and never cleared, so a connection cannot be reopened after it
     * closes.
     */
    private var disconnected: Boolean = false
    /**
     * Stamped on every queued action; disconnect advances it so that lifecycle actions queued
     * earlier are skipped.
     */
    private var writeGeneration: Long = 1L
    /**
     * Counts queued non-terminal actions against MAX_PENDING_LIFECYCLE_ACTIONS; it is decremented
     * when drained, whether or not the action runs.
     */
    private var pendingLifecycleActionCount: Int = 0
    private var connected: Boolean = false
    /**
     * Where the round-robin search for a free local stream ID starts next.
     */
    private var nextStreamID: Int = 1
    /**
     * Ensures at most one deferred parse pass is queued on parseContinuationQueue at a time.
     */
    private var parseContinuationScheduled: Boolean = false

    public val activeStreamCount: Int get() = stateQueue.sync { streams.size }
    public val canAcceptMoreStreams: Boolean
        get() = stateQueue.sync {
            connected && !disconnected && streams.size < streamLimit
        }

    public val isOpen: Boolean get() = stateQueue.sync { connected && !disconnected }

    /**
     * Volatile because queued blocks read it from whichever thread drains actions.
     */
    @Volatile
    public var delegate: KLMultiplexConnectionDelegate? = null

    public constructor(
        socket: KLTCPBaseSocket,
        framer: KLMuxFramer,
        maxConcurrentStreams: Int = 32,
        pacesStreamsByReader: Boolean = false
    ) {
        this.socket = socket
        this.framer = framer
        // Stream IDs must fit in 0..65535; a value of 0 leaves no usable IDs, so allocation always
        // fails.
        maxStreamID = framer.maxStreamID.coerceIn(0, UShort.MAX_VALUE.toInt())
        // A negative limit becomes 0, and the limit never exceeds the ID range; for example 32
        // requested with a maxStreamID of 100000 gives maxStreamID 65535 and a limit of 32.
        streamLimit = min(if (maxConcurrentStreams < 0) 0 else maxConcurrentStreams, maxStreamID)
        this.pacesStreamsByReader = pacesStreamsByReader
    }

    /**
     * Opens a locally initiated stream using the next free stream ID.
     * Returns null when the connection is not open, the stream limit is reached
     * or no stream ID is free.
     */
    public fun openStream(): KLMuxStream? {
        var stream: KLMuxStream? = null
        var shouldForceDisconnectForQueueLimit = false

        stateQueue.sync {
            // The limit check runs before allocation, so the counts of local and remote streams
            // together stay within streamLimit.
            if (disconnected || !connected || streams.size >= streamLimit) {
                return@sync
            }

            val streamID = allocateStreamIDLocked()
            if (streamID == 0) {
                return@sync
            }

            val createdStream = KLMuxStream(streamID, this, pacesStreamsByReader)
            createdStream.openFromConnection()
            streams[streamID] = createdStream

            // The SYN is queued after the stream is registered; if it cannot be queued, the stream
            // is removed again and the whole connection is torn down.
            if (!enqueueFrameLocked(type = KLMuxFrameType.SYN, streamID = streamID, payload = ByteArray(0))) {
                streams.remove(streamID)
                shouldForceDisconnectForQueueLimit = true
                return@sync
            }

            stream = createdStream
        }

        // forceDisconnect drains the queue itself, so only one of these two calls is needed.
        if (shouldForceDisconnectForQueueLimit) {
            forceDisconnect()
        } else {
            drainPendingActions()
        }

        return stream
    }

    public override fun openStream(stream: KLMuxStream) {
        val shouldReject = stateQueue.sync {
            // Rejects a stream that is not the instance currently registered under its ID, which
            // covers streams that were already closed or replaced.
            !(connected && !disconnected && streams[stream.streamID] === stream)
        }
        if (shouldReject) {
            stream.receiveClose(IllegalStateException("Multiplex connection is not open"))
        }
    }

    /**
     * For a socket that is already connected: it does nothing once the connection is connected or
     * disconnected, and otherwise marks it connected and queues the didConnect callback.
     */
    public fun attachToConnectedSocket() {
        socket.delegate = this

        val shouldReject = stateQueue.sync {
            if (disconnected || connected) {
                false
            } else {
                connected = true

                !enqueueLifecycleActionLocked {
                    delegate?.multiplexConnectionDidConnect(this)
                }
            }
        }
        if (shouldReject) {
            forceDisconnect()
            return
        }

        drainPendingActions()
    }

    /**
     * Local close: FIN for a normal close, RST for a reset. A second close of the same ID finds
     * nothing to remove and does nothing.
     */
    public override fun closeStream(streamID: Int, reset: Boolean) {
        var shouldForceDisconnectForQueueLimit = false

        stateQueue.sync {
            val stream = streams.remove(streamID) ?: return@sync
            // After a disconnect no frame is sent, but the delegate callback below is still
            // queued.
            if (connected && !disconnected) {
                shouldForceDisconnectForQueueLimit = !enqueueFrameLocked(
                    type = if (reset) KLMuxFrameType.RST else KLMuxFrameType.FIN,
                    streamID = streamID,
                    payload = ByteArray(0)
                )
            }
            // sendClose is false because the stream itself asked to close, so only the delegate is
            // told.
            enqueueStreamClosedLocked(stream, sendClose = false, error = null)
            enqueueIdleIfNeededLocked()
        }

        if (shouldForceDisconnectForQueueLimit) {
            forceDisconnect()
        } else {
            drainPendingActions()
        }
    }

    /**
     * Nothing is connected once disconnected is set; the socket's own callbacks then drive
     * tcpSocketDidConnect.
     */
    public fun connectToHost(host: String, port: Int) {
        socket.delegate = this

        var shouldConnectSocket = false
        stateQueue.sync {
            if (!disconnected) {
                shouldConnectSocket = true
            }
        }
        if (shouldConnectSocket) {
            socket.connect(host, port, false, null, false, emptyList())
        }
    }

    public fun forceDisconnect() {
        disconnect(error = null, closeUnderlyingSocket = true)
    }

    public fun pacedReadDemand(): KLMuxReadDemand =
        stateQueue.sync {
            var hasReadDemand: Boolean = false
            var buffered: Long = 0L

            // Only streams paced by their reader count: wanted is true if any of them wants to
            // read, and heldBytes sums their buffers; for example, paced streams holding 100 and
            // 200 bytes give 300.
            for (stream in streams.values) {
                if (stream.pacedByReader && (hasReadDemand || stream.wantsRead)) {
                    hasReadDemand = true
                }
                if (stream.pacedByReader) {
                    buffered += stream.heldBytes.toLong()
                }
            }

            KLMuxReadDemand(wanted = hasReadDemand, heldBytes = buffered)
        }

    /**
     * Leaves the socket open; every stream receives its close with graceful set to true.
     */
    public fun remoteDidClose(error: Exception? = null) {
        disconnect(error = error, closeUnderlyingSocket = false)
    }

    /**
     * Forwarded at once on the caller's thread rather than queued.
     */
    public override fun streamReadStateDidChange(stream: KLMuxStream) {
        delegate?.multiplexConnectionStreamReadStateDidChange(this, stream)
    }

    public override fun tcpSocketDidClose(
        socket: KLTCPBaseSocket,
        error: Exception?
    ) {
        // Callbacks from any other socket are ignored, as in the other socket callbacks.
        if (socket !== this.socket) {
            return
        }

        disconnect(error = error, closeUnderlyingSocket = false)
    }

    public override fun tcpSocketDidConnect(socket: KLTCPBaseSocket) {
        if (socket !== this.socket) {
            return
        }

        // Unlike attachToConnectedSocket, this does not check connected, so a repeated connect
        // callback queues didConnect again.
        val shouldReject = stateQueue.sync {
            if (disconnected) {
                false
            } else {
                connected = true

                !enqueueLifecycleActionLocked {
                    delegate?.multiplexConnectionDidConnect(this)
                }
            }
        }
        if (shouldReject) {
            forceDisconnect()
            return
        }

        drainPendingActions()
    }

    public override fun tcpSocketDidRead(
        socket: KLTCPBaseSocket,
        data: ByteArray
    ) {
        if (socket !== this.socket) {
            return
        }

        // An empty array here is the deferred-parse signal from scheduleParseContinuation; it adds
        // nothing and only resumes decoding.
        val chunk = data.copyOf()
        var shouldReject = false
        var shouldScheduleParseContinuation = false

        stateQueue.sync {
            if (disconnected) {
                return@sync
            }

            // Written as a subtraction so it cannot overflow: with 256000 bytes buffered, a
            // 10240-byte chunk exceeds the 6144 bytes left and disconnects.
            if (chunk.size > MAX_READ_BUFFER_BYTES - readBuffer.size) {
                shouldReject = true
                return@sync
            }

            readBuffer = readBuffer + chunk

            val buffer = readBuffer
            var offset = 0
            var framesDecoded = 0
            while (offset < buffer.size) {
                // Leave remaining frames for a later pass so one read cannot hold the queue too long.
                if (framesDecoded >= MAX_FRAMES_PER_READ) {
                    shouldScheduleParseContinuation = true
                    break
                }

                // A decoder exception is a protocol error, while a null result means the buffer
                // does not yet hold a whole frame.
                val decoded = runCatching {
                    framer.decodeFrameFromBuffer(buffer, offset, buffer.size - offset)
                }.getOrElse {
                    shouldReject = true
                    null
                }

                if (decoded == null) {
                    break
                }

                // consumedBytes must lie in 1..remaining; a 0 would loop forever, and a larger
                // value would run past the buffer.
                if (decoded.consumedBytes <= 0 || decoded.consumedBytes > buffer.size - offset) {
                    shouldReject = true
                    break
                }

                offset += decoded.consumedBytes
                framesDecoded += 1

                if (!handleFrameLocked(decoded.frame)) {
                    shouldReject = true
                    break
                }
            }

            // Only the undecoded tail is kept; after a rejection the buffer is left alone because
            // disconnect clears it.
            if (!shouldReject && offset > 0) {
                readBuffer = buffer.copyOfRange(offset, buffer.size)
            }

            // The next socket read is queued after the actions of the frames decoded here, and
            // only when no deferred pass is pending, so reading pauses while frames remain.
            if (!shouldReject && !shouldScheduleParseContinuation && !enqueueLifecycleActionLocked {
                socket.read()
            }) {
                shouldReject = true
            }
        }

        if (shouldReject) {
            forceDisconnect()
            return
        }

        drainPendingActions()
        // This runs after the drain so the callbacks for this batch come before the next batch is
        // parsed.
        if (shouldScheduleParseContinuation) {
            scheduleParseContinuation(socket)
        }
    }

    public override fun tcpSocketDidWrite(
        socket: KLTCPBaseSocket,
        bytesWritten: Int,
        tag: Int?
    ) {
        if (socket !== this.socket) {
            return
        }

        var shouldReject = false
        stateQueue.sync {
            // A completion that arrives after disconnect, or with no recorded write, is ignored.
            if (disconnected || pendingWrites.isEmpty()) {
                return@sync
            }

            // Completions are matched to writes in FIFO order, assuming the socket reports them in
            // the order the writes were issued.
            val pendingWrite = pendingWrites.removeFirst()
            // Only DATA frames notify their stream, once per fragment, so a payload sent as three
            // frames gives three receiveWrite calls.
            if (!pendingWrite.notifyStream) {
                return@sync
            }

            // If the stream closed before its write completed, the completion is dropped.
            val stream = streams[pendingWrite.streamID] ?: return@sync
            if (!enqueueLifecycleActionLocked { stream.receiveWrite(tag) }) {
                shouldReject = true
            }
        }
        if (shouldReject) {
            forceDisconnect()
            return
        }
        drainPendingActions()
    }

    public override fun writeData(data: ByteArray, streamID: Int) {
        val chunk = data.copyOf()
        var failed = false

        stateQueue.sync {
            // Writes to an unknown or closed stream are dropped silently rather than treated as
            // errors.
            if (disconnected || !connected || streams[streamID] == null) {
                return@sync
            }

            failed = !enqueueDataLocked(data = chunk, streamID = streamID)
        }

        if (failed) {
            forceDisconnect()
        } else {
            drainPendingActions()
        }
    }

    /**
     * One entry for each frame handed to socket.write, in write order.
     */
    public data class PendingWrite(
        public val streamID: Int,
        public val notifyStream: Boolean
    )

    /**
     * generation is the writeGeneration when the action was queued; terminal actions run even
     * after that generation has ended.
     */
    public data class PendingAction(
        public val block: () -> Unit,
        public val generation: Long,
        public val terminal: Boolean
    )

    private val socket: KLTCPBaseSocket
    private val framer: KLMuxFramer
    private val streamLimit: Int
    private val pacesStreamsByReader: Boolean
    private val stateQueue: KLSerialQueue = KLSerialQueue(
        "KLNEKit.Multiplex.Connection.State"
    )
    private val parseContinuationQueue: KLSerialQueue = KLSerialQueue(
        "KLNEKit.Multiplex.Connection.Parse"
    )
    private val maxStreamID: Int
    private val streams: LinkedHashMap<Int, KLMuxStream> = linkedMapOf()
    private var readBuffer: ByteArray = byteArrayOf()
    private val pendingWrites: ArrayDeque<PendingWrite> = ArrayDeque()
    private val pendingActions: ArrayDeque<PendingAction> = ArrayDeque()

    private fun handleFrameLocked(frame: KLMuxFrame): Boolean {
        return when (frame.type) {
            // A bad SYN returns false, and the caller then disconnects.
            KLMuxFrameType.SYN -> {
                openStreamFromRemoteLocked(frame.streamID)
            }
            KLMuxFrameType.DATA -> {
                // DATA for an unknown stream, for example one closed locally, is ignored rather
                // than treated as an error.
                val stream = streams[frame.streamID] ?: return true
                val payload = frame.payload.copyOf()
                enqueueLifecycleActionLocked {
                    stream.receiveData(payload)
                }
            }
            KLMuxFrameType.FIN,
            KLMuxFrameType.RST,
            -> {
                // The stream is removed at once so later frames for that ID are ignored; RST
                // closes it with an error, FIN closes it gracefully.
                val stream = streams.remove(frame.streamID) ?: return true
                val error = if (frame.type == KLMuxFrameType.RST) {
                    IllegalStateException("Stream reset by remote")
                } else {
                    null
                }
                enqueueStreamClosedLocked(stream, sendClose = true, error = error, graceful = error == null)
                enqueueIdleIfNeededLocked()
                true
            }
            // Every PING is answered with a PING on stream 0; a failure to queue the reply
            // disconnects.
            KLMuxFrameType.PING -> {
                enqueueFrameLocked(type = KLMuxFrameType.PING, streamID = 0, payload = ByteArray(0))
            }
        }
    }

    private fun openStreamFromRemoteLocked(streamID: Int): Boolean {
        // An ID outside the valid range is fatal, whereas a duplicate SYN for a live stream is
        // ignored.
        if (streamID !in 1..maxStreamID) {
            return false
        }

        if (streams[streamID] != null) {
            return true
        }

        // When over the limit, the peer is refused with RST and the connection stays up.
        if (streams.size >= streamLimit) {
            return enqueueFrameLocked(
                type = KLMuxFrameType.RST,
                streamID = streamID,
                payload = ByteArray(0)
            )
        }

        val stream = KLMuxStream(streamID = streamID, connection = this)
        stream.openFromRemote()
        streams[streamID] = stream
        return enqueueLifecycleActionLocked {
            delegate?.multiplexConnectionDidOpenStream(this, stream)
        }
    }

    private fun enqueueFrameLocked(
        type: KLMuxFrameType,
        streamID: Int,
        payload: ByteArray
    ): Boolean {
        // An encoder exception or null result returns false; the bytes are copied once here and
        // written later from the queued block.
        val encoded = runCatching {
            framer.encodeFrame(type = type, streamID = streamID, payload = payload)
        }.getOrNull()?.copyOf() ?: return false

        // The current generation is captured now and compared again when the block runs.
        val generation = writeGeneration
        return enqueueLifecycleActionLocked {
            // Frames queued before a disconnect must not reach the socket afterwards.
            val canWrite = stateQueue.sync {
                if (disconnected || writeGeneration != generation) {
                    return@sync false
                }

                // The entry is recorded before socket.write so that a completion, even one
                // reported during write, finds it.
                pendingWrites.addLast(
                    PendingWrite(
                        streamID = streamID,
                        notifyStream = (type == KLMuxFrameType.DATA)
                    )
                )
                true
            }
            if (canWrite) {
                socket.write(encoded, null)
            }
        }
    }

    private fun enqueueDataLocked(
        data: ByteArray,
        streamID: Int
    ): Boolean {
        // An empty write still produces one empty DATA frame.
        if (data.isEmpty()) {
            return enqueueFrameLocked(type = KLMuxFrameType.DATA, streamID = streamID, payload = ByteArray(0))
        }

        // Fragments hold at most 65532 bytes or the framer's limit, whichever is smaller; 150000
        // bytes with a 65532 limit become 65532, 65532 and 18936.
        val maxFragmentPayload = min(MAX_DATA_PAYLOAD_BYTES, framer.maxPayloadSize)
        if (maxFragmentPayload <= 0) {
            return false
        }

        var offset = 0
        while (offset < data.size) {
            val nextOffset = offset + min(maxFragmentPayload, data.size - offset)
            val payload = data.copyOfRange(offset, nextOffset)
            // If a later fragment fails, the earlier ones stay queued, but the disconnect that
            // follows advances the generation so they are never written.
            if (!enqueueFrameLocked(type = KLMuxFrameType.DATA, streamID = streamID, payload = payload)) {
                return false
            }
            offset = nextOffset
        }

        return true
    }

    /**
     * Returns 0 when no ID is free. For example, with maxStreamID 3, nextStreamID 3 and IDs 3 and
     * 1 taken, it checks 3, then 1, and returns 2, leaving nextStreamID at 3.
     */
    private fun allocateStreamIDLocked(): Int {
        if (maxStreamID == 0) {
            return 0
        }

        // Brings an out-of-range cursor back to 1 before the search starts.
        val start = if (nextStreamID < 1 || nextStreamID > maxStreamID) 1 else nextStreamID
        var candidate = start
        while (true) {
            nextStreamID = if (candidate >= maxStreamID) 1 else candidate + 1
            if (streams[candidate] == null) {
                return candidate
            }
            candidate = nextStreamID
            // Reaching the start again means every ID in 1..maxStreamID is in use.
            if (candidate == start) {
                return 0
            }
        }
    }

    private fun enqueueLifecycleActionLocked(
        block: () -> Unit
    ): Boolean {
        // The cap bounds work queued by a fast peer; a false result makes the caller disconnect.
        if (pendingLifecycleActionCount >= MAX_PENDING_LIFECYCLE_ACTIONS) {
            return false
        }

        pendingActions.addLast(
            PendingAction(
                block = block,
                generation = writeGeneration,
                terminal = false
            )
        )
        pendingLifecycleActionCount += 1
        return true
    }

    /**
     * Terminal actions are neither capped nor counted, so close notifications can always be
     * queued.
     */
    private fun enqueueTerminalActionLocked(
        block: () -> Unit
    ) {
        pendingActions.addLast(
            PendingAction(
                block = block,
                generation = writeGeneration,
                terminal = true
            )
        )
    }

    /**
     * When sendClose is true, the stream hears of its close before the delegate does.
     */
    private fun enqueueStreamClosedLocked(
        stream: KLMuxStream,
        sendClose: Boolean,
        error: Exception?,
        graceful: Boolean = false
    ) {
        if (sendClose) {
            enqueueTerminalActionLocked {
                stream.receiveClose(error, graceful)
            }
        }
        enqueueTerminalActionLocked {
            delegate?.multiplexConnectionStreamDidClose(this, stream)
        }
    }

    /**
     * Queued after a removal, so the delegate hears of idleness only when the last stream has
     * gone.
     */
    private fun enqueueIdleIfNeededLocked() {
        if (streams.isEmpty()) {
            enqueueTerminalActionLocked {
                delegate?.multiplexConnectionBecameIdle(this)
            }
        }
    }

    /**
     * Runs queued blocks in FIFO batches outside stateQueue; blocks such as frame writes enter
     * stateQueue themselves. Actions queued by other threads or by the blocks are picked up in the
     * next pass.
     */
    private fun drainPendingActions() {
        var shouldDrain = false
        stateQueue.sync {
            // Setting the flag under the lock guarantees a single drainer.
            if (!drainingActions && pendingActions.isNotEmpty()) {
                drainingActions = true
                shouldDrain = true
            }
        }
        if (!shouldDrain) {
            return
        }

        // The flag is cleared only after the queue is seen empty under the lock, so an action
        // queued concurrently is never left behind.
        while (true) {
            val actionsToRun = stateQueue.sync {
                if (pendingActions.isEmpty()) {
                    drainingActions = false
                    emptyList()
                } else {
                    val actions = mutableListOf<PendingAction>()
                    while (pendingActions.isNotEmpty()) {
                        actions.add(pendingActions.removeFirst())
                    }
                    actions
                }
            }

            if (actionsToRun.isEmpty()) {
                return
            }

            for (action in actionsToRun) {
                // Terminal actions always run; lifecycle actions only while their generation is current.
                val shouldRunAction = action.terminal || stateQueue.sync {
                    if (pendingLifecycleActionCount > 0) {
                        pendingLifecycleActionCount -= 1
                    }
                    !disconnected && writeGeneration == action.generation
                }
                if (!shouldRunAction) {
                    continue
                }

                // A throwing block disconnects and closes the socket; the terminal actions this
                // queues are picked up by this same loop, because drainingActions is still true.
                try {
                    action.block()
                } catch (error: Throwable) {
                    val disconnectError = error as? Exception
                        ?: IllegalStateException("Mux lifecycle action failed", error)
                    disconnect(error = disconnectError, closeUnderlyingSocket = true)
                }
            }
        }
    }

    private fun isWriteGenerationActive(generation: Long): Boolean =
        stateQueue.sync {
            !disconnected && writeGeneration == generation
        }

    /**
     * Idempotent: only the first call changes state. Writes not yet issued are forgotten, and
     * queued lifecycle actions are skipped by the generation change.
     */
    private fun disconnect(error: Exception?, closeUnderlyingSocket: Boolean) {
        var shouldDrainActions = false
        stateQueue.sync {
            if (disconnected) {
                return@sync
            }

            disconnected = true
            connected = false
            writeGeneration = nextGeneration(writeGeneration)
            pendingWrites.clear()
            val activeStreams = streams.values.toList()
            streams.clear()
            readBuffer = byteArrayOf()

            // graceful is the inverse of closeUnderlyingSocket, so a remote or socket-reported
            // close counts as graceful and a forced one does not.
            for (stream in activeStreams) {
                enqueueTerminalActionLocked {
                    stream.receiveClose(error, !closeUnderlyingSocket)
                }
            }

            // The delegate is cleared only if it is still this connection, so a socket already
            // handed to another owner keeps its delegate.
            if (closeUnderlyingSocket) {
                enqueueTerminalActionLocked {
                    if (socket.delegate === this) {
                        socket.delegate = null
                    }
                    socket.close()
                }
            }

            // Queued last, so the delegate hears of the close after every stream has been closed.
            enqueueTerminalActionLocked {
                delegate?.multiplexConnectionDidClose(this)
            }
            shouldDrainActions = true
        }

        if (shouldDrainActions) {
            drainPendingActions()
        }
    }

    /**
     * Decoding resumes on a separate queue so the current caller can return between batches of
     * frames.
     */
    private fun scheduleParseContinuation(socket: KLTCPBaseSocket) {
        val shouldSchedule = stateQueue.sync {
            if (disconnected || parseContinuationScheduled || readBuffer.isEmpty()) {
                return@sync false
            }

            parseContinuationScheduled = true
            true
        }
        if (!shouldSchedule) {
            return
        }

        // The flag is cleared before the check, so the resumed parse may schedule the next pass
        // itself.
        parseContinuationQueue.dispatch {
            val shouldContinue = stateQueue.sync {
                parseContinuationScheduled = false
                !disconnected && readBuffer.isNotEmpty()
            }
            if (shouldContinue) {
                tcpSocketDidRead(socket, byteArrayOf())
            }
        }
    }

    private companion object {
        /**
         * Incoming bytes that would push the unparsed buffer past 256 KiB cause a disconnect.
         */
        const val MAX_READ_BUFFER_BYTES: Int = 256 * 1024
        const val MAX_PENDING_LIFECYCLE_ACTIONS: Int = 1_024
        const val MAX_FRAMES_PER_READ: Int = 1_024
        const val MAX_DATA_PAYLOAD_BYTES: Int = 65535 - 3

        /**
         * Skips 0 when wrapping, so a generation is never 0; for example, -1 becomes 1.
         */
        fun nextGeneration(current: Long): Long {
            val next = current + 1L
            return if (next == 0L) 1L else next
        }
    }
}
