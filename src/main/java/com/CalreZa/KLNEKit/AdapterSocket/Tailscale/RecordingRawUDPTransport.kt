/*
 * Stands in for a raw UDP transport in tests. send stores a copy of each packet with its
 * destination in sent, and feedInbound calls the receiver set by the latest start until close
 * clears it.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Tailscale

import java.util.concurrent.ConcurrentLinkedQueue

/**
 * 测试用记录型 raw UDP 传输——记录所有发送的数据包（地址+端口），
 * 支持模拟入站数据供测试验证。
 *
 * 不实际发送网络包，仅记录并支持手动注入接收数据。
 */
class RecordingRawUDPTransport(
    private val localEndpoint: String = "127.0.0.1:41000"
) : KLTailscaleRawUDPTransport {
    override fun getLocalEndpoint(): String = localEndpoint

    // 测试线程可观察的状态，使用 @Volatile 保证可见性。
    @Volatile
    var closed = false
        private set
    private var receiver: ((ByteArray, String, Int) -> Unit)? = null

    val sent = ConcurrentLinkedQueue<Triple<ByteArray, String, Int>>()

    /** start 被调用次数，供测试断言。 */
    @Volatile
    var startCount = 0
        private set

    override fun start(onReceive: (ByteArray, String, Int) -> Unit) {
        closed = false
        startCount = startCount + 1
        receiver = onReceive
    }

    override fun send(packet: ByteArray, dstHost: String, dstPort: Int) {
        // The packet is copied, so a caller that reuses its buffer cannot change what was
        // recorded.
        sent.add(Triple(packet.copyOf(), dstHost, dstPort))
    }

    /** 测试用：模拟入站 UDP 数据包 */
    fun feedInbound(packet: ByteArray, srcHost: String, srcPort: Int) {
        // Before start or after close there is no receiver, and the packet is dropped.
        receiver?.invoke(packet, srcHost, srcPort)
    }

    override fun close() {
        closed = true
        receiver = null
    }
}
