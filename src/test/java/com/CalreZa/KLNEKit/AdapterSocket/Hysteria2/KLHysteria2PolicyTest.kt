package com.CalreZa.KLNEKit.AdapterSocket.Hysteria2

import com.CalreZa.KLNEKit.Manager.KLRunManager
import com.CalreZa.KLNEKit.ProxyServer.ProxyingTestSupport
import com.CalreZa.KLNEKit.RawSocket.QUIC.QUICTestPeer
import com.CalreZa.KLNEKit.RawSocket.QUIC.socks5UdpEcho
import java.io.DataInputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.Socket
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread
import org.junit.AfterClass
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import tech.kwik.core.QuicConnection
import tech.kwik.core.QuicStream

/**
 * The Hysteria2 policy with Salamander obfuscation, started by KLRunManager: a client's SOCKS5
 * CONNECT and UDP ASSOCIATE traffic reaches loopback echo servers through a Hysteria2 server the
 * test runs, whose UDP packets are obfuscated; then the TCP, UDP and Salamander rules.
 */
class KLHysteria2PolicyTest {
    /** A Hysteria2 server: HTTP/3 auth answered with status 233, TCP requests on streams, UDP in datagrams. */
    private class Hysteria2Server(private val auth: String, obfs: ByteArray) : AutoCloseable {
        val authorized = AtomicInteger()
        val tcpRelayed = AtomicInteger()
        val datagramsRelayed = AtomicInteger()
        private val authenticated: MutableSet<QuicConnection> = ConcurrentHashMap.newKeySet()
        private val peer = QUICTestPeer(
            "h3", datagrams = true, salamanderKey = obfs,
            onConnection = { connection -> connection.setDatagramHandler { relayDatagram(connection, it) } },
        ) { connection, stream -> serve(connection, stream) }
        val port get() = peer.port

        override fun close() = peer.close()

        private fun serve(connection: QuicConnection, stream: QuicStream) {
            val input = DataInputStream(stream.inputStream)
            if (!stream.isBidirectional) return run { input.readAllBytes() }
            when (QUICTestPeer.readVarint(input)) {
                1L -> {
                    val fields = QUICTestPeer.decodeHeaders(input.readNBytes(QUICTestPeer.readVarint(input)!!.toInt()))
                    val accepted = fields[":path"] == "/auth" && fields["hysteria-auth"] == auth
                    if (accepted) {
                        authenticated.add(connection)
                        authorized.incrementAndGet()
                    }
                    val status = if (accepted) "233" else "404"
                    stream.outputStream.write(QUICTestPeer.headersFrame(":status" to status, "hysteria-udp" to "true", "hysteria-cc-rx" to "0"))
                    stream.outputStream.close()
                }
                0x401L -> {
                    val address = String(input.readNBytes(QUICTestPeer.readVarint(input)!!.toInt()))
                    input.readNBytes(QUICTestPeer.readVarint(input)!!.toInt())
                    if (connection !in authenticated) return stream.resetStream(1)
                    Socket(address.substringBeforeLast(':'), address.substringAfterLast(':').toInt()).use { target ->
                        tcpRelayed.incrementAndGet()
                        // Status 0, no message, no padding.
                        stream.outputStream.write(byteArrayOf(0, 0, 0))
                        thread(isDaemon = true) { QUICTestPeer.pump(input, target.getOutputStream()) }
                        QUICTestPeer.pump(target.getInputStream(), stream.outputStream)
                    }
                }
            }
        }

        private fun relayDatagram(connection: QuicConnection, message: ByteArray) {
            if (connection !in authenticated) return
            thread(isDaemon = true) {
                val input = DataInputStream(message.inputStream())
                val session = input.readInt()
                val packetId = input.readUnsignedShort()
                check(input.readUnsignedByte() == 0 && input.readUnsignedByte() == 1)
                val address = String(input.readNBytes(QUICTestPeer.readVarint(input)!!.toInt()))
                val payload = input.readAllBytes()
                DatagramSocket(0, QUICTestPeer.loopback).use { socket ->
                    socket.soTimeout = 5_000
                    socket.send(DatagramPacket(payload, payload.size, InetAddress.getByName(address.substringBeforeLast(':')), address.substringAfterLast(':').toInt()))
                    val reply = DatagramPacket(ByteArray(2048), 2048)
                    socket.receive(reply)
                    datagramsRelayed.incrementAndGet()
                    val from = "127.0.0.1:${reply.port}".toByteArray()
                    val answer = ByteBuffer.allocate(9 + from.size + reply.length).putInt(session).putShort(packetId.toShort())
                        .put(0).put(1).put(from.size.toByte()).put(from).put(reply.data, 0, reply.length)
                    connection.sendDatagram(answer.array())
                }
            }
        }
    }

    companion object {
        private val server = Hysteria2Server("hy-pass", "salamander-key".toByteArray())
        private val echo = ProxyingTestSupport.newEcho()
        private val udpEcho = ProxyingTestSupport.udpEcho.localPort
        private lateinit var ports: ProxyingTestSupport.Ports

        @BeforeClass @JvmStatic
        fun start() {
            ports = ProxyingTestSupport.startEngine(
                proxy = "hy2 = hysteria2, 127.0.0.1, ${server.port}, password=hy-pass, sni=quic.test, skip-cert-verify=true, " +
                    "obfs=salamander, obfs-password=salamander-key",
                rule = "DST-PORT,$echo,hy2\nDST-PORT,$udpEcho,hy2\nFINAL,DIRECT",
            )
        }

        @AfterClass @JvmStatic
        fun stop() {
            KLRunManager.stop()
            server.close()
        }
    }

    @Test
    fun tcpAndUdpReachEchoServersThroughAnObfuscatedHysteria2Server() {
        val (socket, reply) = ProxyingTestSupport.socks5Connect(ports.socks, "127.0.0.1", echo)
        socket.use {
            assertEquals(0, reply)
            assertEquals("over hysteria2", ProxyingTestSupport.echoOnce(it, "over hysteria2"))
            assertEquals("second write", ProxyingTestSupport.echoOnce(it, "second write"))
        }
        assertEquals("hy2 datagram", socks5UdpEcho(ports.socks, "127.0.0.1", udpEcho, "hy2 datagram"))
        assertTrue(server.authorized.get() >= 2)
        assertTrue(server.tcpRelayed.get() >= 1)
        assertTrue(server.datagramsRelayed.get() >= 1)
    }

    @Test
    fun tcpRequestAndResponseFraming() {
        // 0x401 as a two-byte varint, the address, and no padding.
        assertArrayEquals(byteArrayOf(0x44, 0x01, 13) + "10.0.0.1:8443".toByteArray() + byteArrayOf(0), KLHysteria2Protocol.tcpRequest("10.0.0.1", 8443))
        assertEquals("[::1]:53", String(KLHysteria2Protocol.tcpRequest("::1", 53).copyOfRange(3, 11)))
        val answer = byteArrayOf(0, 2, 'o'.code.toByte(), 'k'.code.toByte(), 1, 0x55) + "payload".toByteArray()
        // Cut anywhere inside the header, the answer is incomplete; a status other than 0 fails only once whole.
        for (cut in 1 until 6) assertEquals(KLHysteria2Protocol.TcpParseResult.Incomplete, KLHysteria2Protocol.parseTcpResponse(answer.copyOf(cut)))
        val parsed = KLHysteria2Protocol.parseTcpResponse(answer) as KLHysteria2Protocol.TcpParseResult.Success
        assertEquals("payload", String(parsed.remaining))
        assertEquals(KLHysteria2Protocol.TcpParseResult.Failure, KLHysteria2Protocol.parseTcpResponse(byteArrayOf(1, 0, 0)))
        assertEquals(KLHysteria2Protocol.TcpParseResult.Incomplete, KLHysteria2Protocol.parseTcpResponse(byteArrayOf(1, 0)))
    }

    @Test
    fun authAnswersAreReadFromStandardQPACK() {
        val accepted = QUICTestPeer.headersFrame(":status" to "233", "hysteria-udp" to "true")
        assertTrue(KLHysteria2Protocol.parseAuthResponse(accepted) is KLHysteria2Protocol.AuthParseResult.Success)
        assertEquals(KLHysteria2Protocol.AuthParseResult.Failure, KLHysteria2Protocol.parseAuthResponse(QUICTestPeer.headersFrame(":status" to "404")))
        assertEquals(KLHysteria2Protocol.AuthParseResult.Incomplete, KLHysteria2Protocol.parseAuthResponse(accepted.copyOf(accepted.size - 1)))
    }

    @Test
    fun udpMessagesFragmentToTheDatagramSizeAndReassemble() {
        val payload = ByteArray(100) { it.toByte() }
        val whole = KLHysteria2Protocol.udpMessages(0x01020304, 7, "127.0.0.1", 53, payload, 0)!!
        assertEquals(1, whole.size)
        val parsed = KLHysteria2Protocol.parseUdpDatagram(whole[0])!!
        assertEquals(0x01020304, parsed.sessionId)
        assertEquals("127.0.0.1:53", "${parsed.host}:${parsed.port}")
        assertArrayEquals(payload, parsed.payload)
        // 8 header bytes and 13 address bytes leave 39 bytes of payload per 60-byte message.
        val pieces = KLHysteria2Protocol.udpMessages(9, 7, "127.0.0.1", 53, payload, 60)!!
        assertEquals(3, pieces.size)
        assertTrue(pieces.all { it.size <= 60 })
        assertNull(KLHysteria2Protocol.udpMessages(9, 7, "127.0.0.1", 53, payload, 21))

        val defragmenter = KLHysteria2UDPDefragmenter()
        val fragments = pieces.map { KLHysteria2Protocol.parseUdpDatagram(it)!! }
        fun feed(index: Int, now: Long = 0L) = fragments[index].let {
            defragmenter.feed(it.payload, it.sessionId, it.packetId, it.fragId, it.fragCount, now)
        }
        assertNull(feed(2))
        assertNull(feed(0))
        assertArrayEquals(payload, feed(1))
        // A set that outlives five seconds starts over; so does one whose session ended.
        assertNull(feed(0, 0L))
        assertNull(feed(1, 0L))
        assertNull(feed(2, 6_000L))
        defragmenter.removeSession(9)
        assertNull(feed(0, 6_000L))
        assertNull(feed(2, 6_000L))
        assertArrayEquals(payload, feed(1, 6_000L))
    }

    @Test
    fun salamanderSaltsEachPacketAndRoundTrips() {
        val key = "k".toByteArray()
        val packet = "quic packet".toByteArray()
        val first = KLSalamanderObfuscation.obfuscatePayload(packet, key)
        val second = KLSalamanderObfuscation.obfuscatePayload(packet, key)
        assertEquals(packet.size + 8, first.size)
        assertFalse(first.contentEquals(second))
        assertArrayEquals(packet, KLSalamanderObfuscation.deobfuscatePayload(first, key))
        assertFalse(packet.contentEquals(KLSalamanderObfuscation.deobfuscatePayload(first, "other".toByteArray())))
    }
}
