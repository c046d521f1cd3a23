package com.CalreZa.KLNEKit.AdapterSocket.UDP

import com.CalreZa.KLNEKit.AdapterSocket.AnyTLS.KLAnyTLSStream
import com.CalreZa.KLNEKit.AdapterSocket.AnyTLS.KLAnyTLSStreamDelegate
import com.CalreZa.KLNEKit.Utils.KLNetworkUtils
import com.CalreZa.KLNEKit.Utils.KLUtils

/** 
 One UDP "flow" riding a single AnyTLS stream, via the UDP-over-TCP framing.
 
 Each write is framed with a 2-byte length prefix; incoming data is buffered
 and split back into datagrams.
 
 */
class KLAnyTLSUDPSocket(
    private val stream: KLAnyTLSStream,
    val fromHost: String,
    val fromPort: Int,
    val toHost: String,
    val toPort: Int,
    var delegate: KLAnyTLSUDPSocketDelegate?,
) : KLAnyTLSStreamDelegate {

    /**
     * Tags in write order; each anyTLSStreamDidWrite consumes the oldest, so completions must
     * arrive in the order of the writes.
     */
    private val pendingWriteTags = ArrayDeque<Int>()
    private val lock = Any()
    private var retired = false
    private var readBuffer: ByteArray = byteArrayOf()

    init {
        // Open the UDP stream; write the Socks5 header
        stream.isUDP = true
        stream.delegate = this
        stream.openStream()
        // The host is the same pseudo-address as ANYTLS_UDP_MAGIC_ADDRESS.
        stream.connectToHost("sp.v2.udp-over-tcp.arpa", 0)

        // The header write completes without a datagram tag.
        synchronized(lock) { pendingWriteTags.addLast(-1) }

        // A leading 0x01 byte, followed by the SOCKS5 target address. It is written without
        // the 2-byte length prefix that writeData adds to each datagram.
        stream.write(
            byteArrayOf(1) + KLNetworkUtils.socks5PacketHeader(
                host = toHost,
                port = toPort,
            )
        )
    }

    fun disconnect() {
        stream.disconnect()
    }

    // Marks the socket retired and hands back the tags of writes that have not completed.
    fun takePendingWriteTags(): List<Int> {
        return synchronized(lock) {
            // Once retired, writeData refuses new writes, and clearing the queue hands each
            // pending tag back only once.
            retired = true
            pendingWriteTags.toList().also { pendingWriteTags.clear() }
        }
    }

    // MARK: KLAnyTLSStreamDelegate

    override fun anyTLSStreamDidConnect(stream: KLAnyTLSStream) {
    }

    override fun anyTLSStreamDidWrite(stream: KLAnyTLSStream) {
        val tag = synchronized(lock) {
            // An empty queue, as after retirement, yields -1, so a late completion reports
            // nothing.
            if (pendingWriteTags.isEmpty()) -1 else pendingWriteTags.removeFirst()
        }
        if (tag != -1) {
            delegate?.anyTLSUDPSocketDidWriteTag(this, tag)
        }
    }

    override fun anyTLSStreamDidRead(stream: KLAnyTLSStream, data: ByteArray) {
        readBuffer += data

        // Drain complete length-prefixed datagrams as they arrive.
        var readOffset = 0
        // Example: 8 bytes buffered with a first prefix of 3 deliver one 3-byte datagram; the last
        // 3 bytes carry a prefix of 5, need 7, and wait.
        while (readBuffer.size - readOffset >= 2) {
            val length = KLUtils.byteToUint16(readBuffer.copyOfRange(readOffset, readOffset + 2))
            if (length < 0 || readBuffer.size - readOffset < 2 + length) {
                break
            }
            val payload = readBuffer.copyOfRange(readOffset + 2, readOffset + 2 + length)
            delegate?.anyTLSUDPSocketDidRead(this, payload)
            readOffset += 2 + length
        }

        // An incomplete frame stays buffered for the next read.
        readBuffer = if (readOffset >= readBuffer.size) byteArrayOf() else readBuffer.copyOfRange(readOffset, readBuffer.size)
    }

    // The underlying stream dropped: report the unfinished writes, then the disconnect.
    override fun anyTLSStreamDidDisconnect(stream: KLAnyTLSStream, e: Exception?) {
        val tags = takePendingWriteTags()
        if (tags.isNotEmpty()) {
            delegate?.anyTLSUDPSocketDidFailTags(this, tags)
        }
        delegate?.anyTLSUDPSocketDidDisconnect(this)
    }

    fun writeData(data: ByteArray, tag: Int): Boolean {
        synchronized(lock) {
            if (retired) {
                return false
            }

            // The tag is queued before the write so its completion, even if signalled during the
            // write, finds it.
            pendingWriteTags.addLast(tag)
        }

        // Each datagram is framed with a 2-byte length prefix
        stream.write(KLUtils.byteFromUint16(data.size) + data)
        return true
    }

    /** 
     Pseudo-address that activates UDP-over-TCP on the server side.
     
     */
    private companion object {
        const val ANYTLS_UDP_MAGIC_ADDRESS: String = "sp.v2.udp-over-tcp.arpa"
    }
}
