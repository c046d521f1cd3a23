/*
 * Presents a TCP flow captured by TUN as a KLTCPBaseSocket. Writes go out through bridge.writeTcp
 * keyed by connectionId and generation, while data from receiveFromTun is handed to the delegate
 * or queued until a delegate exists and calls read. connect opens nothing and only reports success
 * to the delegate. A close runs once: close and a rejected write also tell the bridge, but
 * closeFromTun does not. Every close empties the queue, then calls closeListener and then the
 * delegate. lock guards the queue and its byte count, and closed is volatile so the unlocked
 * checks see it.
 */
package com.CalreZa.KLNEKit.TUN

import com.CalreZa.KLNEKit.Manager.KLLogLevel
import com.CalreZa.KLNEKit.Manager.KLLogManager
import com.CalreZa.KLNEKit.Manager.KLLogSection
import com.CalreZa.KLNEKit.RawSocket.TCP.KLTCPBaseSocket

class KLTunTcpSocket(
    val metadata: KLTunTcpMetadata,
    private val bridge: KLTunTcpBridge,
    private val closeListener: ((KLTunTcpMetadata) -> Unit)? = null
) : KLTCPBaseSocket() {

    /**
     * This is set to true only inside closeAndNotify under lock and is never reset. write, connect
     * and isClosed read it without the lock.
     */
    @Volatile
    private var closed = false
    /**
     * Total size of the arrays in pendingReads; it is used only for the backpressure warning.
     */
    private var pendingReadBytes = 0
    private val lock = Any()
    private val pendingReads = ArrayDeque<ByteArray>()

    /**
     * host and port report the flow's source endpoint, not its destination.
     */
    override val host: String
        get() = metadata.sourceHost

    override val port: Int
        get() = metadata.sourcePort

    override val isClosed: Boolean
        get() = closed

    override fun connect(
        host: String,
        port: Int,
        useTls: Boolean,
        serverName: String?,
        skipCertificateVerification: Boolean,
        alpn: List<String>
    ) {
        // The TUN flow already exists, so connecting only notifies the delegate.
        if (!closed) {
            delegate?.tcpSocketDidConnect(this)
        }
    }

    override fun write(data: ByteArray, tag: Int?) {
        // After close, writes are dropped with no delegate callback.
        if (closed) return
        // A false result from the bridge is treated as fatal. It logs at Developing, closes with
        // KLTunTcpWriteRejectedException and tells the bridge to close, so the delegate gets
        // tcpSocketDidClose instead of tcpSocketDidWrite.
        if (!bridge.writeTcp(
                metadata.connectionId,
                metadata.generation,
                data,
                tag
            )
        ) {
            if (
                KLLogManager.shouldLog(
                    KLLogLevel.Developing,
                    KLLogSection.TUNSocket
                )
            ) {
                KLLogManager.log(
                    message = "TUN TCP write rejected id=${metadata.connectionId} generation=${metadata.generation} bytes=${data.size}",
                    level = KLLogLevel.Developing,
                    section = KLLogSection.TUNSocket
                )
            }
            closeAndNotify(
                KLTunTcpWriteRejectedException(
                    metadata.connectionId,
                    metadata.generation
                ),
                true
            )
            return
        }

        delegate?.tcpSocketDidWrite(this, data.size, tag)
    }

    override fun write(data: ByteArray) {
        write(data, null)
    }

    override fun read(toData: ByteArray) {
        // The buffer and length arguments are ignored, and each read call releases at most one
        // queued chunk.
        requestRead()
    }

    override fun read(length: Long?) {
        requestRead()
    }

    /**
     * 主动关闭 TCP Socket。
     *
     * 当应用层需要强制断开连接时调用。
     */
    override fun close() {
        closeAndNotify(null, notifyNative = true)
    }

    /**
     * 从 TUN 层收数据
     *
     * 如果当前没有 delegate，则缓存数据，等待 read()。
     */
    fun receiveFromTun(data: ByteArray) {
        // Empty chunks are never queued or delivered.
        if (data.isEmpty()) return
        val callbackData = synchronized(lock) {
            if (closed) return
            val callbackDelegate = delegate
            // With no delegate, the chunk is queued and counted. At or above 512 * 1024 = 524288
            // pending bytes, a warning is logged on every further chunk while queueing continues.
            if (callbackDelegate == null) {
                pendingReads.addLast(data)
                pendingReadBytes += data.size
                if (pendingReadBytes >= PENDING_READ_WARNING_BYTES) {
                    val level = KLLogLevel.Warning
                    // This gate checks the file log level and that some section is enabled, rather
                    // than calling shouldLog with TUNSocket. The message is built only if logged.
                    if (level.priority <= KLLogManager.fileLogLevel.priority &&
                        KLLogManager.logSection != KLLogSection.None.mask
                    ) {
                        KLLogManager.logFromCaller({
                            "TUN TCP read backpressure id=${metadata.connectionId} generation=${metadata.generation} pending=$pendingReadBytes"
                        }, level)
                    }
                }
                return
            }
            // If the queue is empty, the new data passes straight through. Otherwise the data is
            // appended and the oldest chunk is delivered, keeping arrival order. Example: queue [A
            // (10 bytes)], new B (4 bytes) gives queue [B], pendingReadBytes 10 + 4 − 10 = 4, and
            // A is delivered.
            if (pendingReads.isEmpty()) {
                data
            } else {
                pendingReads.addLast(data)
                val first = pendingReads.removeFirst()
                pendingReadBytes += data.size - first.size
                first
            }
        }
        // Delivery runs after the lock is released, and the delegate is read again at this point.
        delegate?.tcpSocketDidRead(this, callbackData)
    }

    /**
     * Native/TUN 关闭（不回调 native）。
     */
    fun closeFromTun(error: Exception? = null) {
        if (
            KLLogManager.shouldLog(
                KLLogLevel.Developing,
                KLLogSection.TUNSocket
            )
        ) {
            KLLogManager.log(
                message = "TUN TCP close from native id=${metadata.connectionId} generation=${metadata.generation} error=${error?.message.orEmpty()}",
                level = KLLogLevel.Developing,
                section = KLLogSection.TUNSocket
            )
        }
        closeAndNotify(error, notifyNative = false)
    }

    /**
     * 从等待队列读取数据。
     */
    private fun requestRead() {
        val data = synchronized(lock) {
            if (closed) return
            // If the queue is empty or the socket is closed, nothing is delivered and the request
            // is not remembered. Later data reaches the delegate directly through receiveFromTun
            // once a delegate is set.
            val pending = pendingReads.removeFirstOrNull()
            if (pending != null) {
                pendingReadBytes -= pending.size
            }
            pending
        } ?: return
        delegate?.tcpSocketDidRead(this, data)
    }

    /**
     * 关闭连接并通知 delegate。
     */
    private fun closeAndNotify(error: Exception?, notifyNative: Boolean) {
        // The check-and-set under lock lets only the first close proceed. Later calls from close,
        // closeFromTun or a rejected write return here.
        synchronized(lock) {
            if (closed) return
            closed = true
            pendingReads.clear()
            pendingReadBytes = 0
        }
        if (
            KLLogManager.shouldLog(
                KLLogLevel.Developing,
                KLLogSection.TUNSocket
            )
        ) {
            KLLogManager.log(
                message = "TUN TCP closing id=${metadata.connectionId} generation=${metadata.generation} notifyNative=$notifyNative error=${error?.message.orEmpty()}",
                level = KLLogLevel.Developing,
                section = KLLogSection.TUNSocket
            )
        }
        // Only socket-side closes call bridge.closeTcp. closeFromTun passes false because the
        // close came from the native side.
        if (notifyNative) {
            bridge.closeTcp(metadata.connectionId, metadata.generation)
        }
        // The listener is called before the delegate, with the same metadata on every path.
        closeListener?.invoke(metadata)
        delegate?.tcpSocketDidClose(this, error)
    }

    companion object {
        private const val PENDING_READ_WARNING_BYTES = 512 * 1024
    }
}
