package com.CalreZa.KLNEKit.AdapterSocket.TUIC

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
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread
import org.junit.AfterClass
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import tech.kwik.core.QuicConnection
import tech.kwik.core.QuicStream

/**
 * The TUIC v5 policy, started by KLRunManager: a client's SOCKS5 CONNECT and UDP ASSOCIATE
 * traffic reaches loopback echo servers through a TUIC server the test runs on loopback, which
 * checks the client's exporter-derived token; then the command encoding rules.
 */
class KLTUICPolicyTest {
    /** A TUIC v5 server: Authenticate on a unidirectional stream, Connect on a bidirectional one, Packet on unidirectional ones. */
    private class TUICServer(private val uuid: String, private val password: String) : AutoCloseable {
        val tokensVerified = AtomicInteger()
        val connectsRelayed = AtomicInteger()
        val packetsRelayed = AtomicInteger()
        private val authenticated: MutableSet<QuicConnection> = ConcurrentHashMap.newKeySet()
        private val peer = QUICTestPeer("h3") { connection, stream -> serve(connection, stream) }
        val port get() = peer.port

        override fun close() = peer.close()

        private fun serve(connection: QuicConnection, stream: QuicStream) {
            val input = DataInputStream(stream.inputStream)
            check(input.readUnsignedByte() == 5)
            when (input.readUnsignedByte()) {
                0 -> {
                    val id = ByteArray(16).also { input.readFully(it) }
                    val token = ByteArray(32).also { input.readFully(it) }
                    val expected = QUICTestPeer.exporter(connection, id, password.toByteArray(), 32)
                    if (id.contentEquals(uuidBytes(uuid)) && token.contentEquals(expected)) {
                        tokensVerified.incrementAndGet()
                        authenticated.add(connection)
                    }
                }
                1 -> {
                    val (host, port) = readAddress(input)
                    if (!awaitAuthentication(connection)) return stream.resetStream(1)
                    Socket(host, port).use { target ->
                        connectsRelayed.incrementAndGet()
                        thread(isDaemon = true) { QUICTestPeer.pump(input, target.getOutputStream()) }
                        QUICTestPeer.pump(target.getInputStream(), stream.outputStream)
                    }
                }
                2 -> {
                    val association = input.readUnsignedShort()
                    val packetId = input.readUnsignedShort()
                    check(input.readUnsignedByte() == 1 && input.readUnsignedByte() == 0)
                    val size = input.readUnsignedShort()
                    val (host, port) = readAddress(input)
                    val payload = input.readNBytes(size)
                    if (!awaitAuthentication(connection)) return
                    val socket = DatagramSocket(0, QUICTestPeer.loopback)
                    socket.send(DatagramPacket(payload, payload.size, InetAddress.getByName(host), port))
                    val reply = DatagramPacket(ByteArray(2048), 2048)
                    socket.soTimeout = 5_000
                    socket.use { it.receive(reply) }
                    packetsRelayed.incrementAndGet()
                    val answer = ByteBuffer.allocate(17 + reply.length).put(5).put(2).putShort(association.toShort())
                        .putShort(packetId.toShort()).put(1).put(0).putShort(reply.length.toShort())
                        .put(1).put(reply.address.address).putShort(reply.port.toShort()).put(reply.data, 0, reply.length)
                    connection.createStream(false).outputStream.apply { write(answer.array()); close() }
                }
            }
        }

        private fun awaitAuthentication(connection: QuicConnection): Boolean {
            repeat(50) {
                if (connection in authenticated) return true
                Thread.sleep(100)
            }
            return false
        }

        private fun readAddress(input: DataInputStream): Pair<String, Int> {
            val host = when (input.readUnsignedByte()) {
                0 -> String(ByteArray(input.readUnsignedByte()).also { input.readFully(it) })
                1 -> InetAddress.getByAddress(ByteArray(4).also { input.readFully(it) }).hostAddress
                else -> InetAddress.getByAddress(ByteArray(16).also { input.readFully(it) }).hostAddress
            }
            return host to input.readUnsignedShort()
        }
    }

    companion object {
        private const val UUID_TEXT = "2f0c2b5e-9a1c-4e8b-8d4e-7c1a2b3c4d5e"
        private val server = TUICServer(UUID_TEXT, "tuic-pass")
        private val echo = ProxyingTestSupport.newEcho()
        private val udpEcho = ProxyingTestSupport.udpEcho.localPort
        private lateinit var ports: ProxyingTestSupport.Ports

        fun uuidBytes(text: String): ByteArray = UUID.fromString(text).let {
            ByteBuffer.allocate(16).putLong(it.mostSignificantBits).putLong(it.leastSignificantBits).array()
        }

        @BeforeClass @JvmStatic
        fun start() {
            ports = ProxyingTestSupport.startEngine(
                proxy = "tuic = tuic, 127.0.0.1, ${server.port}, uuid=$UUID_TEXT, password=tuic-pass, sni=quic.test, skip-cert-verify=true",
                rule = "DST-PORT,$echo,tuic\nDST-PORT,$udpEcho,tuic\nFINAL,DIRECT",
            )
        }

        @AfterClass @JvmStatic
        fun stop() {
            KLRunManager.stop()
            server.close()
        }
    }

    @Test
    fun tcpAndUdpReachEchoServersThroughTheTUICServer() {
        val (socket, reply) = ProxyingTestSupport.socks5Connect(ports.socks, "127.0.0.1", echo)
        socket.use {
            assertEquals(0, reply)
            assertEquals("over tuic", ProxyingTestSupport.echoOnce(it, "over tuic"))
            assertEquals("and back again", ProxyingTestSupport.echoOnce(it, "and back again"))
        }
        assertEquals("tuic datagram", socks5UdpEcho(ports.socks, "127.0.0.1", udpEcho, "tuic datagram"))
        assertTrue(server.connectsRelayed.get() >= 1)
        assertTrue(server.packetsRelayed.get() >= 1)
        // The TCP and the UDP relay each authenticated their own connection with a valid token.
        assertTrue(server.tokensVerified.get() >= 2)
    }

    @Test
    fun commandsCarryVersionTypeAndAddress() {
        val token = ByteArray(32) { it.toByte() }
        assertArrayEquals(byteArrayOf(5, 0) + uuidBytes(UUID_TEXT) + token, KLTUICProtocol.authenticateCommand(UUID_TEXT, token))
        assertArrayEquals(byteArrayOf(5, 1, 1, 10, 0, 0, 1, 0x01, 0xBB.toByte()), KLTUICProtocol.connectCommand("10.0.0.1", 443))
        assertArrayEquals(byteArrayOf(5, 1, 0, 5) + "a.com".toByteArray() + byteArrayOf(0, 80), KLTUICProtocol.connectCommand("a.com", 80))
        assertArrayEquals(byteArrayOf(5, 3, 0x12, 0x34), KLTUICProtocol.dissociateCommand(0x1234))
        assertEquals(21, KLTUICProtocol.connectCommand("::1", 53).size)
    }

    @Test
    fun packetStreamsParseAcrossReadsAndKeepTheirFragments() {
        val first = KLTUICProtocol.packetCommand(7, 9, "127.0.0.1", 5353, "ab".toByteArray(), fragTotal = 2, fragId = 0)
        // Later fragments carry no address.
        val second = byteArrayOf(5, 2, 0, 7, 0, 9, 2, 1, 0, 2, 0xFF.toByte()) + "cd".toByteArray()
        val whole = first + second
        // Cut inside the second packet: only the first parses, the rest waits for more bytes.
        val partial = KLTUICProtocol.parseStream(whole.copyOf(whole.size - 1))
        assertEquals(1, partial.packets.size)
        assertEquals(first.size, partial.consumed)
        val all = KLTUICProtocol.parseStream(whole)
        assertEquals(listOf(0, 1), all.packets.map { it.fragId })
        assertEquals("127.0.0.1:5353", all.packets[0].let { "${it.host}:${it.port}" })
        assertEquals("cd", String(all.packets[1].payload))
        // A frame that is not a TUIC Packet ends the stream's parsing.
        assertEquals(3, KLTUICProtocol.parseStream(byteArrayOf(4, 2, 0)).consumed)
        assertNull(KLTUICProtocol.parsePacket(byteArrayOf(5, 1, 0, 0, 0, 0, 1, 0, 0, 0)))
    }
}
