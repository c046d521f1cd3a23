package com.CalreZa.KLNEKit.Network

import com.CalreZa.KLNEKit.Manager.KLLogLevel
import com.CalreZa.KLNEKit.Manager.KLLogManager
import com.CalreZa.KLNEKit.Manager.KLLogSection
import com.CalreZa.KLNEKit.RawSocket.TCP.KLTCPBaseSocket
import com.CalreZa.KLNEKit.RawSocket.TCP.KLTCPSocketDelegate
import com.CalreZa.KLNEKit.Utils.KLSerialQueue
import java.io.ByteArrayOutputStream
import kotlin.random.Random

/** One HTTP session carrying every MONO UDP flow over a KLMonoMangoProtocol stream, initiator
 *  side. Frames written before the socket connects go out together with the single UDPRequest
 *  stream header once it does; the node answers with a UDPResponse stream of datagram and close
 *  frames. Flow ids are allocated per session by [openFlow]. */
class KLMonoUDPHTTPSession(
    config: KLMonoConfig,
    private val host: String,
    private val port: Int,
    private val queue: KLSerialQueue,
) : KLTCPSocketDelegate {

    companion object {
        /** Bytes that may wait unsent: early frames plus uploads still queued in the transport.
          *  Datagrams are rejected while the budget is exhausted. */
        internal const val BACKLOG_LIMIT: Int = 64 * 1024

        /** Cap on the early frame bytes carried inside the UDPRequest stream header itself. */
        private const val HEADER_ROOM: Int = 64633

        // The tag only tells log lines of different sessions apart.
        private fun randomTag(): String {
            val alphabet = "abcdefghijklmnopqrstuvwxyz0123456789"
            return (1..5).map { alphabet[Random.nextInt(alphabet.length)] }.joinToString("")
        }
    }

    @Volatile var delegate: KLMonoUDPHTTPSessionDelegate? = null
    @Volatile var ended: Boolean = false
        private set
    @Volatile var routeKey: String? = null
    @Volatile var socketFactory: (() -> KLTCPBaseSocket?)? = null
    @Volatile var transportFactory: ((KLMonoConfig) -> KLTCPBaseSocket?)? = null

    private val config: KLMonoConfig = config.copy()
    private val frames = KLMonoMangoFrameReader()
    // Frames written before the socket connects.
    private val early = ByteArrayOutputStream()
    private var nextFlowID = 1L
    private val tag: String = randomTag()
    private var started = false
    private var connected = false
    private var transport: KLTCPBaseSocket? = null
    private var writer: KLMonoMangoStreamWriter? = null
    private var reader: KLMonoMangoStreamReader? = null
    // Set once the node's stream has yielded any plaintext.
    @Volatile private var receivedFrames = false

    val established: Boolean
        get() = receivedFrames || (transport as? KLMonoUploadQueue)?.streamAccepted == true

    fun openFlow(): Long {
        val id = nextFlowID
        // Ids run from 1 to 0xFFFFFFFF and then wrap back to 1, so 0 is never handed out. After
        // 4294967295 comes 1.
        nextFlowID = if (id == 0xFFFF_FFFFL) 1L else id + 1
        return id
    }

    val backlogBytes: Long
        get() = early.size().toLong() + ((transport as? KLMonoUploadQueue)?.queuedUploadBytes ?: 0L)

    /** @return false if the datagram may not be queued now (ended, not encodable, or the byte
      * budget is exhausted). */
    fun sendDatagram(payload: ByteArray?, toHost: String, toPort: Int, flowID: Long): Boolean {
        if (ended) return false
        val frame = KLMonoMangoFrameCodec.datagramFrame(flowID, toHost, toPort, payload ?: ByteArray(0)) ?: return false
        // The frame's own size counts against the budget. With 65,000 bytes waiting, a 600-byte
        // frame is refused, since 65,600 exceeds 65,536.
        if (backlogBytes + frame.size > BACKLOG_LIMIT) return false
        writeFrames(frame)
        return true
    }

    fun closeFlow(flowID: Long) {
        if (ended) return
        writeFrames(KLMonoMangoFrameCodec.closeFrame(flowID))
    }

    fun start() {
        // A session starts at most once and cannot be restarted after shutdown.
        if (started || ended) return
        started = true
        // Without a transport factory (or when it yields none), the default HTTP socket is used.
        val created = transportFactory?.invoke(config) ?: KLMonoHTTPSocket(config).also {
            it.socketFactory = socketFactory
            it.routeKey = routeKey
        }
        transport = created
        // Set before connect so that no callback is missed.
        created.delegate = this@KLMonoUDPHTTPSession
        val manager = KLLogManager
        val level = KLLogLevel.Developing
        if (level.priority <= manager.fileLogLevel.priority && manager.logSection != KLLogSection.None.mask) {
            manager.logFromCaller({
                "[mono udp $tag] opening the HTTP session to ${KLLogManager.boundedString(host, 253)}:$port"
            }, level)
        }
        created.connect(host, port)
    }

    fun shutdown() {
        if (ended) return
        ended = true
        // With the delegate cleared first, the close callback is never handled, so shutdown does
        // not report monoUDPSessionDidEnd; queued writes still go out.
        transport?.delegate = null
        transport?.closeAfterWriting()
    }

    // Callbacks from a socket other than the current transport are ignored.
    override fun tcpSocketDidConnect(socket: KLTCPBaseSocket) {
        // All socket callbacks run on the serial queue, so connect, read and close handling never
        // overlap.
        queue.dispatch { didConnect(socket) }
    }

    override fun tcpSocketDidRead(socket: KLTCPBaseSocket, data: ByteArray) {
        queue.dispatch { didRead(socket, data) }
    }

    override fun tcpSocketDidWrite(socket: KLTCPBaseSocket, written: Int, marker: Int?) = Unit

    override fun tcpSocketDidClose(socket: KLTCPBaseSocket, error: Exception?) {
        queue.dispatch { didDisconnect(socket, error) }
    }

    private fun didConnect(socket: KLTCPBaseSocket) {
        // A repeated connect callback must not send a second stream header.
        if (ended || socket !== transport || connected) return
        connected = true
        val userPSK = config.keys?.userPSK ?: ByteArray(0)
        val writer = KLMonoMangoStreamWriter(userPSK).also { this.writer = it }
        // The response reader is keyed with the writer's salt, so the writer has to exist first.
        this@KLMonoUDPHTTPSession.reader = KLMonoMangoStreamReader(
            userPSK, KLMonoMangoStreamType.UDPResponse, writer.salt)
        // Up to HEADER_ROOM early bytes ride inside the stream header; the rest follow as
        // sealed records.
        val flush = early.toByteArray()
            .also { early.reset() }
        // Example: 65,536 early bytes put 64,633 into the header and seal the remaining 903 as
        // records.
        val inHeader = flush.copyOfRange(0, minOf(flush.size, HEADER_ROOM))
        val rest = flush.copyOfRange(inHeader.size, flush.size)
        val header = writer.header(
            KLMonoMangoStreamType.UDPRequest, System.currentTimeMillis() / 1000, null,
            KLMonoMangoStreamWriter.paddingForPayloadLength(inHeader.size), inHeader)
        val restFrames = if (rest.isEmpty()) ByteArray(0) else writer.records(rest)
        if (header == null || restFrames == null) {
            endWithError(KLMonoTransportException(KLMonoTransportException.Code.Protocol,
                "mono: the UDP stream header could not be sealed"))
            return
        }
        socket.write(header + restFrames)
        socket.read(null)
    }

    private fun didRead(socket: KLTCPBaseSocket, data: ByteArray) {
        if (ended || socket !== transport) return
        if (data.isNotEmpty()) {
            // A null result means the node's stream cannot be opened and ends the session. An
            // empty result only means no plaintext has been decoded yet.
            val plaintext = reader?.feed(data)
            if (plaintext == null) {
                val manager = KLLogManager
                val level = KLLogLevel.Warning
                if (level.priority <= manager.fileLogLevel.priority && manager.logSection != KLLogSection.None.mask) {
                    manager.logFromCaller({ "[mono udp $tag] the node's UDP stream does not open" }, level)
                }
                endWithError(KLMonoTransportException(KLMonoTransportException.Code.Protocol,
                    "mono: the node's UDP stream does not open"))
                return
            }
            if (plaintext.isNotEmpty()) receivedFrames = true
            for (frame in frames.feed(plaintext)) {
                // A delegate callback may end the session; the remaining decoded frames are then
                // dropped.
                if (ended) return
                when (frame.kind) {
                    KLMonoMangoFrameKind.Datagram ->
                        delegate?.monoUDPSessionDidReceiveDatagram(
                            this@KLMonoUDPHTTPSession, frame.payload ?: ByteArray(0),
                            frame.host ?: "", frame.port, frame.flowID)
                    KLMonoMangoFrameKind.Close ->
                        delegate?.monoUDPSessionDidCloseFlow(this@KLMonoUDPHTTPSession, frame.flowID, frame.reason)
                }
            }
        }
        // A read is re-armed after every callback, including an empty one, until the session ends.
        if (!ended) socket.read(null)
    }

    private fun didDisconnect(socket: KLTCPBaseSocket, error: Exception?) {
        // Sessions already ended by shutdown or an error report nothing here, and callbacks from a
        // replaced socket are dropped.
        if (ended || socket !== transport) return
        ended = true
        socket.delegate = null
        val manager = KLLogManager
        val level = KLLogLevel.Developing
        if (level.priority <= manager.fileLogLevel.priority && manager.logSection != KLLogSection.None.mask) {
            manager.logFromCaller({ "[mono udp $tag] the HTTP session ended (${error?.message ?: "cleanly"})" }, level)
        }
        delegate?.monoUDPSessionDidEnd(this@KLMonoUDPHTTPSession, error)
    }

    private fun endWithError(error: Exception) {
        if (ended) return
        ended = true
        transport?.delegate = null
        // The delegate is cleared first so the socket's own close callback cannot report the end a
        // second time.
        transport?.close()
        delegate?.monoUDPSessionDidEnd(this, error)
    }

    private fun writeFrames(frames: ByteArray) {
        // Early frames stay unsealed here and are sealed only at connect, once the writer exists.
        if (!connected) {
            early.write(frames)   // flushed once the socket connects
            return
        }
        val sealed = writer?.records(frames)
        if (sealed == null) {
            endWithError(KLMonoTransportException(KLMonoTransportException.Code.Protocol,
                "mono: the UDP stream could not be sealed"))
            return
        }
        transport?.write(sealed)
    }
}
