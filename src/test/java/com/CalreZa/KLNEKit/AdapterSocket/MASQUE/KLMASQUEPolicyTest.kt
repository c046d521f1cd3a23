package com.CalreZa.KLNEKit.AdapterSocket.MASQUE

import com.CalreZa.KLNEKit.Manager.KLRunManager
import com.CalreZa.KLNEKit.ProxyServer.ProxyingTestSupport
import com.CalreZa.KLNEKit.RawSocket.QUIC.QUICTestPeer
import com.CalreZa.KLNEKit.RawSocket.QUIC.socks5UdpEcho
import java.io.ByteArrayInputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.Socket
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread
import org.junit.AfterClass
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import tech.kwik.core.QuicConnection
import tech.kwik.core.QuicStream

/**
 * The MASQUE policy, started by KLRunManager: a client's SOCKS5 CONNECT rides an HTTP/3 CONNECT
 * and its UDP ASSOCIATE traffic a CONNECT-UDP request with HTTP datagrams, through a MASQUE
 * proxy the test runs on loopback, to echo servers; then the request and datagram rules.
 */
class KLMASQUEPolicyTest {
    /** An HTTP/3 proxy answering CONNECT (TCP in DATA frames) and CONNECT-UDP (payloads in datagrams, context 0). */
    private class MASQUEServer(private val token: String) : AutoCloseable {
        val tcpRelayed = AtomicInteger()
        val datagramsRelayed = AtomicInteger()
        val requests: MutableList<Map<String, String>> = java.util.concurrent.CopyOnWriteArrayList()
        private val udpTargets = ConcurrentHashMap<Pair<QuicConnection, Long>, Pair<String, Int>>()
        private val peer = QUICTestPeer(
            "h3", datagrams = true,
            onConnection = { connection -> connection.setDatagramHandler { relayDatagram(connection, it) } },
        ) { connection, stream -> serve(connection, stream) }
        val port get() = peer.port

        override fun close() = peer.close()

        private fun serve(connection: QuicConnection, stream: QuicStream) {
            val input = stream.inputStream
            if (!stream.isBidirectional) return run { input.readAllBytes() }
            val (type, section) = QUICTestPeer.readFrame(input) ?: return
            check(type == 1L)
            val fields = QUICTestPeer.decodeHeaders(section)
            requests.add(fields)
            if (fields[":method"] != "CONNECT" || fields["authorization"] != "Bearer $token") {
                stream.outputStream.write(QUICTestPeer.headersFrame(":status" to "403"))
                return stream.outputStream.close()
            }
            if (fields[":protocol"] == "connect-udp") {
                val (host, port) = fields.getValue(":path").removeSuffix("/").split('/').takeLast(2)
                udpTargets[connection to stream.streamId.toLong()] = host to port.toInt()
                stream.outputStream.write(QUICTestPeer.headersFrame(":status" to "200", "capsule-protocol" to "?1"))
                stream.outputStream.flush()
                // The request stream stays open while the flow lives.
                input.readAllBytes()
                return
            }
            val authority = fields.getValue(":authority")
            Socket(authority.substringBeforeLast(':'), authority.substringAfterLast(':').toInt()).use { target ->
                tcpRelayed.incrementAndGet()
                stream.outputStream.write(QUICTestPeer.headersFrame(":status" to "200"))
                stream.outputStream.flush()
                thread(isDaemon = true) {
                    runCatching {
                        while (true) {
                            val (frameType, payload) = QUICTestPeer.readFrame(input) ?: break
                            if (frameType == 0L) target.getOutputStream().write(payload)
                        }
                    }
                    runCatching { target.shutdownOutput() }
                }
                runCatching {
                    val buffer = ByteArray(4096)
                    while (true) {
                        val read = target.getInputStream().read(buffer)
                        if (read < 0) break
                        stream.outputStream.write(QUICTestPeer.frame(0, buffer.copyOf(read)))
                        stream.outputStream.flush()
                    }
                }
                runCatching { stream.outputStream.close() }
            }
        }

        private fun relayDatagram(connection: QuicConnection, datagram: ByteArray) {
            thread(isDaemon = true) {
                val input = ByteArrayInputStream(datagram)
                val streamId = QUICTestPeer.readVarint(input)!! * 4
                check(QUICTestPeer.readVarint(input) == 0L)
                val payload = input.readAllBytes()
                val (host, port) = udpTargets[connection to streamId] ?: return@thread
                DatagramSocket(0, QUICTestPeer.loopback).use { socket ->
                    socket.soTimeout = 5_000
                    socket.send(DatagramPacket(payload, payload.size, InetAddress.getByName(host), port))
                    val reply = DatagramPacket(ByteArray(2048), 2048)
                    socket.receive(reply)
                    datagramsRelayed.incrementAndGet()
                    connection.sendDatagram(QUICTestPeer.varint(streamId / 4) + QUICTestPeer.varint(0) + reply.data.copyOf(reply.length))
                }
            }
        }
    }

    companion object {
        private val server = MASQUEServer("masque-token")
        private val echo = ProxyingTestSupport.newEcho()
        private val udpEcho = ProxyingTestSupport.udpEcho.localPort
        private lateinit var ports: ProxyingTestSupport.Ports

        @BeforeClass @JvmStatic
        fun start() {
            ports = ProxyingTestSupport.startEngine(
                proxy = "masque = masque, 127.0.0.1, ${server.port}, token=masque-token, sni=quic.test, skip-cert-verify=true",
                rule = "DST-PORT,$echo,masque\nDST-PORT,$udpEcho,masque\nFINAL,DIRECT",
            )
        }

        @AfterClass @JvmStatic
        fun stop() {
            KLRunManager.stop()
            server.close()
        }
    }

    @Test
    fun tcpAndUdpReachEchoServersThroughTheMASQUEProxy() {
        val (socket, reply) = ProxyingTestSupport.socks5Connect(ports.socks, "127.0.0.1", echo)
        socket.use {
            assertEquals(0, reply)
            assertEquals("over masque", ProxyingTestSupport.echoOnce(it, "over masque"))
            assertEquals("in DATA frames", ProxyingTestSupport.echoOnce(it, "in DATA frames"))
        }
        assertEquals("masque datagram", socks5UdpEcho(ports.socks, "127.0.0.1", udpEcho, "masque datagram"))
        assertTrue(server.tcpRelayed.get() >= 1)
        assertTrue(server.datagramsRelayed.get() >= 1)
        val udpRequest = server.requests.first { it[":protocol"] == "connect-udp" }
        assertEquals("/.well-known/masque/udp/127.0.0.1/$udpEcho/", udpRequest[":path"])
        assertEquals("https", udpRequest[":scheme"])
    }

    @Test
    fun connectRequestsNameTheirTargets() {
        val tcp = KLMASQUEProtocol.connectHeaders("::1", 443, KLMASQUEMode.TCP, null, null, 0).toMap()
        assertEquals("[::1]:443", tcp[":authority"])
        assertEquals(null, tcp[":path"])
        val udp = KLMASQUEProtocol.connectHeaders("2001:db8::1", 53, KLMASQUEMode.ConnectUDP, "t", "proxy.test", 8443).toMap()
        assertEquals("/.well-known/masque/udp/2001%3Adb8%3A%3A1/53/", udp[":path"])
        assertEquals("proxy.test:8443", udp[":authority"])
        assertEquals("Bearer t", udp["authorization"])
    }

    @Test
    fun connectResponsesAndDataFramesParseAcrossReads() {
        val ok = QUICTestPeer.headersFrame(":status" to "200") + QUICTestPeer.frame(0, "early".toByteArray())
        val success = KLMASQUEProtocol.parseConnectResponse(ok, 0) as KLMASQUEConnectParseResult.Success
        assertEquals("early", String(KLMASQUEDataFrameReader().feed(success.remaining)))
        assertEquals(KLMASQUEConnectParseResult.Failure(403), KLMASQUEProtocol.parseConnectResponse(QUICTestPeer.headersFrame(":status" to "403"), 0))
        assertEquals(KLMASQUEConnectParseResult.Incomplete, KLMASQUEProtocol.parseConnectResponse(ok.copyOf(3), 0))

        // A DATA body split between reads is passed on piece by piece; other frames are skipped.
        val reader = KLMASQUEDataFrameReader()
        val stream = QUICTestPeer.frame(0, "hello".toByteArray()) + QUICTestPeer.frame(0x21, "skip".toByteArray()) + QUICTestPeer.frame(0, "!".toByteArray())
        assertEquals("hel", String(reader.feed(stream.copyOf(5))))
        assertEquals("lo!", String(reader.feed(stream.copyOfRange(5, stream.size))))
    }

    @Test
    fun datagramsCarryTheQuarterStreamIdAndContext() {
        val datagram = KLMASQUEProtocol.quicDatagram(8, 0, "x".toByteArray())
        assertArrayEquals(byteArrayOf(2, 0, 'x'.code.toByte()), datagram)
        val decoded = KLMASQUEProtocol.decodeQuicDatagram(byteArrayOf(0x40, 0x40, 0) + "y".toByteArray())!!
        assertEquals(256L, decoded.streamId)
        assertEquals("y", String(decoded.payload))
        assertTrue(runCatching { KLMASQUEProtocol.quicDatagram(6, 0, ByteArray(0)) }.isFailure)
    }
}
