/*
 * Runs one AnyTLS client session that carries many numbered streams over a single TLS socket.
 * startSession creates and connects the socket. tcpSocketDidConnect sends the padded handshake
 * tagged HANDSHAKE_TAG. Its write completion sends the settings frame tagged SETTING_TAG, and that
 * completion marks the session connected and starts the read loop. The read loop alternates a
 * 7-byte header read with a payload read and dispatches each frame by command. Outgoing frames are
 * serialized under writeLock and shaped by the padding scheme for the first few writes. Receive
 * counters under receivePumpLock pause the read loop when streams fall behind, and stream
 * callbacks restart it. Both disconnect() and a socket close go through notifiedDisconnect, so the
 * disconnect notification fires at most once.
 */
package com.CalreZa.KLNEKit.AdapterSocket.AnyTLS

import com.CalreZa.KLNEKit.Manager.KLLogLevel
import com.CalreZa.KLNEKit.Manager.KLLogManager
import com.CalreZa.KLNEKit.Manager.KLLogSection
import com.CalreZa.KLNEKit.Manager.KLTimerManager
import com.CalreZa.KLNEKit.Network.KLuTLSSocket
import com.CalreZa.KLNEKit.RawSocket.TCP.KLTCPBaseSocket
import com.CalreZa.KLNEKit.RawSocket.TCP.KLTCPSocket
import com.CalreZa.KLNEKit.RawSocket.TCP.KLTCPSocketDelegate
import java.security.SecureRandom
import java.util.Locale

/**
 * The class serves as delegate for the socket's connect, read, write and close events and for
 * requests from the streams it creates. A padding configuration that fails
 * isValidPaddingConfiguration is replaced by stop count 8 and the default scheme.
 */
class KLAnyTLSSession(
    id: Int,
    private val host: String,
    private val port: Int,
    private val password: String,
    private val peerName: String?,
    private val skipVerify: Boolean,
    private val alpn: List<String>,
    effectivePaddingStopCount: Int,
    paddingScheme: List<String>,
    private val socketFactory: () -> KLTCPBaseSocket = { KLTCPSocket() },
    internal val tlsOptions: KLAnyTLSTLSOptions = KLAnyTLSTLSOptions()
) : KLTCPSocketDelegate, KLAnyTLSStreamInternalDelegate {
    // The two tags are negative, while stream ids start at 1 and count up, so a write completion
    // tag can always be told apart from a stream's write.
    private companion object {
        const val HANDSHAKE_TAG = -2
        const val SETTING_TAG = -3
        /**
         * 65535 is the largest value the 2-byte payload length in a frame header can hold.
         */
        const val MAXIMUM_FRAME_PAYLOAD_BYTES = 65535
        /**
         * This is the largest number of frames a single stream write may turn into before the
         * session is closed instead.
         */
        const val MAXIMUM_QUEUED_WRITE_FRAMES = 4096L

        fun isAndroidRuntime(): Boolean {
            // A missing property is treated as an empty string, so the check then falls back to
            // the other property or returns false.
            val runtimeName = (System.getProperty("java.runtime.name") ?: "").lowercase(Locale.ROOT)
            val vmName = (System.getProperty("java.vm.name") ?: "").lowercase(Locale.ROOT)
            return runtimeName.contains("android") || vmName.contains("dalvik") || vmName.contains("art")
        }

        fun isValidPaddingConfiguration(stopCount: Int, scheme: List<String>): Boolean {
            // Both conditions must hold. For example, stop count 0 with an empty list passes, stop
            // count 2 with three entries fails, and a negative count always fails.
            if (stopCount < 0 || scheme.size != stopCount) {
                return false
            }
            return scheme.all { it.length > 0 }
        }

        // Android gets a smaller write budget than a desktop JVM.
        fun maximumQueuedWriteBytes(): Long {
            // 8388608 is 8 MiB and 33554432 is 32 MiB. The runtime is probed on every call rather
            // than cached.
            if (isAndroidRuntime()) {
                return 8388608L
            }
            return 33554432L
        }
    }

    // The id is assigned in init, on both the valid and the fallback padding branch.
    val id: Int
    // The delegate receives the connect callback once the settings frame is written, and the
    // disconnect callback through notifyDisconnected.
    var delegate: KLAnyTLSSessionDelegate? = null
    // connecting is true from startSession until the settings write completes or the socket
    // closes.
    @Volatile
    var connecting = false
        private set
    @Volatile
    var isConnected = false
        private set
    // lastActiveTime is refreshed on start, on disconnect, on close and on every socket callback
    // that passes shouldAcceptCallback.
    @Volatile
    var lastActiveTime: Float = KLTimerManager.getTime()
        private set

    // socket is the identity every socket callback is compared against. It is nulled on disconnect
    // and close, so events from an old socket are dropped.
    @Volatile
    private var socket: KLTCPBaseSocket? = null
    // stateLock guards hasStarted, connecting, isConnected, notifiedDisconnect and swaps of
    // socket.
    private val stateLock = Any()
    // hasStarted is never reset. Once set by startSession, disconnect or close, later startSession
    // calls do nothing, so a session object is used for one connection only.
    private var hasStarted = false
    // notifiedDisconnect is set by whichever of disconnect() or tcpSocketDidClose runs first. The
    // other one then skips notifying.
    private var notifiedDisconnect = false
    private val streamLock = Any()
    // streams and nextStreamId are guarded by streamLock. Entries are removed when the peer
    // finishes a stream, when a stream closes itself, or all at once on teardown.
    private val streams = mutableMapOf<Int, KLAnyTLSStream>()
    // Stream ids start at 1, are incremented for every new stream and are never reused within a
    // session.
    private var nextStreamId = 1
    // readStatus tells tcpSocketDidRead whether the incoming bytes are a header or a payload. It
    // stays Invalid until the first readCommand call.
    private var readStatus = ReadStatus.Invalid
    // currentCommand and currentStreamId hold the values parsed from the last header until its
    // payload arrives in processData.
    private var currentCommand = -1
    private var currentStreamId = -1
    private val secureRandom = SecureRandom()
    // writeLock serializes frame output and guards paddingIndex and the effective padding stop
    // count and scheme, which writes and padding updates both use.
    private val writeLock = Any()
    @Volatile
    internal var disconnectHandler: ((KLAnyTLSSession) -> Unit)? = null
    @Volatile
    internal var paddingUpdateHandler: ((Int, List<String>) -> Unit)? = null
    @Volatile
    internal var routeKey: String = ""
    // Outside init, these are only read or written under writeLock.
    private var effectivePaddingStopCount: Int
    private var effectivePaddingScheme: List<String>
    // The handshake sets paddingIndex to 1, so scheme entry 0 is only used to size the handshake
    // padding. Every later write advances it by one.
    private var paddingIndex = 0

    // receivePumpLock guards all the receive counters below. Each counter is clamped at zero
    // instead of going negative, and a warning is logged when that happens.
    private val receivePumpLock = Any()
    // pendingReceiveBytes counts payload bytes handed to a stream whose receive result has not
    // come back yet.
    private var pendingReceiveBytes = 0L
    // bufferedReceiveBytes counts bytes streams reported keeping. exactBufferedReceiveBytes is the
    // part of those classified as exact.
    private var bufferedReceiveBytes = 0L
    private var exactBufferedReceiveBytes = 0L
    private var pendingReceiveFrameCount = 0
    private var bufferedReceiveFrameCount = 0
    // exactReadReservationBytes is the total reserved by streams for exact reads. It raises the
    // byte limits in updateReceiveBudgetSuspensionLocked.
    private var exactReadReservationBytes = 0L
    // congestedStreamCount counts streamSuspendReceive calls not yet matched by
    // streamResumeReceive.
    private var congestedStreamCount = 0
    private var receiveBudgetSuspended = false
    // readPumpPaused means processData stopped the read loop at a frame boundary. Whoever clears
    // it must issue the next readCommand.
    private var readPumpPaused = false
    // receiveAccountingStopped is set on teardown and never cleared. From then on every accounting
    // callback returns without changing anything.
    private var receiveAccountingStopped = false

    init {
        // The accepted scheme is copied with toList, so later changes to the caller's list do not
        // reach this session.
        if (isValidPaddingConfiguration(effectivePaddingStopCount, paddingScheme)) {
            this.id = id
            this.effectivePaddingStopCount = effectivePaddingStopCount
            effectivePaddingScheme = paddingScheme.toList()
        } else {
            this.id = id
            this.effectivePaddingStopCount = 8
            effectivePaddingScheme = KLAnyTLSProtocol.DEFAULT_PADDING_SCHEME.toList()
        }
    }

    val streaming: Boolean
        get() = synchronized(streamLock) { streams.isNotEmpty() }

    private fun markActiveLocked() {
        lastActiveTime = KLTimerManager.getTime()
    }

    private fun markActive() {
        synchronized(stateLock) { markActiveLocked() }
    }
    internal fun matchesEndpoint(host: String, port: Int): Boolean {
        // Matching uses the dial host, not peerName.
        return this.host == host && this.port == port
    }

    internal fun maximumExactReadReservationBytesForTesting(): Long {
        return maximumExactReadReservationBytes()
    }

    internal fun receiveAccountingForTesting(): KLAnyTLSReceiveAccountingSnapshot {
        return synchronized(receivePumpLock) {
            KLAnyTLSReceiveAccountingSnapshot(
                pendingReceiveBytes,
                bufferedReceiveBytes,
                exactBufferedReceiveBytes,
                pendingReceiveFrameCount,
                bufferedReceiveFrameCount,
                exactReadReservationBytes,
                receiveBudgetSuspended,
                readPumpPaused
            )
        }
    }

    fun createNewStream(): KLAnyTLSStream {
        // The stream is only registered here, and no frame is sent. The open frame goes out when
        // the stream calls streamNeedOpen.
        return synchronized(streamLock) {
            val stream = KLAnyTLSStream(nextStreamId++, this)
            streams[stream.id] = stream
            stream
        }
    }

    fun startSession() {
        // The locked block returns null when the session was already started, connecting or
        // connected, and the elvis return then leaves. Socket creation and wrapping happen under
        // the lock, but connect runs outside it.
        val (socketToConnect, enableTLS) = synchronized(stateLock) {
            if (hasStarted || connecting || isConnected) {
                return@synchronized null
            }
            hasStarted = true
            connecting = true
            notifiedDisconnect = false
            markActiveLocked()

            val baseSocket = socketFactory()
            val effectiveHost = peerName ?: host
            val wrapped = KLuTLSSocket.socketWrapping(
                baseSocket,
                effectiveHost,
                skipVerify,
                tlsOptions.fingerprint,
                alpn,
                tlsOptions.echConfig(effectiveHost),
                tlsOptions.echPublicName.takeIf { it.isNotEmpty() },
                tlsOptions.ech
            )
            // If uTLS wrapping returns null, the plain socket is used and connect asks it to do
            // TLS itself. It gets the same server name, verification flag and ALPN.
            val effectiveSocket = wrapped ?: baseSocket
            socket = effectiveSocket
            // The socket only does TLS itself when no uTLS wrapper took over.
            Pair(effectiveSocket, wrapped == null)
        } ?: return

        // The delegate is set before connect so that callbacks fired during connect reach this
        // session.
        socketToConnect.delegate = this
        try {
            socketToConnect.connect(
                host,
                port,
                useTLS = enableTLS,
                tlsServerName = peerName ?: host,
                skipCertVerification = skipVerify,
                alpn = alpn
            )
        } catch (e: Exception) {
            // A failing connect goes through the normal close path. Because socket still equals
            // socketToConnect, state is cleared, streams are closed and the disconnect is reported
            // once with the exception.
            tcpSocketDidClose(socketToConnect, e)
        }
    }

    fun disconnect() {
        // Setting hasStarted here blocks a later startSession even if the session never started.
        // The socket is detached and nulled under the lock, so any late callback from it fails the
        // identity check.
        val currentSocket = synchronized(stateLock) {
            hasStarted = true
            connecting = false
            isConnected = false
            markActiveLocked()
            val notifyAlreadyFired = notifiedDisconnect
            notifiedDisconnect = true
            val toClose = socket
            toClose?.delegate = null
            socket = null
            Pair(notifyAlreadyFired, toClose)
        }
        // The order of steps is: close the socket, stop and zero the receive accounting, close
        // every stream with a null error, then notify only if tcpSocketDidClose has not already
        // done so.
        currentSocket.second?.close()
        stopReceiveAccounting()
        closeAllStreams(null)
        if (!currentSocket.first) {
            notifyDisconnected(null)
        }
    }

    fun ping() {
        // ping sends command 8 on stream 0, the same command processData answers with command 9.
        writeData(KLAnyTLSProtocol.buildFrame(8, 0), null)
    }

    // Every frame is read in two steps: exactly 7 header bytes, then the payload length taken from
    // the header. If the socket is already gone, nothing is requested.
    private fun readCommand() {
        readStatus = ReadStatus.Header
        socket?.read(7L)
    }

    private fun notifyDisconnected(error: Exception?) {
        disconnectHandler?.invoke(this)
        delegate?.anyTLSSessionDidDisconnect(this, error)
    }

    private fun processHeader(data: ByteArray) {
        // A header read that delivers any size other than 7 tears down the whole session instead
        // of trying to resynchronize.
        if (data.size != 7) {
            val level = KLLogLevel.Warning
            if (level.priority <= KLLogManager.fileLogLevel.priority &&
                KLLogManager.logSection != KLLogSection.None.mask
            ) {
                KLLogManager.logFromCaller(
                    { "Invalid AnyTLS frame header length: ${data.size}" },
                    level
                )
            }
            disconnect()
            return
        }

        // Header: 1 byte command, 4 bytes stream id, 2 bytes payload length.
        currentCommand = data[0].toInt() and 0xFF
        // The stream id and length are big-endian. For example, id bytes 00 00 01 02 give stream
        // 258, and length bytes 01 00 give a 256-byte payload.
        currentStreamId = ((data[1].toInt() and 0xFF) shl 24) or
            ((data[2].toInt() and 0xFF) shl 16) or
            ((data[3].toInt() and 0xFF) shl 8) or
            (data[4].toInt() and 0xFF)
        val length = ((data[5].toInt() and 0xFF) shl 8) or (data[6].toInt() and 0xFF)
        readStatus = ReadStatus.Data
        // No socket read is issued for an empty payload. It is dispatched directly, so the loop
        // goes straight on to the next header.
        if (length == 0) {
            processData(ByteArray(0))
            return
        }
        socket?.read(length.toLong())
    }

    private fun processData(data: ByteArray) {
        // Commands other than those listed are read and ignored, and the loop still continues
        // after them.
        when (currentCommand) {
            // Stream payload
            2 -> processPushData(currentStreamId, data)
            // Stream finished by the peer
            3 -> closeStream(currentStreamId, null)
            // Heartbeat request, answered with a heartbeat response
            8 -> {
                val frame = KLAnyTLSProtocol.buildFrame(9, 0)
                writeData(frame, null)
            }
            // After a local disconnect, the pause check below still runs, but readCommand then
            // finds socket null and reads nothing.
            5 -> disconnect()
            6 -> updatePaddingScheme(data)
            // Stream connect result; a non-empty payload is an error message
            7 -> {
                // An empty payload marks the stream as connected. Otherwise the payload, read as
                // UTF-8, becomes the IllegalStateException the stream is closed with. Frames for
                // ids not in the map are ignored.
                val message = data.takeIf { it.isNotEmpty() }?.toString(Charsets.UTF_8)
                if (message == null) {
                    val stream = synchronized(streamLock) { streams[currentStreamId] }
                    stream?.internalConnected()
                } else {
                    closeStream(currentStreamId, IllegalStateException(message))
                }
            }
        }
        // The next header is only requested at a frame boundary. If the budget is suspended or any
        // stream is congested, readPumpPaused is recorded, and a later accounting callback that
        // returns true restarts the loop.
        var shouldPause = false
        val shouldReadNextCommand = synchronized(receivePumpLock) {
            if (shouldPauseReadPumpLocked()) {
                readPumpPaused = true
                shouldPause = true
                false
            } else {
                true
            }
        }
        if (shouldPause) {
            return
        }
        if (shouldReadNextCommand) {
            readCommand()
        }
    }

    private fun processPushData(streamId: Int, data: ByteArray) {
        // Empty payloads are skipped entirely, so they never touch the pending counters.
        if (data.isEmpty()) {
            return
        }

        // Bytes count as pending before delivery and move to buffered afterwards. The finally
        // block ensures the pending counts are removed even if the stream throws. For an unknown
        // stream id the result stays EMPTY, so nothing is counted as buffered.
        reservePendingReceiveBytes(data.size)
        var result = KLAnyTLSReceiveResult.EMPTY
        try {
            val stream = synchronized(streamLock) { streams[streamId] }
            result = stream?.internalReadData(data) ?: KLAnyTLSReceiveResult.EMPTY
        } finally {
            transferPendingReceiveBytes(data.size, result)
        }
    }

    private fun updatePaddingScheme(data: ByteArray) {
        val content = data.toString(Charsets.UTF_8)
        val settings = KLAnyTLSProtocol.parsePaddingSchemeContent(content)
        // A payload that fails to parse is logged and ignored, and the current scheme stays in
        // effect.
        if (settings == null) {
            val level = KLLogLevel.Warning
            if (level.priority <= KLLogManager.fileLogLevel.priority &&
                KLLogManager.logSection != KLLogSection.None.mask
            ) {
                KLLogManager.logFromCaller(
                    { "Invalid AnyTLS padding scheme update" },
                    level
                )
            }
            return
        }

        val updatedPaddingScheme = settings.scheme.toList()
        // paddingIndex is not reset here, so the new scheme applies from the current write
        // position onward.
        synchronized(writeLock) {
            effectivePaddingStopCount = settings.stopCount
            effectivePaddingScheme = updatedPaddingScheme
        }
        paddingUpdateHandler?.invoke(settings.stopCount, updatedPaddingScheme)
    }

    private fun closeStream(streamId: Int, error: Exception?) {
        // Removal happens before notification, so a second close for the same id finds nothing and
        // does not call internalClosed again.
        val stream = synchronized(streamLock) { streams.remove(streamId) }
        stream?.internalClosed(error)
    }

    private fun writePushData(streamId: Int, data: ByteArray) {
        // The data is copied so a caller reusing its array cannot change frames still being built.
        // The frame count is the ceiling of size over 65535, with a minimum of 1. For example,
        // 100000 bytes gives 1 + 99999/65535 = 2 frames and 100000 + 2*7 = 100014 bytes.
        val snapshot = data.copyOf()
        val requestFrames = if (snapshot.isEmpty()) {
            1L
        } else {
            1L + ((snapshot.size - 1).toLong() / MAXIMUM_FRAME_PAYLOAD_BYTES.toLong())
        }
        val requestBytes = snapshot.size.toLong() +
            requestFrames * 7L
        val maxFrames = MAXIMUM_QUEUED_WRITE_FRAMES
        val maxBytes = maximumQueuedWriteBytes()
        // A write over either budget closes the entire session and every stream on it, not just
        // the writing stream.
        if (requestFrames > maxFrames || requestBytes > maxBytes) {
            val level = KLLogLevel.Warning
            if (level.priority <= KLLogManager.fileLogLevel.priority &&
                KLLogManager.logSection != KLLogSection.None.mask
            ) {
                KLLogManager.logFromCaller(
                    {
                        "Closing AnyTLS session because a write exceeded the memory budget " +
                            "(requestBytes=$requestBytes requestFrames=$requestFrames " +
                            "maxBytes=$maxBytes maxFrames=$maxFrames)"
                    },
                    level
                )
            }
            disconnect()
            return
        }
        // All chunks are written in one writeLock hold, so frames from other writers cannot
        // interleave with them.
        synchronized(writeLock) {
            if (snapshot.isEmpty()) {
                // An empty write still sends one frame tagged with the stream id, so the stream
                // gets a write completion.
                val frame = KLAnyTLSProtocol.pushFrame(streamId, snapshot)
                writeDataLocked(frame, streamId)
                return@synchronized
            }

            var offset = 0
            while (offset < snapshot.size) {
                val end = minOf(
                    offset + MAXIMUM_FRAME_PAYLOAD_BYTES,
                    snapshot.size
                )
                val frame = KLAnyTLSProtocol.pushFrame(
                    streamId,
                    snapshot.copyOfRange(offset, end)
                )
                // Only the last chunk is tagged so the stream sees one write completion.
                val tag = if (end == snapshot.size) streamId else null
                writeDataLocked(frame, tag)
                offset = end
            }
        }
    }

    private fun writeData(data: ByteArray, tag: Int?) {
        // Control frames are copied and also pass through writeDataLocked, so they take part in
        // the padding schedule like push frames.
        synchronized(writeLock) {
            val snapshot = data.copyOf()
            writeDataLocked(snapshot, tag)
        }
    }

    private fun firstHandshakePadding(): ByteArray {
        // The first non-check item of scheme entry 0 gives the target handshake size, and the
        // unpadded handshake size is subtracted from it. For example, a 300-byte target and a
        // 40-byte bare handshake give 260 random bytes. A missing entry or a rule that fails to
        // parse gives no padding. Callers hold writeLock.
        val firstRule = effectivePaddingScheme.firstOrNull() ?: return ByteArray(0)
        val packetSize = runCatching {
            KLAnyTLSProtocol.parsePaddingInfos(firstRule)
                .firstOrNull { !it.isCheck }
        }.getOrNull()
            ?.length()
            ?: return ByteArray(0)

        val handshakeOverhead = KLAnyTLSProtocol.handshakeData(password, ByteArray(0)).size
        val paddingSize = (packetSize - handshakeOverhead).coerceAtLeast(0)
        return ByteArray(paddingSize).also { secureRandom.nextBytes(it) }
    }

    private fun writeDataLocked(data: ByteArray, tag: Int?) {
        // The handshake already carries its own padding, so it is sent unchanged and the schedule
        // starts at entry 1 for the next write.
        if (tag == HANDSHAKE_TAG) {
            paddingIndex = 1
            sendData(data, tag)
            return
        }

        // Past the stop count or past the end of the scheme, writes go out unchanged from then on.
        if (effectivePaddingStopCount <= paddingIndex || paddingIndex >= effectivePaddingScheme.size) {
            sendData(data, tag)
            return
        }

        val paddingInfos = runCatching {
            KLAnyTLSProtocol.parsePaddingInfos(effectivePaddingScheme[paddingIndex])
        }.getOrNull()

        // A rule that fails to parse or is empty still uses up its index, so the next write moves
        // on to the next rule.
        if (paddingInfos.isNullOrEmpty()) {
            sendData(data, tag)
            paddingIndex += 1
            return
        }

        // Each non-check item is one packet size. Data fills packets in order, and a packet with
        // no data left becomes a pure waste frame. A check item stops the rule once all data has
        // gone out. For example, sizes 100 then 200 with 150 bytes of data send 100 bytes, then
        // the last 50 bytes plus a waste frame of 200 - 50 - 7 = 143 random bytes.
        var offset = 0
        for (paddingInfo in paddingInfos) {
            if (paddingInfo.isCheck) {
                if (offset >= data.size) {
                    break
                }
                continue
            }

            val packetSize = paddingInfo.length()
            val remaining = data.size - offset
            when {
                remaining > packetSize -> {
                    val end = offset + packetSize
                    // Only the write that carries the final data bytes gets the tag. Intermediate
                    // slices and pure waste frames are sent untagged.
                    sendData(data.copyOfRange(offset, end), null)
                    offset = end
                }
                remaining > 0 -> {
                    val dataPart = data.copyOfRange(offset, data.size)
                    // Fill the rest of the packet with a waste frame, minus its 7-byte header.
                    val wasteLength = packetSize - remaining - 7
                    sendData(dataPart + wasteData(wasteLength), tag)
                    offset = data.size
                }
                else -> sendData(wasteData(packetSize), null)
            }
        }

        // Data left over after the rule's last packet size goes out in one write that carries the
        // tag.
        if (offset < data.size) {
            sendData(data.copyOfRange(offset, data.size), tag)
        }
        paddingIndex += 1
    }

    private fun wasteData(length: Int): ByteArray {
        // A non-positive length yields wasteFrame(0) with no random body. Otherwise the body is
        // filled from secureRandom.
        if (length <= 0) {
            return KLAnyTLSProtocol.wasteFrame(0)
        }
        val waste = ByteArray(length)
        secureRandom.nextBytes(waste)
        return KLAnyTLSProtocol.wasteFrame(length, waste)
    }

    private fun sendData(data: ByteArray, tag: Int?) {
        // Writes are silently dropped when no socket is set. A null tag uses the untagged write
        // overload.
        if (tag == null) {
            socket?.write(data)
        } else {
            socket?.write(data, tag)
        }
    }

    private fun closeAllStreams(error: Exception?) {
        // The map is copied and cleared under the lock, and the streams are closed outside it.
        // Each stream's internalDelegate is cleared before internalClosed, so its close runs
        // without a link back to this session.
        val snapshot = synchronized(streamLock) {
            streams.values.toList().also { streams.clear() }
        }
        snapshot.forEach { stream ->
            stream.internalDelegate = null
            stream.internalClosed(error)
        }
    }

    private fun shouldAcceptCallback(socket: KLTCPBaseSocket, allowEstablishedSocket: Boolean): Boolean {
        return synchronized(stateLock) {
            // The callback must come from the current socket, and no disconnect may have been
            // reported yet. Reads (allowEstablishedSocket true) also require isConnected, while
            // connect and write events are accepted during connecting too.
            this.socket === socket && !notifiedDisconnect && (
                if (allowEstablishedSocket) isConnected else connecting || isConnected
            )
        }
    }

    override fun streamNeedOpen(stream: KLAnyTLSStream) {
        writeData(KLAnyTLSProtocol.streamOpenFrame(stream.id), null)
    }

    override fun streamNeedConnect(stream: KLAnyTLSStream, host: String, port: Int) {
        writeData(KLAnyTLSProtocol.connectFrame(stream.id, host, port), null)
    }

    override fun streamNeedWrite(stream: KLAnyTLSStream, data: ByteArray) {
        writePushData(stream.id, data)
    }

    override fun streamNeedClose(stream: KLAnyTLSStream) {
        writeData(KLAnyTLSProtocol.finishFrame(stream.id), null)
        // The finish frame is written first. If the peer already finished this stream, the map
        // lookup is empty and internalClosed is not called a second time.
        synchronized(streamLock) { streams.remove(stream.id) }?.internalClosed(null)
    }

    override fun streamReserveExactReadBytes(stream: KLAnyTLSStream, byteCount: Int): Boolean {
        // A reservation is refused once accounting has stopped or when it would push the total
        // past the stream read-buffer maximum. The check is written as required > maximum -
        // reserved to avoid adding first. For example, with maximum M and R already reserved, n
        // bytes are accepted only when R + n ≤ M.
        if (byteCount <= 0) {
            return true
        }

        val maximum = maximumExactReadReservationBytes()
        val required = byteCount.toLong()
        var accepted = false
        var shouldReadNextCommand = false
        synchronized(receivePumpLock) {
            if (receiveAccountingStopped) {
                return@synchronized
            }
            if (required > maximum - exactReadReservationBytes) {
                return@synchronized
            }
            exactReadReservationBytes += required
            accepted = true
            shouldReadNextCommand = updateReceiveBudgetSuspensionLocked(
                exactDeliveryProgress = true
            )
        }
        // The read loop is only restarted while connected, since before that readCommand would
        // start reading ahead of the handshake.
        if (shouldReadNextCommand && isConnected) {
            readCommand()
        }
        return accepted
    }

    override fun streamDidClassifyBufferedBytesAsExact(stream: KLAnyTLSStream, byteCount: Int) {
        if (byteCount <= 0) {
            return
        }
        var shouldReadNextCommand = false
        synchronized(receivePumpLock) {
            if (receiveAccountingStopped) {
                return@synchronized
            }
            // Only buffered bytes not already exact can be reclassified. For example, with 1000
            // buffered and 700 exact, at most 300 more count as exact, even if 500 are reported.
            val unreserved = bufferedReceiveBytes -
                minOf(exactBufferedReceiveBytes, bufferedReceiveBytes)
            val delta = minOf(byteCount.toLong(), unreserved)
            exactBufferedReceiveBytes += delta
            shouldReadNextCommand = updateReceiveBudgetSuspensionLocked(
                exactDeliveryProgress = true
            )
        }
        if (shouldReadNextCommand && isConnected) {
            readCommand()
        }
    }

    override fun streamDidReleaseExactBufferedBytes(stream: KLAnyTLSStream, byteCount: Int) {
        if (byteCount <= 0) {
            return
        }
        val released = byteCount.toLong()
        var underflowed = false
        synchronized(receivePumpLock) {
            if (receiveAccountingStopped) {
                return@synchronized
            }
            // Over-release clamps the exact count to zero. The budget is still re-evaluated with
            // the lowered count.
            if (released > exactBufferedReceiveBytes) {
                exactBufferedReceiveBytes = 0L
                underflowed = true
            } else {
                exactBufferedReceiveBytes -= released
            }
            updateReceiveBudgetSuspensionLocked(exactDeliveryProgress = false)
        }
        if (underflowed) {
            val level = KLLogLevel.Warning
            if (level.priority <= KLLogManager.fileLogLevel.priority &&
                KLLogManager.logSection != KLLogSection.None.mask
            ) {
                KLLogManager.logFromCaller(
                    { "AnyTLS exact buffered byte budget underflow" },
                    level
                )
            }
        }
    }

    override fun streamReleaseExactReadBytes(stream: KLAnyTLSStream, byteCount: Int) {
        if (byteCount <= 0) {
            return
        }
        val released = byteCount.toLong()
        var shouldReadNextCommand = false
        var underflowed = false
        synchronized(receivePumpLock) {
            if (receiveAccountingStopped) {
                return@synchronized
            }
            // Lowering the reservation also lowers the hard and resume limits, which can keep or
            // put the budget into suspension.
            if (released > exactReadReservationBytes) {
                exactReadReservationBytes = 0L
                underflowed = true
            } else {
                exactReadReservationBytes -= released
            }
            shouldReadNextCommand = updateReceiveBudgetSuspensionLocked(
                exactDeliveryProgress = false
            )
        }
        if (underflowed) {
            val level = KLLogLevel.Warning
            if (level.priority <= KLLogManager.fileLogLevel.priority &&
                KLLogManager.logSection != KLLogSection.None.mask
            ) {
                KLLogManager.logFromCaller(
                    { "AnyTLS exact read reservation underflow" },
                    level
                )
            }
        }
        if (shouldReadNextCommand && isConnected) {
            readCommand()
        }
    }

    override fun streamSuspendReceive(stream: KLAnyTLSStream) {
        synchronized(receivePumpLock) {
            if (receiveAccountingStopped) {
                return@synchronized
            }
            // Congestion does not interrupt a frame in progress. processData sees the non-zero
            // count at the next frame boundary and pauses there.
            congestedStreamCount += 1
        }
    }

    override fun streamResumeReceive(stream: KLAnyTLSStream) {
        var shouldReadNextCommand = false
        synchronized(receivePumpLock) {
            if (receiveAccountingStopped) {
                return@synchronized
            }
            // The count never drops below zero. The loop restarts only if it was paused and
            // neither the budget nor another congested stream still blocks it.
            if (congestedStreamCount > 0) {
                congestedStreamCount -= 1
            }
            if (readPumpPaused && !shouldPauseReadPumpLocked()) {
                readPumpPaused = false
                shouldReadNextCommand = true
            }
        }
        if (shouldReadNextCommand && isConnected) {
            readCommand()
        }
    }

    override fun streamDidConsumeBufferedBytes(
        stream: KLAnyTLSStream,
        byteCount: Int,
        exactCount: Int,
        frameCount: Int
    ) {
        // Only a call with zero bytes and zero frames returns early. The bytes, the exact bytes
        // and the frame count are each clamped separately, and any clamp is logged.
        if (byteCount == 0 && frameCount == 0) {
            return
        }
        val released = byteCount.toLong()
        var shouldReadNextCommand = false
        var underflowed = false
        var frameUnderflowed = false
        synchronized(receivePumpLock) {
            if (receiveAccountingStopped) {
                return@synchronized
            }
            if (released > bufferedReceiveBytes) {
                bufferedReceiveBytes = 0L
                underflowed = true
            } else {
                bufferedReceiveBytes -= released
            }
            val exactReleased = exactCount.toLong()
            if (exactReleased > exactBufferedReceiveBytes) {
                exactBufferedReceiveBytes = 0L
                underflowed = true
            } else {
                exactBufferedReceiveBytes -= exactReleased
            }
            if (frameCount > bufferedReceiveFrameCount) {
                bufferedReceiveFrameCount = 0
                frameUnderflowed = true
            } else {
                bufferedReceiveFrameCount -= frameCount
            }
            shouldReadNextCommand = updateReceiveBudgetSuspensionLocked(
                exactDeliveryProgress = false
            )
        }
        if (underflowed) {
            val level = KLLogLevel.Warning
            if (level.priority <= KLLogManager.fileLogLevel.priority &&
                KLLogManager.logSection != KLLogSection.None.mask
            ) {
                KLLogManager.logFromCaller(
                    { "AnyTLS buffered receive byte budget underflow" },
                    level
                )
            }
        }
        if (frameUnderflowed) {
            val level = KLLogLevel.Warning
            if (level.priority <= KLLogManager.fileLogLevel.priority &&
                KLLogManager.logSection != KLLogSection.None.mask
            ) {
                KLLogManager.logFromCaller(
                    { "AnyTLS buffered receive frame budget underflow" },
                    level
                )
            }
        }
        if (shouldReadNextCommand && isConnected) {
            readCommand()
        }
    }

    private fun reservePendingReceiveBytes(byteCount: Int) {
        // Each delivered push frame adds one pending frame. A suspension decided here takes effect
        // when processData checks the pause after dispatch.
        if (byteCount <= 0) {
            return
        }
        synchronized(receivePumpLock) {
            if (receiveAccountingStopped) {
                return@synchronized
            }
            pendingReceiveBytes += byteCount.toLong()
            pendingReceiveFrameCount += 1
            updateReceiveBudgetSuspensionLocked(exactDeliveryProgress = false)
        }
    }

    private fun transferPendingReceiveBytes(
        byteCount: Int,
        result: KLAnyTLSReceiveResult
    ) {
        if (byteCount <= 0) {
            return
        }
        var shouldReadNextCommand = false
        var underflowed = false
        var frameUnderflowed = false
        synchronized(receivePumpLock) {
            if (receiveAccountingStopped) {
                return@synchronized
            }
            val byteDelta = byteCount.toLong()
            if (byteDelta > pendingReceiveBytes) {
                pendingReceiveBytes = 0L
                underflowed = true
            } else {
                pendingReceiveBytes -= byteDelta
            }
            if (pendingReceiveFrameCount > 0) {
                pendingReceiveFrameCount -= 1
            } else {
                frameUnderflowed = true
            }

            // What a stream says it kept is capped at the frame's own size, the exact part at the
            // kept part, and the frame count at one. For example, a 1000-byte frame reported as
            // 1200 kept, 1500 exact and 3 frames is counted as 1000, 1000 and 1.
            val retainedBytes = minOf(result.bufferedBytes.toLong(), byteDelta)
            val retainedExactBytes = minOf(result.exactBufferedBytes.toLong(), retainedBytes)
            val retainedFrames =
                result.bufferedFrames.coerceIn(0, 1)

            bufferedReceiveBytes += retainedBytes
            exactBufferedReceiveBytes += retainedExactBytes
            bufferedReceiveFrameCount += retainedFrames
            // Retaining any exact bytes counts as exact delivery progress, which can lift a
            // suspension before the low watermark is reached.
            shouldReadNextCommand = updateReceiveBudgetSuspensionLocked(
                exactDeliveryProgress = retainedExactBytes > 0L
            )
        }
        if (underflowed) {
            val level = KLLogLevel.Warning
            if (level.priority <= KLLogManager.fileLogLevel.priority &&
                KLLogManager.logSection != KLLogSection.None.mask
            ) {
                KLLogManager.logFromCaller(
                    { "AnyTLS pending receive byte budget underflow" },
                    level
                )
            }
        }
        if (frameUnderflowed) {
            val level = KLLogLevel.Warning
            if (level.priority <= KLLogManager.fileLogLevel.priority &&
                KLLogManager.logSection != KLLogSection.None.mask
            ) {
                KLLogManager.logFromCaller(
                    { "AnyTLS pending receive frame budget underflow" },
                    level
                )
            }
        }
        if (shouldReadNextCommand && isConnected) {
            readCommand()
        }
    }

    // Suspends the receive budget at 1 MiB of inexact bytes (or 1 MiB above the exact
    // reservation in total, or 1024 frames) and lifts it again below 256 KiB / 256 frames.
    // Returns true when a paused read pump may resume.
    private fun updateReceiveBudgetSuspensionLocked(
        exactDeliveryProgress: Boolean
    ): Boolean {
        // Exact bytes are capped at buffered bytes before being subtracted. For example, pending
        // 0, buffered 1.2 MiB, exact 0.5 MiB and no reservation give 0.7 MiB inexact. That is
        // under 1 MiB, but 1.2 MiB queued reaches the 1 MiB hard limit, so receiving is suspended.
        val queuedBytes = pendingReceiveBytes + bufferedReceiveBytes
        val queuedFrames = pendingReceiveFrameCount + bufferedReceiveFrameCount
        val exactQueuedBytes = minOf(exactBufferedReceiveBytes, bufferedReceiveBytes)
        val inexactBytes = (pendingReceiveBytes + bufferedReceiveBytes) - exactQueuedBytes
        val hardLimit = exactReadReservationBytes + 1048576L
        val resumeLimit = exactReadReservationBytes + 262144L
        // 1024 pending frames always exceed the budget. The total of pending and buffered frames
        // only counts when no exact reservation exists.
        val exceedsFrameBudget = pendingReceiveFrameCount >= 1024 ||
            (
                exactReadReservationBytes == 0L &&
                    queuedFrames >= 1024
                )
        val exceedsBudget = inexactBytes >= 1048576L ||
            queuedBytes >= hardLimit ||
            exceedsFrameBudget
        // The suspension has hysteresis. It is entered when any limit is reached and left only
        // when every low watermark is met. Alternatively, exact progress while back under all the
        // high limits also lifts it.
        if (!receiveBudgetSuspended && exceedsBudget) {
            receiveBudgetSuspended = true
        } else if (receiveBudgetSuspended) {
            val inexactCanResume = inexactBytes <= 262144L
            val totalCanResume = queuedBytes <= resumeLimit &&
                pendingReceiveFrameCount <= 256 &&
                (
                    exactReadReservationBytes > 0L ||
                        queuedFrames <= 256
                    )
            if (inexactCanResume && totalCanResume) {
                receiveBudgetSuspended = false
            } else if (
                exactDeliveryProgress &&
                inexactBytes < 1048576L &&
                queuedBytes < hardLimit &&
                !exceedsFrameBudget
            ) {
                receiveBudgetSuspended = false
            }
        }
        // True is returned only when this call unblocks a paused loop. readPumpPaused is cleared
        // at the same moment, so only one caller restarts reading.
        if (readPumpPaused && !shouldPauseReadPumpLocked()) {
            readPumpPaused = false
            return true
        }
        return false
    }

    private fun shouldPauseReadPumpLocked(): Boolean {
        return receiveBudgetSuspended || congestedStreamCount > 0
    }

    private fun maximumExactReadReservationBytes(): Long {
        return KLAnyTLSStream.maximumReadBufferBytes().toLong()
    }

    private fun stopReceiveAccounting() {
        // After this, receiveAccountingStopped stays set and every counter stays at zero, so later
        // stream callbacks cannot restart the read loop.
        synchronized(receivePumpLock) {
            receiveAccountingStopped = true
            pendingReceiveBytes = 0L
            bufferedReceiveBytes = 0L
            exactBufferedReceiveBytes = 0L
            pendingReceiveFrameCount = 0
            bufferedReceiveFrameCount = 0
            exactReadReservationBytes = 0L
            congestedStreamCount = 0
            receiveBudgetSuspended = false
            readPumpPaused = false
        }
    }

    override fun tcpSocketDidConnect(socket: KLTCPBaseSocket) {
        // The handshake padding reads the scheme under writeLock. The handshake is then written
        // with HANDSHAKE_TAG so that its completion triggers the settings frame.
        if (!shouldAcceptCallback(socket, allowEstablishedSocket = false)) {
            return
        }
        markActive()
        val padding = synchronized(writeLock) {
            firstHandshakePadding()
        }
        val frame = KLAnyTLSProtocol.handshakeData(password, padding)
        writeData(frame, HANDSHAKE_TAG)
    }

    override fun tcpSocketDidRead(socket: KLTCPBaseSocket, data: ByteArray) {
        // Reads are only processed once the session is connected. While readStatus is still
        // Invalid, incoming data is dropped.
        if (!shouldAcceptCallback(socket, allowEstablishedSocket = true)) {
            return
        }
        markActive()
        when (readStatus) {
            ReadStatus.Header -> processHeader(data)
            ReadStatus.Data -> processData(data)
            ReadStatus.Invalid -> Unit
        }
    }

    override fun tcpSocketDidWrite(socket: KLTCPBaseSocket, length: Int, tag: Int?) {
        if (!shouldAcceptCallback(socket, allowEstablishedSocket = false)) {
            return
        }
        markActive()
        // Handshake written -> send settings; settings written -> session is connected.
        if (tag == HANDSHAKE_TAG) {
            val settings = synchronized(writeLock) {
                KLAnyTLSProtocol.settingsFrame(effectivePaddingStopCount, effectivePaddingScheme)
            }
            writeData(settings, SETTING_TAG)
        } else if (tag == SETTING_TAG) {
            val shouldStartLoop = synchronized(stateLock) {
                // State is rechecked under stateLock, because disconnect or close may have run
                // between the first check and here.
                if (this.socket !== socket || !connecting || notifiedDisconnect) {
                    return@synchronized false
                }
                connecting = false
                isConnected = true
                true
            }
            if (!shouldStartLoop) {
                return
            }
            // The read loop starts before the delegate hears about the connection.
            readCommand()
            delegate?.anyTLSSessionDidConnect(this)
        } else if (tag != null) {
            // Any other non-null tag is a stream id from a final push chunk. Tags for streams
            // already removed are ignored.
            val stream = synchronized(streamLock) { streams[tag] }
            stream?.internalDidWrite()
        }
    }

    override fun tcpSocketDidClose(socket: KLTCPBaseSocket, error: Exception?) {
        // Only the current socket counts. After disconnect() has nulled socket, that socket's
        // close is ignored here.
        val shouldNotify = synchronized(stateLock) {
            if (this.socket !== socket) {
                return@synchronized false
            }
            this.socket = null
            connecting = false
            isConnected = false
            hasStarted = true
            markActiveLocked()
            val notifyNow = !notifiedDisconnect
            notifiedDisconnect = true
            notifyNow
        }
        if (!shouldNotify) {
            return
        }
        // Teardown mirrors disconnect(): accounting is stopped, streams are closed with the
        // socket's error, and the error is reported once.
        stopReceiveAccounting()
        closeAllStreams(error)
        notifyDisconnected(error)
    }

    // ReadStatus tells tcpSocketDidRead how to treat the next delivered bytes: as a header, as the
    // current frame's payload, or not at all before the first readCommand.
    enum class ReadStatus {
        Invalid,
        Header,
        Data
    }
}
