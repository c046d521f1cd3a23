/*
 * Carries datagrams for one source and destination pair over a trojan adapter socket that is
 * switched into UDP mode. `start` builds and opens the adapter under the lock. From then on the
 * adapter's callbacks drive the flow: `didConnect` starts the adapter, `didBecomeReadyToForward`
 * marks the stream ready and issues the first read, and `didRead` decodes payloads and reads
 * again. The `adapter`, `ready` and `closed` fields are shared between caller threads and
 * callbacks, and `lock` guards them. `closeWith`, `forceDisconnect` and `fail` each set `closed`,
 * which makes later writes and callbacks stop.
 */
package com.CalreZa.KLNEKit.AdapterSocket.UDP

import com.CalreZa.KLNEKit.AdapterSocket.Factory.KLAdapterFactory
import com.CalreZa.KLNEKit.AdapterSocket.KLTrojanAdapterSocket
import com.CalreZa.KLNEKit.Manager.KLLogLevel
import com.CalreZa.KLNEKit.Manager.KLLogManager
import com.CalreZa.KLNEKit.Manager.KLLogSection
import com.CalreZa.KLNEKit.Network.KLConnectSession
import com.CalreZa.KLNEKit.Network.KLSessionTransport
import com.CalreZa.KLNEKit.RawSocket.KLSocket
import com.CalreZa.KLNEKit.RawSocket.KLSocketDelegate
import com.CalreZa.KLNEKit.Utils.KLBackgroundQueue
import java.io.IOException

/**
 * KLTrojanUDPStream 是 KLStreamUDPStreamSocket 协议的 trojan 侧实现。
 *
 * 实现方式：用一个受控的 [KLTrojanAdapterSocket] 建立一条切入 UDP 模式的 trojan TCP 流；
 * 流的上游可以设置为 [upstream]，让包在到达服务器前继续经过链式节点。流建立后，
 * 本类把数据报编 / 解码到这条 TCP 流上：
 *  - [writeDatagram] 把数据报连同目标 toHost:toPort 编成一帧 trojan UDP 写出。
 *  - 响应经 [KLTrojanUDPCodec.Decoder] 解出 payload，通过 delegate 回调上报。
 *    畸形回包是致命错误——该流会明确上报关闭，而不是让调用方一直等响应。
 *
 * 本类作为 adapter 的 [KLSocketDelegate] 监听 connect / ready / read / disconnect。
 */
class KLTrojanUDPStream : KLStreamUDPStreamSocket, KLSocketDelegate {

    private val fromHost: String
    private val fromPort: Int
    private val toHost: String
    private val toPort: Int
    private var delegate: KLStreamUDPStreamDelegate? = null

    // The interface is Java: its getters and the delegate setter are written out.
    override fun getFromHost(): String = fromHost
    override fun getFromPort(): Int = fromPort
    override fun getToHost(): String = toHost
    override fun getToPort(): Int = toPort
    override fun getDelegate(): KLStreamUDPStreamDelegate? = delegate
    override fun setDelegate(delegate: KLStreamUDPStreamDelegate?) { this.delegate = delegate }

    /**
     * Invoked once in start; a null result makes start call fail instead of opening anything.
     */
    private val streamSocketBuilder: () -> KLTrojanAdapterSocket?

    private val upstream: KLAdapterFactory?
    private val policyName: String?
    private val lock = Any()
    /**
     * Set in start and swapped to null by forceDisconnect or closeWith; it is read only under
     * lock.
     */
    private var adapter: KLTrojanAdapterSocket? = null
    /**
     * Set only by didBecomeReadyToForward; until then writeDatagram returns false and does not
     * queue the datagram.
     */
    private var ready = false
    /**
     * Once true it is never reset, so a closed stream cannot be started or written again.
     */
    private var closed = false
    /**
     * Keeps partial frames between didRead calls, so a frame split across two TCP reads is still
     * decoded whole.
     */
    private val decoder = KLTrojanUDPCodec.Decoder()

    constructor(
        streamSocketBuilder: () -> KLTrojanAdapterSocket?,
        upstream: KLAdapterFactory?,
        policyName: String?,
        fromHost: String,
        fromPort: Int,
        toHost: String,
        toPort: Int
    ) {
        this.streamSocketBuilder = streamSocketBuilder
        this.upstream = upstream
        this.policyName = policyName
        this.fromHost = fromHost
        this.fromPort = fromPort
        this.toHost = toHost
        this.toPort = toPort
    }

    override fun start() {
        val tcp = streamSocketBuilder.invoke()
        // fail reports the close through the background queue, so the delegate hears of it after
        // start has returned.
        if (tcp == null) { fail("the policy could not provide a stream"); return }
        // 把 TCP adapter 切成 trojan UDP 模式；有上游时经 underlying proxy 连接。
        tcp.udpMode = true
        // When an upstream factory is given, the adapter connects through it with chainDepth reset
        // to 0.
        upstream?.let { tcp.underlyingProxyFactory = it; tcp.chainDepth = 0 }
        tcp.name = policyName

        val session = KLConnectSession()
        session.transport = KLSessionTransport.TCP
        session.host = toHost
        session.port = toPort
        synchronized(lock) {
            // If forceDisconnect already ran, the adapter is never stored or opened.
            if (closed) return
            adapter = tcp
            tcp.initInternalSocket()
            // adapter and delegate are set before openSocket, so callbacks raised during opening
            // find this stream ready to handle them.
            tcp.delegate = this
            tcp.openSocket(session)
        }
    }

    override fun writeDatagram(data: ByteArray, length: Int): Boolean {
        val active = synchronized(lock) {
            // Returns false while the stream is closed or not yet ready, for example when a
            // datagram is written before didBecomeReadyToForward.
            if (closed || !ready) return false
            adapter
        } ?: return false
        // 每个数据报编成一帧 trojan UDP，写入已建立的 TCP 流。
        val frame = KLTrojanUDPCodec.frame(data.copyOf(length), toHost, toPort)
        // A null frame means the codec refused the datagram, and the caller sees false.
        if (frame == null) return false
        active.write(frame, null)
        return true
    }

    override fun forceDisconnect() {
        // Swapping adapter out under the lock lets only one of forceDisconnect and closeWith
        // disconnect it. No streamDidClose is sent here, and closeWith returns early afterwards.
        val stale = synchronized(lock) { closed = true; adapter.also { adapter = null } }
        // Detaching the delegate first stops the adapter's own didDisconnect from reaching
        // closeWith.
        stale?.delegate = null
        stale?.disconnect()
    }

    // region KLSocketDelegate
    override fun didReceive(session: KLConnectSession, socket: KLSocket) {}

    /**
     * Sockets that are not trojan adapters are ignored.
     */
    override fun didConnect(socket: KLSocket) {
        // 启动 adapter，之后等待 didBecomeReadyToForward 报流可用。
        (socket as? KLTrojanAdapterSocket)?.startAdapter()
    }

    /**
     * closeWith reports the adapter's lastCloseError, or null when the socket is not a trojan
     * adapter.
     */
    override fun didDisconnect(socket: KLSocket) {
        // 让 delegate 立刻知道流已断开，并带上 adapter 记录的关闭原因。
        closeWith((socket as? KLTrojanAdapterSocket)?.lastCloseError)
    }

    override fun didBecomeReadyToForward(socket: KLSocket) {
        // The adapter is captured under the lock; if the stream is closed or has no adapter,
        // neither the delegate nor a read is triggered.
        val ready = synchronized(lock) {
            if (closed) return
            this.ready = true
            adapter
        } ?: return
        // The delegate learns of readiness before the first read, so it can start writing at once.
        delegate?.streamDidBecomeReady(this)
        // 启动入向读取；didRead 每轮会继续读。
        ready.readData()
    }

    override fun didRead(data: ByteArray, socket: KLSocket) {
        // One chunk can yield zero, one or several payloads, and each one is delivered before the
        // malformed check below.
        for (payload in decoder.append(data)) {
            delegate?.streamDidReceiveDatagram(this, payload)
        }
        // 畸形的服务端回包会让 TCP 流失去帧同步，直接关闭该流而不是猜下一帧边界。
        decoder.malformedReason?.let { reason ->
            val manager = KLLogManager
            val level = KLLogLevel.Warning
            // Logs only when the warning level is within the file log level and log sections are
            // not disabled.
            if (level.priority <= manager.fileLogLevel.priority && manager.logSection != KLLogSection.None.mask) {
                manager.logFromCaller({ "Trojan UDP for ${policyName ?: "Trojan"} to $toHost:$toPort: $reason; the flow is closed" }, level)
            }
            // closeWith marks the stream closed, so no further read is issued for it.
            closeWith(IOException("Trojan UDP: $reason"))
            return
        }
        // Reading stops once the stream is closed or has no adapter.
        val active = synchronized(lock) { if (closed) null else adapter } ?: return
        // 每读到一块负载就继续读，让服务端回包以任意节奏到达。
        active.readData()
    }

    override fun didWrite(data: ByteArray?, socket: KLSocket) {}
    override fun recordDataLength(length: Long, isSend: Boolean) {}
    // endregion

    /** 只关闭一次：解绑并断开 adapter，再通知 delegate。 */
    private fun closeWith(error: Exception?) {
        // The closed check makes this run once; a second call returns without disconnecting or
        // notifying.
        val stale = synchronized(lock) { if (closed) return; closed = true; adapter.also { adapter = null } }
        stale?.delegate = null
        stale?.disconnect()
        // The delegate is notified outside the lock.
        delegate?.streamDidClose(this, error)
    }

    /**
     * 无法建立流时记录警告、标记关闭，并在后台队列上通知 delegate 关闭，
     * 而不是静默 return。
     */
    private fun fail(reason: String) {
        val manager = KLLogManager
        val level = KLLogLevel.Warning
        // Same logging gate as in didRead.
        if (level.priority <= manager.fileLogLevel.priority && manager.logSection != KLLogSection.None.mask) {
            manager.logFromCaller({ "Trojan UDP for ${policyName ?: "Trojan"} refuses the flow to $toHost:$toPort: $reason" }, level)
        }
        // Marking the stream closed keeps writeDatagram returning false for a stream that never
        // opened.
        synchronized(lock) { closed = true }
        KLBackgroundQueue.dispatch { delegate?.streamDidClose(this, IOException(reason)) }
    }
}
