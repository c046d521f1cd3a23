package com.CalreZa.KLNEKit.RawSocket.QUIC

import com.CalreZa.KLNEKit.AdapterSocket.Factory.KLAdapterFactory
import com.CalreZa.KLNEKit.AdapterSocket.Hysteria2.KLSalamanderObfuscation
import com.CalreZa.KLNEKit.RawSocket.UDP.KLPolicyUDPSocket
import com.CalreZa.KLNEKit.RawSocket.UDP.KLPolicyUDPSocketRouteChange
import com.CalreZa.KLNEKit.RawSocket.UDP.KLUDPSocket
import com.CalreZa.KLNEKit.RawSocket.UDP.KLUDPSocketDelegate
import datagram.ReceivedDatagram
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.SocketAddress
import java.net.SocketException
import java.net.SocketTimeoutException
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * A [DatagramSocket] that sends and receives through a [KLPolicyUDPSocket] connected to the server,
 * applying Salamander obfuscation when a key is given.
 *
 * Received datagrams are queued up to [MAX_QUEUED_PACKETS] (further ones are dropped) and are reported
 * as coming from a placeholder address.
 */
internal class KLPolicyDatagramSocket(
    upstream: KLAdapterFactory,
    private val serverHost: String,
    private val serverPort: Int,
    salamanderKey: ByteArray?,
) : DatagramSocket(null as SocketAddress?), KLUDPSocketDelegate {
    private val obfsKey: ByteArray? = salamanderKey?.takeIf { it.isNotEmpty() }?.copyOf()
    @Volatile
    private var closedFlag = false
    /**
     * offer fails once the inbox is full, which drops the datagram.
     */
    private val inbox = LinkedBlockingQueue<ByteArray>(MAX_QUEUED_PACKETS)
    private val relay = KLPolicyUDPSocket(upstream, KLPolicyUDPSocketRouteChange.Keep)
    /**
     * Fixed source set on every received packet; it carries the server's port.
     */
    private val placeholder = InetSocketAddress(InetAddress.getByName("192.0.2.1"), serverPort)

    init {
        // The delegate is set before connecting so no relay callback is missed.
        relay.delegate = this
        relay.connectTo(serverHost, serverPort)
    }

    override fun close() {
        // Returns early only when both flags are set, so a close after the relay reported closure
        // still disposes the relay and closes the superclass.
        if (closedFlag && super.isClosed()) return
        closedFlag = true
        relay.dispose()
        inbox.offer(CLOSED)
        super.close()
    }

    override fun isClosed(): Boolean = closedFlag

    override fun receive(packet: DatagramPacket) {
        if (closedFlag && inbox.isEmpty()) throw SocketException("Socket is closed")

        // After close the socket never blocks; it only drains what is left.
        val timeout = if (closedFlag) 0 else soTimeout
        val datagram = if (closedFlag) {
            inbox.poll() ?: throw SocketException("Socket is closed")
        } else if (timeout > 0) {
            inbox.poll(timeout.toLong(), TimeUnit.MILLISECONDS)
                ?: throw SocketTimeoutException("Receive timed out")
        } else {
            // A soTimeout of 0 blocks until a datagram or the CLOSED marker arrives.
            inbox.take()
        }
        // Identity check, so an empty datagram received from the relay is not mistaken for the
        // marker.
        if (datagram === CLOSED) throw SocketException("Socket is closed")

        val payload = obfsKey?.let { KLSalamanderObfuscation.deobfuscatePayload(datagram, it) }
            ?: datagram
        // Excess bytes are cut off: a 1400-byte payload copied into a 1200-byte buffer at offset 0
        // gives length 1200.
        val capacity = packet.data.size - packet.offset
        val count = minOf(capacity, payload.size)
        payload.copyInto(
            destination = packet.data,
            destinationOffset = packet.offset,
            endIndex = count,
        )
        packet.length = count
        packet.socketAddress = placeholder
    }
    override fun send(packet: DatagramPacket) {
        if (closedFlag) throw SocketException("Socket is closed") // DatagramSocket.send contract
        // Only the packet's offset..offset+length slice is sent.
        val payload = packet.data.copyOfRange(
            fromIndex = packet.offset,
            toIndex = packet.offset + packet.length,
        )
        val obfuscated = obfsKey?.let { KLSalamanderObfuscation.obfuscatePayload(payload, it) }
        relay.write(obfuscated ?: payload, null)
    }

    override fun udpSocketDidClose(socket: KLUDPSocket, error: Error?) {
        closedFlag = true
        inbox.offer(CLOSED)
    }

    override fun udpSocketDidReceiveData(socket: KLUDPSocket, data: ByteArray?, datagram: ReceivedDatagram) {
        // Datagrams arriving after close are dropped.
        data
            ?.takeUnless { closedFlag }
            ?.let(inbox::offer)
    }

    private companion object {
        private const val MAX_QUEUED_PACKETS = 1024
        private val CLOSED = ByteArray(0)
    }
}
