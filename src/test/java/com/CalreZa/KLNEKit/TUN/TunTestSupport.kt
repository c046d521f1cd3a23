package com.CalreZa.KLNEKit.TUN

import com.CalreZa.KLNEKit.Configurations.KLConfiguration
import com.CalreZa.KLNEKit.Configurations.KLPath
import com.CalreZa.KLNEKit.Manager.KLRunManager
import com.CalreZa.KLNEKit.Network.KLAddressFamilyAvailability
import com.CalreZa.KLNEKit.TUN.Core.KLTUNManager
import com.CalreZa.KLNEKit.TUN.Packet.KLIPv4PacketParser
import com.CalreZa.KLNEKit.TUN.Packet.KLIPv6PacketParser
import com.CalreZa.KLNEKit.TUN.Packet.KLPacketChecksum
import com.CalreZa.KLNEKit.TUN.Packet.KLTCPHeader
import com.CalreZa.KLNEKit.TUN.Packet.KLTCPHeaderParser
import com.CalreZa.KLNEKit.TUN.Packet.KLTCPIPv4PacketBuilder
import com.CalreZa.KLNEKit.TUN.Packet.KLTCPIPv6PacketBuilder
import com.CalreZa.KLNEKit.TUN.Packet.KLUDPDatagram
import com.CalreZa.KLNEKit.TUN.Packet.KLUDPDatagramParser
import com.CalreZa.KLNEKit.TUN.Packet.KLUDPIPv4PacketBuilder
import com.CalreZa.KLNEKit.TUN.Packet.KLUDPIPv6PacketBuilder
import com.CalreZa.KLNEKit.TUN.Platform.KLSocketProtector
import com.CalreZa.KLNEKit.TUN.Platform.KLTUNConnectionMetadataResolver
import com.CalreZa.KLNEKit.TUN.Platform.KLTUNPacketIO
import com.CalreZa.KLNEKit.TUN.Platform.KLTUNPlatformAdapter
import com.CalreZa.KLNEKit.TUN.TCP.KLTUNTCPBackendMode
import java.io.ByteArrayOutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Files
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/**
 * The engine on loopback with a TCP and a UDP echo server beside it (the servers live as long as the
 * JVM): [start] runs the engine and a TUN on it with the engine's own TUN settings, [stop] ends both.
 */
internal object TunTestEngine {
    val tcpEcho = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
    val udpEcho = DatagramSocket(0, InetAddress.getLoopbackAddress())

    init {
        thread(isDaemon = true, name = "tun-test-tcp-echo") {
            while (true) {
                val client = runCatching { tcpEcho.accept() }.getOrNull() ?: break
                thread(isDaemon = true) {
                    client.use { socket ->
                        val buffer = ByteArray(16384)
                        while (true) {
                            val read = runCatching { socket.getInputStream().read(buffer) }.getOrDefault(-1)
                            if (read < 0) break
                            socket.getOutputStream().write(buffer, 0, read)
                        }
                    }
                }
            }
        }
        thread(isDaemon = true, name = "tun-test-udp-echo") {
            val buffer = ByteArray(65535)
            while (true) {
                val packet = DatagramPacket(buffer, buffer.size)
                if (runCatching { udpEcho.receive(packet) }.isFailure) break
                udpEcho.send(DatagramPacket(packet.data, packet.length, packet.socketAddress))
            }
        }
    }

    /**
     * DNS to port 53 of any TUN address is answered with fake IPs (hijack-dns); rules route by name,
     * sniffed from TLS and QUIC when [sniffing] is on.
     */
    fun start(tun: TestTun, mode: KLTUNTCPBackendMode, ipv6Enabled: Boolean = true, sniffing: Boolean = false) {
        val dir = Files.createTempDirectory("tun-test").toFile()
        KLRunManager.globalPath = KLPath("tun-test").apply {
            configContentPath(dir.path)
            configTmpPath(dir.path)
            configShareParentPath(dir.path)
        }
        val configuration = KLConfiguration(
            content = """
                [General]
                loglevel = warning
                ipv6 = true
                socks-interface = 127.0.0.1
                socks-port = ${freePort()}
                http-interface = 127.0.0.1
                port = ${freePort()}
                read-etc-hosts = false
                disable-db-record = true
                hijack-dns = *:53
                sniffing-enabled = $sniffing

                [Host]
                echo.test = 127.0.0.1
                tls.test = 127.0.0.1
                quic.test = 127.0.0.1

                [Rule]
                DOMAIN,echo.test,DIRECT
                DOMAIN,tls.test,DIRECT
                DOMAIN,quic.test,DIRECT
                FINAL,REJECT
            """.trimIndent(),
        )
        configuration.dnsPort = freePort()
        KLRunManager.startWithConfiguration(configuration)
        val settings = KLRunManager.currentTUNRuntimeConfig()
        KLTUNManager.startBlocking(tun, settings.copy(tcpBackendMode = mode, ipv6Enabled = ipv6Enabled))
    }

    fun stop() {
        KLTUNManager.stopBlocking()
        KLRunManager.stop()
    }

    private fun freePort(): Int = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
}

/** A TUN device made of two queues: what the test sends in and what KLTUNManager writes out. */
internal class TestTun : KLTUNPlatformAdapter {
    private val written = LinkedBlockingQueue<ByteArray>()
    private val backlog = ArrayList<ByteArray>()

    /** Sees each written packet first; a true result takes the packet away from [next]. */
    @Volatile
    var interceptor: ((ByteArray) -> Boolean)? = null

    private val io = object : KLTUNPacketIO {
        @Volatile
        var reader: ((ByteArray) -> Unit)? = null

        override fun start(callback: (ByteArray) -> Unit) {
            reader = callback
        }

        override fun stop() {
            reader = null
        }

        override fun writePacket(packet: ByteArray, metadata: Int) {
            if (interceptor?.invoke(packet) != true) written.add(packet)
        }
    }

    fun send(packet: ByteArray) {
        checkNotNull(io.reader) { "TUN not started" }.invoke(packet)
    }

    /** The first written packet that matches, waiting up to timeoutMillis; others are kept. */
    fun next(timeoutMillis: Long = 10_000, matches: (ByteArray) -> Boolean): ByteArray? {
        synchronized(backlog) {
            backlog.firstOrNull(matches)?.let { backlog.remove(it); return it }
        }
        val deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMillis)
        while (true) {
            val left = deadline - System.nanoTime()
            if (left <= 0) return null
            val packet = written.poll(left, TimeUnit.NANOSECONDS) ?: return null
            if (matches(packet)) return packet
            synchronized(backlog) { backlog.add(packet) }
        }
    }

    override fun getPacketIO(): KLTUNPacketIO = io
    /** The engine's sockets never pass through this TUN, so each is kept out of it as it is. */
    override fun getSocketProtector(): KLSocketProtector = object : KLSocketProtector {
        override fun protectTcp(socket: Socket) = true
        override fun protectUdp(socket: DatagramSocket) = true
    }
    override fun getNativeTunFileDescriptor(): Int? = null
    override fun getConnectionMetadataResolver(): KLTUNConnectionMetadataResolver? = null
    override fun getAddressFamilyProvider(): (() -> KLAddressFamilyAvailability)? = null
}

/** An IP packet the TUN wrote, with its transport header when that is TCP or UDP. */
internal class WrittenPacket(bytes: ByteArray) {
    val version = (bytes[0].toInt() ushr 4) and 0xf
    val source: InetAddress
    val destination: InetAddress
    val protocol: Int
    val transport: ByteArray
    val tcp: KLTCPHeader?
    val udp: KLUDPDatagram?

    init {
        if (version == 4) {
            val ip = checkNotNull(KLIPv4PacketParser.parse(bytes))
            source = InetAddress.getByAddress(ip.sourceAddressBytes)
            destination = InetAddress.getByAddress(ip.destinationAddressBytes)
            protocol = ip.protocol
            transport = ip.payload
        } else {
            val ip = checkNotNull(KLIPv6PacketParser.parse(bytes))
            source = InetAddress.getByAddress(ip.sourceAddressBytes)
            destination = InetAddress.getByAddress(ip.destinationAddressBytes)
            protocol = ip.transportProtocol
            transport = ip.payload
        }
        tcp = if (protocol == 6) KLTCPHeaderParser.parse(transport) else null
        udp = if (protocol == 17) KLUDPDatagramParser.parse(transport) else null
    }

    /** A TCP segment's checksum, summed over the pseudo-header with the field cleared. */
    fun tcpChecksumIsValid(): Boolean {
        val zeroed = transport.copyOf().also { it[16] = 0; it[17] = 0 }
        val stored = ((transport[16].toInt() and 0xff) shl 8) or (transport[17].toInt() and 0xff)
        val computed = if (version == 4) {
            KLPacketChecksum.tcpIPv4Checksum(source.address, destination.address, zeroed)
        } else {
            KLPacketChecksum.tcpIPv6Checksum(source.address, destination.address, zeroed)
        }
        return stored == computed
    }
}

internal fun udpPacket(src: String, sport: Int, dst: String, dport: Int, payload: ByteArray): ByteArray =
    if (':' in src) {
        KLUDPIPv6PacketBuilder.build(sourceHost = src, sourcePort = sport, destinationHost = dst, destinationPort = dport, payload = payload)
    } else {
        KLUDPIPv4PacketBuilder.build(sourceHost = src, sourcePort = sport, destinationHost = dst, destinationPort = dport, payload = payload)
    }

/** A TCP client on the far side of the TUN: it builds segments and reads the stack's replies. */
internal class TunTcpClient(
    private val tun: TestTun,
    private val src: String,
    private val sport: Int,
    private val dst: String,
    private val dport: Int,
    private var seq: Long = 1000L,
) {
    private var ack = 0L

    private fun segment(flags: Int, payload: ByteArray = ByteArray(0)): ByteArray =
        if (':' in src) {
            KLTCPIPv6PacketBuilder.build(src, sport, dst, dport, seq, ack, flags, payload)
        } else {
            KLTCPIPv4PacketBuilder.build(src, sport, dst, dport, seq, ack, flags, payload)
        }

    private fun ours(bytes: ByteArray): Boolean {
        val packet = WrittenPacket(bytes)
        return packet.tcp != null && packet.source == InetAddress.getByName(dst) &&
            packet.destination == InetAddress.getByName(src) &&
            packet.tcp.sourcePort == dport && packet.tcp.destinationPort == sport
    }

    /** The next segment of this flow, or null when none came in time. */
    fun nextSegment(timeoutMillis: Long = 10_000): WrittenPacket? = tun.next(timeoutMillis, ::ours)?.let(::WrittenPacket)

    fun connect() {
        tun.send(segment(SYN))
        val synAck = checkNotNull(nextSegment()) { "no SYN-ACK from the TUN" }
        check(synAck.tcpChecksumIsValid()) { "SYN-ACK with a bad checksum" }
        val header = checkNotNull(synAck.tcp)
        check(header.flags and (SYN or ACK) == SYN or ACK) { "expected SYN-ACK, got flags ${header.flags}" }
        check(header.acknowledgementNumber == seq + 1)
        seq += 1
        ack = header.sequenceNumber + 1
        tun.send(segment(ACK))
    }

    fun send(data: ByteArray) {
        tun.send(segment(PSH or ACK, data))
        seq += data.size
    }

    /** Reads in-order payload until count bytes came, acknowledging as it goes. */
    fun receive(count: Int, timeoutMillis: Long = 10_000): ByteArray {
        val out = ByteArrayOutputStream()
        while (out.size() < count) {
            val packet = nextSegment(timeoutMillis) ?: break
            check(packet.tcpChecksumIsValid()) { "segment with a bad checksum" }
            val header = checkNotNull(packet.tcp)
            if (header.payload.isNotEmpty() && header.sequenceNumber == ack) {
                out.write(header.payload)
                ack += header.payload.size
                tun.send(segment(ACK))
            }
            if (header.flags and (FIN or RST) != 0) break
        }
        return out.toByteArray()
    }

    /** True when the stack ended the flow (FIN or RST) within the time. */
    fun closedByPeer(timeoutMillis: Long = 10_000): Boolean {
        val deadline = System.currentTimeMillis() + timeoutMillis
        while (System.currentTimeMillis() < deadline) {
            val header = nextSegment(deadline - System.currentTimeMillis())?.tcp ?: return false
            if (header.flags and (FIN or RST) != 0) return true
        }
        return false
    }

    companion object {
        const val FIN = 0x01
        const val SYN = 0x02
        const val RST = 0x04
        const val PSH = 0x08
        const val ACK = 0x10
    }
}

/** A DNS query for one name (type 1 = A, 28 = AAAA), id 0x1234, recursion desired. */
internal fun dnsQuery(name: String, type: Int): ByteArray {
    val out = ByteArrayOutputStream()
    out.write(byteArrayOf(0x12, 0x34, 0x01, 0x00, 0, 1, 0, 0, 0, 0, 0, 0))
    name.split('.').forEach { label ->
        out.write(label.length)
        out.write(label.toByteArray())
    }
    out.write(byteArrayOf(0, (type ushr 8).toByte(), type.toByte(), 0, 1))
    return out.toByteArray()
}

/** The address in the first answer of the given type, or null. */
internal fun dnsAnswerAddress(response: ByteArray, type: Int): InetAddress? {
    fun skipName(offset: Int): Int {
        var at = offset
        while (true) {
            val length = response[at].toInt() and 0xff
            if (length == 0) return at + 1
            if (length and 0xc0 == 0xc0) return at + 2
            at += 1 + length
        }
    }
    fun u16(at: Int) = ((response[at].toInt() and 0xff) shl 8) or (response[at + 1].toInt() and 0xff)
    var at = skipName(12) + 4
    repeat(u16(6)) {
        at = skipName(at)
        val rrType = u16(at)
        val length = u16(at + 8)
        if (rrType == type) return InetAddress.getByAddress(response.copyOfRange(at + 10, at + 10 + length))
        at += 10 + length
    }
    return null
}

/** An ICMP (v4) or ICMPv6 echo request. */
internal fun icmpEchoRequest(src: String, dst: String, id: Int, data: ByteArray): ByteArray {
    val source = InetAddress.getByName(src).address
    val destination = InetAddress.getByName(dst).address
    val icmp = ByteArray(8 + data.size)
    icmp[0] = if (source.size == 4) 8 else 128.toByte()
    icmp[4] = (id ushr 8).toByte()
    icmp[5] = id.toByte()
    icmp[7] = 1
    data.copyInto(icmp, 8)
    if (source.size == 4) {
        val sum = KLPacketChecksum.internetChecksum(icmp)
        icmp[2] = (sum ushr 8).toByte()
        icmp[3] = sum.toByte()
        val packet = ByteArray(20 + icmp.size)
        packet[0] = 0x45
        packet[2] = (packet.size ushr 8).toByte()
        packet[3] = packet.size.toByte()
        packet[8] = 64
        packet[9] = 1
        source.copyInto(packet, 12)
        destination.copyInto(packet, 16)
        val headerSum = KLPacketChecksum.internetChecksum(packet, 0, 20)
        packet[10] = (headerSum ushr 8).toByte()
        packet[11] = headerSum.toByte()
        icmp.copyInto(packet, 20)
        return packet
    }
    val pseudo = ByteArray(40 + icmp.size)
    source.copyInto(pseudo, 0)
    destination.copyInto(pseudo, 16)
    pseudo[34] = (icmp.size ushr 8).toByte()
    pseudo[35] = icmp.size.toByte()
    pseudo[39] = 58
    icmp.copyInto(pseudo, 40)
    val sum = KLPacketChecksum.internetChecksum(pseudo)
    icmp[2] = (sum ushr 8).toByte()
    icmp[3] = sum.toByte()
    val packet = ByteArray(40 + icmp.size)
    packet[0] = 0x60
    packet[4] = (icmp.size ushr 8).toByte()
    packet[5] = icmp.size.toByte()
    packet[6] = 58
    packet[7] = 64
    source.copyInto(packet, 8)
    destination.copyInto(packet, 24)
    icmp.copyInto(packet, 40)
    return packet
}

/** A TLS 1.3-style ClientHello handshake message naming serverName (no record header). */
internal fun clientHelloMessage(serverName: String): ByteArray {
    val name = serverName.toByteArray()
    val sni = ByteArrayOutputStream().apply {
        write(byteArrayOf(0, 0))
        val listLength = 3 + name.size
        write(byteArrayOf(((listLength + 2) ushr 8).toByte(), (listLength + 2).toByte()))
        write(byteArrayOf((listLength ushr 8).toByte(), listLength.toByte(), 0))
        write(byteArrayOf((name.size ushr 8).toByte(), name.size.toByte()))
        write(name)
    }.toByteArray()
    val body = ByteArrayOutputStream().apply {
        write(byteArrayOf(3, 3))
        write(ByteArray(32) { it.toByte() })
        write(0)
        write(byteArrayOf(0, 2, 0x13, 0x01))
        write(byteArrayOf(1, 0))
        write(byteArrayOf((sni.size ushr 8).toByte(), sni.size.toByte()))
        write(sni)
    }.toByteArray()
    return byteArrayOf(1, 0, (body.size ushr 8).toByte(), body.size.toByte()) + body
}

/** The same ClientHello inside a TLS handshake record, as a client sends it over TCP. */
internal fun clientHelloRecord(serverName: String): ByteArray {
    val message = clientHelloMessage(serverName)
    return byteArrayOf(0x16, 3, 1, (message.size ushr 8).toByte(), message.size.toByte()) + message
}
