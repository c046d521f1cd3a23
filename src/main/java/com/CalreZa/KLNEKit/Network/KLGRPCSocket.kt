/*
 * Carries a byte stream over a gRPC call on an HTTP/2 session that runs on top of a TCP transport
 * socket. connect can first wrap the transport in a REALITY or uTLS socket. Once the transport
 * connects and HTTP/2 is negotiated, a session from the factory is started, and its ready callback
 * moves the state to Ready and tells the delegate. Outbound data is framed, written to the session
 * as single frames or as batches flushed by size or timer, and the session's send buffer is then
 * drained into the transport. Inbound bytes go from the transport into the session, and its
 * payloads are decoded into frames for the delegate. One lock guards all mutable state, and every
 * close path ends by marking Closed, detaching the session, notifying disconnect once and closing
 * the transport.
 */
package com.CalreZa.KLNEKit.Network

import com.CalreZa.KLNEKit.Manager.KLLogLevel
import com.CalreZa.KLNEKit.Manager.KLLogManager
import com.CalreZa.KLNEKit.Manager.KLLogSection
import com.CalreZa.KLNEKit.RawSocket.TCP.KLTCPBaseSocket
import com.CalreZa.KLNEKit.RawSocket.TCP.KLTCPSocketDelegate
import com.CalreZa.KLNEKit.Utils.KLNetworkUtils
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/**
 * The realitySNI, realityShortId, realityPublicKey and realitySpiderX values are read only when
 * reality is true. A non-null fingerprint asks for a uTLS wrapper instead. The session factory and
 * flush scheduler default to the shared companion instances.
 */
class KLGRPCSocket(
    socket: KLTCPBaseSocket,
    private val serviceName: String,
    private val multiMode: Boolean,
    private val fingerprint: String? = null,
    private val reality: Boolean = false,
    private val realityShortId: String = "",
    private val realityPublicKey: String = "",
    private val realitySNI: String = "",
    private val realitySpiderX: String = "",
    private val sessionFactory: KLGRPCClientSessionFactory = defaultSessionFactory,
    private val multiFlushScheduler: KLGRPCMultiFlushScheduler = defaultMultiFlushScheduler,
) : KLTCPBaseSocket(), KLTCPSocketDelegate, KLGRPCClientSessionDelegate {
    companion object {
        private const val HEX_DIGITS = "0123456789ABCDEF"

        // 路径段中无需转义的字符
        private const val PATH_SEGMENT_KEPT = "-_.~\$&+=:@"

        // gRPC 单次只写入自包含的长度前缀帧，超过上限直接拒绝并关闭会话。
        private val MAXIMUM_SINGLE_WRITE_BYTES = if (isAndroidRuntime()) (4 * 1024 * 1024) - 5 else (16 * 1024 * 1024) - 5

        // 多帧批处理缓冲区可以累积更多数据，但仍有上限。
        private val MAXIMUM_QUEUED_WRITE_BYTES = if (isAndroidRuntime()) 8 * 1024 * 1024 else 32 * 1024 * 1024

        // 多帧批处理在 10ms 后触发一次刷新。
        private const val MULTI_FLUSH_INTERVAL_MS = 10L
        /**
         * Once the queued payloads reach this many bytes, enqueueMultiWriteLocked flushes at once
         * instead of waiting for the timer.
         */
        private const val MULTI_FLUSH_THRESHOLD = 32768

        // 合并帧超过 4096 个或单次排空超过该块数，视为行为异常直接拒绝。
        private const val MAXIMUM_QUEUED_WRITE_COUNT = 4096
        private const val MAXIMUM_DRAIN_CHUNKS = 4096

        /**
         * One daemon thread is shared by every instance for delayed flushes, so pending timers do
         * not keep the JVM alive.
         */
        private val multiFlushExecutor: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { runnable ->
            Thread(runnable, "KL.gRPC.MultiFlush").apply { isDaemon = true }
        }

        /**
         * cancel(false) does not interrupt a flush that is already running. The generation check
         * in scheduleMultiFlushLocked makes such a stale run do nothing.
         */
        private val defaultMultiFlushScheduler = KLGRPCMultiFlushScheduler { delayMs, action ->
            val future: ScheduledFuture<*> = multiFlushExecutor.schedule(Runnable { action() }, delayMs, TimeUnit.MILLISECONDS)
            KLGRPCScheduledFlush { future.cancel(false) }
        }

        /**
         * Each instance reads this value once, through its constructor default, so a replacement
         * only affects sockets created afterwards; resetDefaultSessionFactory restores the HTTP/2
         * session.
         */
        internal var defaultSessionFactory: KLGRPCClientSessionFactory = KLGRPCClientSessionFactory { serviceName, multiMode ->
            KLHTTP2ClientSession(serviceName, multiMode)
        }

        /**
         * A missing property counts as an empty string, so the check is false rather than failing.
         */
        private fun isAndroidRuntime (): Boolean {
            val runtimeName = (System.getProperty("java.runtime.name") ?: "").lowercase(Locale.ROOT)
            val vmName = (System.getProperty("java.vm.name") ?: "").lowercase(Locale.ROOT)
            return runtimeName.contains("android") || vmName.contains("dalvik") || vmName.contains("art")
        }

        // 按 UTF-8 字节逐个百分号转义
        private fun pathEscape(value: String): String {
            // Each UTF-8 byte is escaped on its own. For example, "a b" becomes "a%20b", "é"
            // becomes "%C3%A9", and "/" is not in the kept set, so it becomes "%2F".
            val builder = StringBuilder(value.length)
            for (b in value.toByteArray(Charsets.UTF_8)) {
                // Kotlin bytes are signed, so the mask maps them to 0..255; otherwise the high
                // nibble shift would index HEX_DIGITS with a negative value.
                val i = b.toInt() and 0xff
                if (i in 'A'.code..'Z'.code || i in 'a'.code..'z'.code || i in '0'.code..'9'.code || PATH_SEGMENT_KEPT.contains(i.toChar())) {
                    builder.append(i.toChar())
                } else {
                    builder.append('%')
                    builder.append(HEX_DIGITS[i ushr 4])
                    builder.append(HEX_DIGITS[i and 0xf])
                }
            }
            return builder.toString()
        }

        // 以 / 开头的服务名视为自定义路径，末段可用 | 分隔普通模式与多帧模式的方法名。
        internal fun requestPath(serviceName: String, multiMode: Boolean): String {
            // A plain name gets fixed method names, for example "svc" becomes "/svc/Tun", or
            // "/svc/TunMulti" in multi mode.
            if (!serviceName.startsWith("/")) {
                return "/" + pathEscape(serviceName) + "/" + (if (multiMode) "TunMulti" else "Tun")
            }
            // Example "/a/b/up|down": lastSlash is 4, prefix is "a/b", and methods is
            // ["up","down"], so the path is "/a/b/down" in multi mode and "/a/b/up" otherwise.
            // Without a "|", both modes use the same method. For "/x", max(lastSlash, 1) makes the
            // prefix empty and the result "//x".
            val lastSlash = serviceName.lastIndexOf('/')
            val prefix = serviceName.substring(1, Math.max(lastSlash, 1))
            val escapedPrefix = prefix.split("/").joinToString("/") { pathEscape(it) }
            val methods = serviceName.substring(lastSlash + 1).split("|")
            return "/" + escapedPrefix + "/" + pathEscape(if (multiMode && methods.size > 1) methods[1] else methods[0])
        }

        internal fun resetDefaultSessionFactory() {
            defaultSessionFactory = KLGRPCClientSessionFactory { serviceName, multiMode ->
                KLHTTP2ClientSession(serviceName, multiMode)
            }
        }
    }

    /**
     * The state moves forward only: Idle until connect, Connecting until the session reports
     * ready, then Ready. No code path leaves Closed.
     */
    enum class State {
        Idle,
        Connecting,
        Ready,
        Closed,
    }

    /**
     * connect can replace this with a TLS wrapper, and transport callbacks compare identity
     * against the current value to drop events from a replaced socket.
     */
    private var transport: KLTCPBaseSocket = socket
    private val lock = Any()
    @Volatile
    private var state: State = State.Idle
    /**
     * Set in connect and used after the transport connects, both for the ALPN error and for the
     * session authority.
     */
    private var pendingAuthorityHost: String = ""
    private var pendingPort: Int = -1
    private val frameCoder = KLGRPCFrameCoder(multiMode)
    /**
     * Payloads waiting for a batched flush in multi mode; multiBufferedBytes tracks their total
     * size.
     */
    private val multiWriteBuffer: ArrayList<ByteArray> = ArrayList()

    init {
        // Registers as delegate at construction so the plain transport's connect and read
        // callbacks reach this object.
        transport.delegate = this
    }

    private var h2Session: KLGRPCClientSession? = null
    /**
     * Set by read() and cleared when a frame is delivered; while it is set in Ready, every
     * transport read leads to another.
     */
    private var appReadPending = false
    /**
     * Keeps at most one transport read in flight; tcpSocketDidRead clears it.
     */
    private var transportReadOutstanding = false
    private var multiBufferedBytes = 0
    /**
     * Bumped on every schedule and cancel, so a timer that fires after its batch was consumed sees
     * a changed value and skips.
     */
    private var multiFlushGeneration = 0L
    private var multiFlushTask: KLGRPCScheduledFlush? = null
    /**
     * Makes sure the delegate gets tcpSocketDidClose only once across all close paths.
     */
    private var disconnectNotified = false
    /**
     * A recorded session or limit error is reported in tcpSocketDidClose in place of the
     * transport's own error.
     */
    private var terminalError: Exception? = null

    /**
     * The length is not used. Data is not returned here; frames arrive later through
     * grpcSessionDidReceivePayload and the delegate's tcpSocketDidRead.
     */
    override fun read(length: Long ?) {
        synchronized(this.lock) {
            if (this.state != State.Ready) {return Unit}
            this.appReadPending = true
            requestTransportReadLocked()
        }
    }

    override fun write(data: ByteArray) {
        write(data, null)
    }

    override fun write(data: ByteArray, tag: Int ?) {
        // An oversized write closes the socket when Ready and is dropped otherwise; in both cases
        // no completion is reported.
        if (data.size > MAXIMUM_SINGLE_WRITE_BYTES) {
            synchronized(this.lock) {
                if (this.state == State.Ready) {
                    handleTransportFailureLocked(KLGRPCSocketResourceLimitException("gRPC outbound write exceeded its limit"))
                }
            }
            return
        }

        // Copied before taking the lock, because in multi mode the payload stays queued until a
        // later flush and the caller may reuse its array.
        val payload = data.copyOf()
        synchronized(this.lock) {
            if (this.state != State.Ready) {return Unit}
            val session = this.h2Session ?: return

            // The result decides the completion callback; in multi mode it is true as soon as the
            // payload is queued, before it reaches the transport.
            val shouldNotifyCompletion = if (this.multiMode)
                enqueueMultiWriteLocked(payload, session)
            else {
                val frame = KLGRPCFrameCoder.encodeFrame(payload)
                if (frame == null) {
                    handleTransportFailureLocked(outboundLimitError())
                    false
                } else if (session.writeData(frame)) {
                    drainSessionSendBufferLocked(session)
                } else {
                    handleTransportFailureLocked(outboundLimitError())
                    false
                }
            }

            // There is no callback without a tag, or when this write itself closed the socket.
            if (!shouldNotifyCompletion || this.state != State.Ready || tag == null) {return Unit}
            this.delegate?.tcpSocketDidWrite(this, payload.size, tag)
        }
    }

    /**
     * The array is not filled; incoming data goes to the delegate's tcpSocketDidRead, as with
     * read(length).
     */
    override fun read(toData: ByteArray) {
        this.read(null as Long?)
    }

    private fun requestTransportReadLocked() {
        if (this.transportReadOutstanding) {return}
        this.transportReadOutstanding = true
        this.transport.read(null as Long?)
    }

    private fun enqueueMultiWriteLocked(payload: ByteArray, session: KLGRPCClientSession): Boolean {
        // Fails the socket when the count limit is reached or the payload exceeds the remaining
        // byte budget. coerceAtMost keeps the remainder non-negative. Example on Android: with a
        // budget of 8388608 and 8388000 buffered, a 700-byte payload exceeds the 608 left and is
        // rejected.
        if (this.multiWriteBuffer.size >= MAXIMUM_QUEUED_WRITE_COUNT
            || payload.size > MAXIMUM_QUEUED_WRITE_BYTES - this.multiBufferedBytes.coerceAtMost(MAXIMUM_QUEUED_WRITE_BYTES)) {
            handleTransportFailureLocked(outboundLimitError())
            return false
        }

        this.multiWriteBuffer.add(payload)
        this.multiBufferedBytes += payload.size
        // Example: three 12000-byte payloads reach 36000, which is at least 32768, so the third
        // write flushes synchronously instead of arming the timer.
        if (this.multiBufferedBytes < MULTI_FLUSH_THRESHOLD && this.multiWriteBuffer.size < MAXIMUM_QUEUED_WRITE_COUNT) {
            scheduleMultiFlushLocked()
            return true
        }
        return flushMultiBufferLocked(session)
    }

    private fun scheduleMultiFlushLocked() {
        // Only one timer runs at a time, so the 10 ms counts from the first payload of a batch,
        // and later payloads join it.
        if (this.multiFlushTask != null) {return}

        this.multiFlushGeneration += 1
        val generation = this.multiFlushGeneration

        // Runs on the scheduler thread and takes the lock itself before touching the buffer or the
        // session.
        this.multiFlushTask = this.multiFlushScheduler.schedule(MULTI_FLUSH_INTERVAL_MS) {
            synchronized(this.lock) {
                if (generation == this.multiFlushGeneration) {
                    this.multiFlushTask = null
                    val session = this.h2Session
                    if (session != null && this.state == State.Ready) {
                        flushMultiBufferLocked(session)
                    }
                }
            }
        }
    }

    private fun flushMultiBufferLocked(session: KLGRPCClientSession): Boolean {
        if (this.multiWriteBuffer.isEmpty()) {return true}

        // The buffer is reset before encoding, so a failed encode leaves nothing queued. The timer
        // is cancelled because this flush consumes its batch.
        val frames = this.multiWriteBuffer.toList()
        this.multiWriteBuffer.clear()
        this.multiBufferedBytes = 0
        cancelMultiFlushLocked()

        // A null batch and a rejected write both count as the outbound limit error.
        val batch = KLGRPCFrameCoder.encodeMultiFrame(frames)
        if (batch != null && session.writeData(batch)) {
            return drainSessionSendBufferLocked(session)
        }

        handleTransportFailureLocked(outboundLimitError())
        return false
    }

    private fun cancelMultiFlushLocked() {
        this.multiFlushGeneration += 1
        this.multiFlushTask?.cancel()
        this.multiFlushTask = null
    }

    /**
     * drainSendBuffer returning null ends the loop with true. Empty chunks are skipped without
     * counting toward the limit. Each chunk is written to the transport while the lock is held.
     */
    private fun drainSessionSendBufferLocked(session: KLGRPCClientSession): Boolean {
        var chunks = 0
        while (true) {
            val pendingBytes = session.drainSendBuffer() ?: return true
            if (pendingBytes.isEmpty()) {continue}

            chunks += 1
            if (chunks > MAXIMUM_DRAIN_CHUNKS) {
                handleTransportFailureLocked(KLGRPCSocketResourceLimitException("gRPC session produced too many pending writes"))
                return false
            }
            this.transport.write(pendingBytes)
        }
    }

    private fun outboundLimitError(): Exception = KLGRPCSocketResourceLimitException("gRPC outbound buffer exceeded its limit")

    /**
     * Graceful close. It flushes any queued batch, closes the session, and drains what that
     * produced before finishing. A failed flush or drain has already closed the socket through
     * handleTransportFailureLocked. Without a session, as before the transport connects, the
     * transport is closed directly.
     */
    override fun close() {
        synchronized(this.lock) {
            if (this.state == State.Closed) return Unit

            cancelMultiFlushLocked()
            this.appReadPending = false
            val session = this.h2Session

            if (this.multiMode && session != null && !flushMultiBufferLocked(session)) return Unit

            if (session != null) {
                session.close()
                // If closing the session has already led to Closed, for example through
                // grpcSessionDidClose, nothing is left to do.
                if (this.state == State.Closed || !drainSessionSendBufferLocked(session)) return Unit
                finishSessionLocked(session, null)
            } else {
                this.state = State.Closed
                notifyDisconnectLocked(null)
                this.transport.close()
            }
        }
    }

    override val host: String get() = this.transport.host
    override val port: Int get() = this.transport.port
    override val sourceIPAddress: String? get() = this.transport.sourceIPAddress
    override val sourceAddressIsInsideTunnel: Boolean get() = this.transport.sourceAddressIsInsideTunnel
    /**
     * Both properties also check the transport, so a closed transport shows as unavailable or
     * closed even before its close callback runs.
     */
    val isAvailable: Boolean get() = this.state == State.Ready && !this.transport.isClosed
    override val isClosed: Boolean get() = this.state == State.Closed || this.transport.isClosed

    @Suppress("NAME_SHADOWING")
    override fun connect(host: String, pendingPort: Int, tls: Boolean, serverName: String?, allowInsecure: Boolean, alpn: List<String>) {
        val host = host.toString()
        val serverName = serverName?.toString()

        synchronized(this.lock) {
            if (this.state != State.Idle) {return Unit}
            this.pendingAuthorityHost = serverName?.ifBlank { null } ?: host
            this.pendingPort = pendingPort
            this.state = State.Connecting
        }

        if (this.reality) {
            val underlying = this.transport
            // The SNI comes from realitySNI, then a non-empty serverName, then host. The
            // fingerprint is "chrome" when it is null or empty. The inner connect gets tls false
            // and no ALPN.
            val sni = this.realitySNI.ifEmpty { serverName?.ifEmpty { null } ?: host }
            val reality = KLREALITYTLSSocket(underlying, sni, this.realityShortId, this.realityPublicKey, this.fingerprint?.ifEmpty { null } ?: "chrome", this.realitySpiderX)
            reality.delegate = this
            this.transport = reality
            this.transport.connect(host, pendingPort, false, serverName, allowInsecure, emptyList())
            return
        }
        // Any non-null fingerprint, even an empty one, tries uTLS wrapping. If socketWrapping
        // returns null, the original transport is kept and connects with TLS and ALPN "h2".
        this.fingerprint?.let {
            val utls = KLuTLSSocket.socketWrapping(this.transport, serverName, allowInsecure, it, KLHTTP2LayerALPN.offered)
            if (utls != null) {
                utls.delegate = this
                this.transport = utls
            }
        }
        this.transport.connect(host, pendingPort, true, serverName, allowInsecure, listOf("h2"))
    }

    override fun tcpSocketDidConnect(socket: KLTCPBaseSocket) {
        synchronized(this.lock) {
            if (socket !== this.transport || this.state != State.Connecting) {return Unit}

            // A connection that did not negotiate HTTP/2 fails at once.
            val alpnError = KLHTTP2LayerALPN.errorUnlessHTTP2Negotiated(socket, this.pendingAuthorityHost)
            if (alpnError != null) {
                handleTransportFailureLocked(alpnError)
                return@synchronized
            }

            val session = this.sessionFactory.create(this.serviceName, this.multiMode)
            this.h2Session = session
            session.delegate = this

            // The authority is the formatted host plus ":" and the port, for example ":443"
            // appended. The session's first bytes are drained, then a read starts; Ready comes
            // later from grpcSessionDidBecomeReady.
            if (!session.start(KLNetworkUtils.ipFormat(this.pendingAuthorityHost) + ":" + this.pendingPort)) {
                handleTransportFailureLocked(RuntimeException("Failed to start gRPC HTTP/2 session"))
            } else if (drainSessionSendBufferLocked(session) && this.state != State.Closed)
                requestTransportReadLocked()
        }
    }

    override fun tcpSocketDidRead(socket: KLTCPBaseSocket, data: ByteArray) {
        val payload = data.copyOf()
        synchronized(this.lock) {
            if (socket !== this.transport || this.state == State.Closed) {return Unit}

            // Clears the flag first so requestTransportReadLocked can issue the next read.
            this.transportReadOutstanding = false
            val session = this.h2Session ?: return

            session.receiveBytes(payload)
            // receiveBytes can call back into this object and close it or replace the session, so
            // the state is checked again before going on.
            if (this.h2Session !== session || this.state == State.Closed) {return Unit}

            if (!drainSessionSendBufferLocked(session)) {return Unit}

            // Reads continue while connecting, so the session can become ready, and in Ready only
            // while the application has asked for data.
            if (this.state == State.Connecting || (this.state == State.Ready && this.appReadPending)) requestTransportReadLocked()
        }
    }

    /**
     * The transport has already closed, so the session is force-closed without draining.
     */
    override fun tcpSocketDidClose(socket: KLTCPBaseSocket, e: Exception?) {
        synchronized(this.lock) {
            if (socket !== this.transport) {return Unit}
            cancelMultiFlushLocked()
            this.appReadPending = false
            val session = this.h2Session
            this.h2Session = null
            session?.delegate = null
            session?.forceClose()
            this.state = State.Closed
            notifyDisconnectLocked(this.terminalError ?: e)
        }
    }

    /**
     * Forwards completions with the transport's byte counts, which include framing and may differ
     * from the payload sizes reported by write.
     */
    override fun tcpSocketDidWrite(socket: KLTCPBaseSocket, length: Int, tag: Int ?) {
        if (socket === this.transport) this.delegate?.tcpSocketDidWrite(this, length, tag)
    }

    /**
     * Only a Connecting socket with the current session becomes Ready.
     */
    override fun grpcSessionDidBecomeReady(session: KLGRPCClientSession) {
        synchronized(this.lock) {
            if (session !== this.h2Session || this.state != State.Connecting) {return Unit}
            this.state = State.Ready
            this.delegate?.tcpSocketDidConnect(this)
        }
    }

    override fun grpcSessionDidReceivePayload(session: KLGRPCClientSession, data: ByteArray) {
        synchronized(this.lock) {
            if (session !== this.h2Session || this.state == State.Closed) {return Unit}

            this.frameCoder.feedBytes(data)
            // A decode error fails the socket before any frame from this payload is delivered.
            this.frameCoder.decoderError?.let {
                handleTransportFailureLocked(it)
                return@synchronized
            }

            while (true) {
                val frame = this.frameCoder.nextFrame() ?: break
                // Empty frames are skipped and not passed to the delegate.
                if (frame.isEmpty()) {continue}
                // Clearing the flag stops further transport reads until the application calls read
                // again; the loop ends early if the delegate closed the socket.
                this.appReadPending = false
                this.delegate?.tcpSocketDidRead(this, frame)
                if (this.state == State.Closed) {break}
            }
        }
    }

    override fun grpcSessionDidClose(session: KLGRPCClientSession, e: Exception?) {
        synchronized(this.lock) {
            if (session !== this.h2Session || this.state == State.Closed) {return Unit}
            // A clean close first drains the bytes the session still holds; a close with an error
            // skips the drain.
            if (e == null && !drainSessionSendBufferLocked(session)) {return Unit}
            finishSessionLocked(session, e)
        }
    }

    /**
     * Sets Closed before force-closing the session and notifying, so calls that re-enter during
     * those steps return early.
     */
    private fun finishSessionLocked(session: KLGRPCClientSession, terminalError: Exception?) {
        if (this.state == State.Closed) {return}
        cancelMultiFlushLocked()
        this.appReadPending = false
        this.terminalError = terminalError
        this.state = State.Closed

        // h2Session is cleared only if it still points to this session, so a newer one is not
        // dropped.
        if (this.h2Session === session) this.h2Session = null
        session.delegate = null
        session.forceClose()

        notifyDisconnectLocked(terminalError)
        this.transport.close()
    }

    private fun handleTransportFailureLocked(terminalError: Exception) {
        if (this.state == State.Closed) {return}
        val manager = KLLogManager
        val level = KLLogLevel.Warning
        // The warning is logged only when the file log level admits it and the section mask is not
        // None.
        if (level.priority <= manager.fileLogLevel.priority && manager.logSection != KLLogSection.None.mask) {
            manager.logFromCaller({ "[gRPC] H2 transport failed: ${terminalError.message}" }, level)
        }
        cancelMultiFlushLocked()
        this.appReadPending = false
        this.terminalError = terminalError

        // Closed is set before the session is detached and force-closed, so any callback it
        // triggers is ignored.
        this.state = State.Closed
        val session = this.h2Session
        this.h2Session = null
        session?.delegate = null
        session?.forceClose()
        notifyDisconnectLocked(terminalError)
        this.transport.close()
    }

    /**
     * The first caller's error is the one the delegate sees.
     */
    private fun notifyDisconnectLocked(e: Exception?) {
        if (this.disconnectNotified) {return}
        this.disconnectNotified = true
        this.delegate?.tcpSocketDidClose(this, e)
    }

}
