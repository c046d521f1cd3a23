package com.CalreZa.KLNEKit.AdapterSocket.WireGuard

import com.CalreZa.KLNEKit.AdapterSocket.WireGuard.BoringTun.amnezia.AmneziaConfig
import com.CalreZa.KLNEKit.AdapterSocket.WireGuard.BoringTun.crypto.SecureBuffer
import com.CalreZa.KLNEKit.AdapterSocket.WireGuard.BoringTun.crypto.X25519
import com.CalreZa.KLNEKit.AdapterSocket.WireGuard.BoringTun.noise.NoiseTunnel
import com.CalreZa.KLNEKit.AdapterSocket.WireGuard.BoringTun.noise.TunnelResult
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread

/**
 * The far end of a WireGuard tunnel for tests, on loopback: the tree's own NoiseTunnel answers the
 * engine's handshake, and decrypted IPv4 packets for [tunnelAddress] are carried to loopback
 * services on the same port (UDP by datagram, TCP by a small responder that relays to a real
 * socket), the way a WireGuard server forwards its clients' traffic.
 */
class WireGuardTestPeer(amnezia: AmneziaConfig? = null) {
    val tunnelAddress = "10.0.0.1"
    private val privateKey = X25519.generatePrivateKey()
    val publicKeyBase64: String = Base64.getEncoder().encodeToString(X25519.publicKey(privateKey))
    private val clientPrivate = X25519.generatePrivateKey()
    val clientPrivateKeyBase64: String = Base64.getEncoder().encodeToString(clientPrivate)
    private val loopback = InetAddress.getByName("127.0.0.1")
    private val socket = DatagramSocket(0, loopback)
    val port: Int get() = socket.localPort
    private val tunnel = NoiseTunnel(
        SecureBuffer.copy(privateKey),
        X25519.publicKey(privateKey),
        X25519.publicKey(clientPrivate),
        null,
        0,
        7u,
        null,
        amnezia,
    )
    private val lock = Any()
    private var client: InetSocketAddress? = null
    private val forwarder = LoopbackIPForwarder { writeToClient(it) }

    /** IPv4 packets this peer decrypted. */
    val decryptedPackets: Int get() = forwarder.packets

    init {
        thread(isDaemon = true, name = "wg-test-peer") {
            val buffer = ByteArray(65600)
            while (true) {
                val datagram = DatagramPacket(ByteArray(65600), 65600)
                runCatching { socket.receive(datagram) }.getOrNull() ?: break
                val from = InetSocketAddress(datagram.address, datagram.port)
                // Packets are handled outside the lock, which the TCP relays take to encrypt.
                val packets = ArrayList<ByteArray>()
                synchronized(lock) {
                    client = from
                    var result = tunnel.decapsulate(from.toString(), datagram.data.copyOf(datagram.length), buffer)
                    while (true) {
                        when (result) {
                            is TunnelResult.WriteToNetwork -> send(result.data)
                            is TunnelResult.WriteToTunnelV4 -> packets.add(result.data)
                            else -> Unit
                        }
                        if (result !is TunnelResult.WriteToNetwork) break
                        result = tunnel.decapsulate(null, ByteArray(0), buffer)
                    }
                }
                packets.forEach { forwarder.onPacket(it) }
            }
        }
    }

    private fun send(data: ByteArray) {
        val to = client ?: return
        socket.send(DatagramPacket(data, data.size, to))
    }

    /** Encrypts one IPv4 packet to the engine. */
    private fun writeToClient(packet: ByteArray) = synchronized(lock) {
        val result = tunnel.encapsulate(packet, ByteArray(65600))
        if (result is TunnelResult.WriteToNetwork) send(result.data)
    }

    fun close() = socket.close()
}

/**
 * Carries IPv4 packets from a tunnel to loopback services on the destination port, the way a
 * VPN server forwards its clients' traffic: UDP by datagram, TCP by a small responder that
 * answers the handshake and relays in-order data to a real socket. Replies go to [writeToClient].
 */
class LoopbackIPForwarder(private val writeToClient: (ByteArray) -> Unit) {
    private val loopback = InetAddress.getByName("127.0.0.1")
    private val flows = ConcurrentHashMap<String, TcpFlow>()

    @Volatile var packets = 0

    fun onPacket(packet: ByteArray) {
        packets++
        val headerLength = (packet[0].toInt() and 0x0F) * 4
        val source = packet.copyOfRange(12, 16)
        val destination = packet.copyOfRange(16, 20)
        val sourcePort = u16(packet, headerLength)
        val destinationPort = u16(packet, headerLength + 2)
        when (packet[9].toInt()) {
            17 -> thread(isDaemon = true) {
                val payload = packet.copyOfRange(headerLength + 8, packet.size)
                DatagramSocket().use { out ->
                    out.soTimeout = 5_000
                    out.send(DatagramPacket(payload, payload.size, loopback, destinationPort))
                    val answer = DatagramPacket(ByteArray(65535), 65535)
                    out.receive(answer)
                    writeToClient(udp(destination, destinationPort, source, sourcePort, answer.data.copyOf(answer.length)))
                }
            }
            6 -> {
                val key = "${sourcePort}>${destinationPort}"
                val flags = packet[headerLength + 13].toInt() and 0xFF
                val flow = if (flags and SYN != 0) {
                    TcpFlow(source, sourcePort, destination, destinationPort, u32(packet, headerLength + 4)).also { flows[key] = it }
                } else {
                    flows[key] ?: return
                }
                flow.onSegment(packet, headerLength, flags)
            }
        }
    }

    /** One TCP connection: answers the handshake, relays in-order data to a loopback socket and back. */
    private inner class TcpFlow(
        private val clientAddress: ByteArray,
        private val clientPort: Int,
        private val localAddress: ByteArray,
        private val localPort: Int,
        clientSequence: Long,
    ) {
        private var receiveNext = (clientSequence + 1) and 0xFFFFFFFFL
        private var sendNext = 1000L
        private var target: Socket? = null

        fun onSegment(packet: ByteArray, headerLength: Int, flags: Int) {
            if (flags and SYN != 0) {
                val socket = Socket(loopback, localPort)
                target = socket
                segment(SYN or ACK, ByteArray(0))
                sendNext++
                thread(isDaemon = true) {
                    val buffer = ByteArray(1200)
                    while (true) {
                        val n = runCatching { socket.getInputStream().read(buffer) }.getOrDefault(-1)
                        if (n < 0) break
                        synchronized(this) {
                            segment(PSH or ACK, buffer.copyOf(n))
                            sendNext = (sendNext + n) and 0xFFFFFFFFL
                        }
                    }
                    synchronized(this) { segment(FIN or ACK, ByteArray(0)); sendNext++ }
                }
                return
            }
            val dataOffset = headerLength + ((packet[headerLength + 12].toInt() and 0xF0) ushr 2)
            val totalLength = u16(packet, 2)
            val payload = packet.copyOfRange(dataOffset, totalLength)
            val sequence = u32(packet, headerLength + 4)
            synchronized(this) {
                if (payload.isNotEmpty() && sequence == receiveNext) {
                    target?.getOutputStream()?.apply { write(payload); flush() }
                    receiveNext = (receiveNext + payload.size) and 0xFFFFFFFFL
                    segment(ACK, ByteArray(0))
                }
                if (flags and FIN != 0) {
                    receiveNext = (receiveNext + 1) and 0xFFFFFFFFL
                    segment(ACK, ByteArray(0))
                    runCatching { target?.shutdownOutput() }
                }
            }
        }

        private fun segment(flags: Int, payload: ByteArray) {
            val tcp = ByteArray(20 + payload.size)
            put16(tcp, 0, localPort); put16(tcp, 2, clientPort)
            put32(tcp, 4, sendNext); put32(tcp, 8, receiveNext)
            tcp[12] = 0x50
            tcp[13] = flags.toByte()
            put16(tcp, 14, 65535)
            payload.copyInto(tcp, 20)
            put16(tcp, 16, checksum(pseudoHeader(localAddress, clientAddress, 6, tcp.size) + tcp))
            writeToClient(ipv4(localAddress, clientAddress, 6, tcp))
        }
    }

    companion object {
        const val FIN = 0x01
        const val SYN = 0x02
        const val PSH = 0x08
        const val ACK = 0x10

        private fun u16(b: ByteArray, o: Int) = ((b[o].toInt() and 0xFF) shl 8) or (b[o + 1].toInt() and 0xFF)

        private fun u32(b: ByteArray, o: Int): Long = (u16(b, o).toLong() shl 16) or u16(b, o + 2).toLong()

        private fun put16(b: ByteArray, o: Int, v: Int) { b[o] = (v ushr 8).toByte(); b[o + 1] = v.toByte() }

        private fun put32(b: ByteArray, o: Int, v: Long) { put16(b, o, (v ushr 16).toInt()); put16(b, o + 2, v.toInt()) }

        fun checksum(data: ByteArray): Int {
            var sum = 0L
            var i = 0
            while (i + 1 < data.size) { sum += u16(data, i); i += 2 }
            if (i < data.size) sum += (data[i].toInt() and 0xFF) shl 8
            while (sum ushr 16 != 0L) sum = (sum and 0xFFFF) + (sum ushr 16)
            return sum.inv().toInt() and 0xFFFF
        }

        private fun pseudoHeader(src: ByteArray, dst: ByteArray, protocol: Int, length: Int): ByteArray =
            src + dst + byteArrayOf(0, protocol.toByte(), (length ushr 8).toByte(), length.toByte())

        fun ipv4(src: ByteArray, dst: ByteArray, protocol: Int, payload: ByteArray): ByteArray {
            val packet = ByteArray(20 + payload.size)
            packet[0] = 0x45
            put16(packet, 2, packet.size)
            packet[8] = 64
            packet[9] = protocol.toByte()
            src.copyInto(packet, 12); dst.copyInto(packet, 16)
            put16(packet, 10, checksum(packet.copyOf(20)))
            payload.copyInto(packet, 20)
            return packet
        }

        fun udp(src: ByteArray, srcPort: Int, dst: ByteArray, dstPort: Int, payload: ByteArray): ByteArray {
            val datagram = ByteArray(8 + payload.size)
            put16(datagram, 0, srcPort); put16(datagram, 2, dstPort); put16(datagram, 4, datagram.size)
            payload.copyInto(datagram, 8)
            put16(datagram, 6, checksum(pseudoHeader(src, dst, 17, datagram.size) + datagram))
            return ipv4(src, dst, 17, datagram)
        }
    }
}
