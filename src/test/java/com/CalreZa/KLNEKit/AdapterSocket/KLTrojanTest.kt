package com.CalreZa.KLNEKit.AdapterSocket

import com.CalreZa.KLNEKit.Manager.KLRunManager
import com.CalreZa.KLNEKit.ProxyServer.ProxyingTestSupport
import com.CalreZa.KLNEKit.SSL.TestCertificates
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import java.io.DataInputStream
import java.net.InetAddress
import java.net.Socket
import java.security.MessageDigest
import javax.net.ssl.SSLServerSocket
import kotlin.concurrent.thread

/**
 * Trojan over TLS through the engine: a SOCKS5 client's connection goes through a trojan policy
 * to a loopback Trojan server the test runs (TLS 1.3 with a certificate from a test CA), once over
 * the platform's TLS and once over the engine's own TLS client with a browser fingerprint.
 */
class KLTrojanTest {
    /** Checks the password hash, reads the target, relays to it; counts what it carried. */
    class TrojanServer(password: String) {
        private val expected = MessageDigest.getInstance("SHA-224").digest(password.toByteArray()).joinToString("") { "%02x".format(it) }
        val server = TestCertificates.serverContext("trojan.test").serverSocketFactory
            .createServerSocket(0, 50, InetAddress.getByName("127.0.0.1")) as SSLServerSocket

        @Volatile
        var carried = 0

        @Volatile
        var refused = 0

        init {
            thread(isDaemon = true, name = "test-trojan") {
                while (true) {
                    val client = runCatching { server.accept() }.getOrNull() ?: break
                    thread(isDaemon = true) { client.use { runCatching { handle(it) } } }
                }
            }
        }

        private fun handle(client: Socket) = serve(client.getInputStream(), client.getOutputStream())

        @Volatile
        var datagrams = 0

        /** Trojan UDP (command 3): each packet is a SOCKS address, a 2-byte length, CRLF and the payload, both ways. */
        private fun udpAssociate(input: DataInputStream, output: java.io.OutputStream) {
            java.net.DatagramSocket().use { socket ->
                thread(isDaemon = true) {
                    val buffer = ByteArray(65535)
                    runCatching {
                        while (true) {
                            val packet = java.net.DatagramPacket(buffer, buffer.size)
                            socket.receive(packet)
                            val address = byteArrayOf(1) + (packet.address.address) + byteArrayOf((packet.port ushr 8).toByte(), packet.port.toByte())
                            synchronized(output) {
                                output.write(address + byteArrayOf((packet.length ushr 8).toByte(), packet.length.toByte(), 13, 10) + packet.data.copyOf(packet.length))
                                output.flush()
                            }
                        }
                    }
                }
                while (true) {
                    val type = runCatching { input.readUnsignedByte() }.getOrNull() ?: break
                    val host = when (type) {
                        1 -> InetAddress.getByAddress(ByteArray(4).also { input.readFully(it) })
                        3 -> InetAddress.getByName(String(ByteArray(input.readUnsignedByte()).also { input.readFully(it) }))
                        else -> InetAddress.getByAddress(ByteArray(16).also { input.readFully(it) })
                    }
                    val port = input.readUnsignedShort()
                    val length = input.readUnsignedShort()
                    check(input.readUnsignedByte() == 13 && input.readUnsignedByte() == 10) { "CRLF" }
                    val payload = ByteArray(length).also { input.readFully(it) }
                    datagrams += 1
                    socket.send(java.net.DatagramPacket(payload, payload.size, host, port))
                }
            }
        }

        /** One Trojan tunnel: hex SHA-224 of the password, CRLF, command, SOCKS address, CRLF, then the relay. */
        fun serve(stream: java.io.InputStream, output: java.io.OutputStream) {
            val input = DataInputStream(stream)
            val hash = String(ByteArray(56).also { input.readFully(it) })
            input.readFully(ByteArray(2))
            if (hash != expected) {
                refused += 1
                return
            }
            val command = input.readUnsignedByte()
            val host = when (input.readUnsignedByte()) {
                1 -> InetAddress.getByAddress(ByteArray(4).also { input.readFully(it) }).hostAddress
                3 -> String(ByteArray(input.readUnsignedByte()).also { input.readFully(it) })
                else -> InetAddress.getByAddress(ByteArray(16).also { input.readFully(it) }).hostAddress
            }
            val port = input.readUnsignedShort()
            input.readFully(ByteArray(2))
            if (command == 3) return udpAssociate(input, output)
            val target = Socket(host, port)
            carried += 1
            thread(isDaemon = true) { runCatching { input.copyTo(target.getOutputStream(), 1) } }
            runCatching { target.getInputStream().copyTo(output, 4096) }
            target.close()
        }
    }

    companion object {
        private val trojan = TrojanServer("tr-pass")
        private val platformEcho = ProxyingTestSupport.newEcho()
        private val fingerprintEcho = ProxyingTestSupport.newEcho()
        private val wrongEcho = ProxyingTestSupport.newEcho()
        private val grpcServer = TestGRPCServer("trojan.test") { input, output -> trojan.serve(input, output) }
        private val grpcEcho = ProxyingTestSupport.newEcho()
        private val xhttpServer = TestGRPCServer("trojan.test", raw = true) { input, output -> trojan.serve(input, output) }
        private val xhttpEcho = ProxyingTestSupport.newEcho()
        private val muxTrojan = TrojanServer("tr-pass")
        private val muxEcho = ProtocolsTestSupport.MuxEcho(ProtocolsTestSupport.MuxEcho.Layout.Generic)
        private val udpEcho = ProtocolsTestSupport.newUDPEcho()
        private lateinit var ports: ProxyingTestSupport.Ports

        @BeforeClass @JvmStatic
        fun start() {
            val port = trojan.server.localPort
            ports = ProxyingTestSupport.startEngine(
                proxy = """
                    tr-platform = trojan, 127.0.0.1, $port, password=tr-pass, tls=true, sni=trojan.test, skip-cert-verify=true
                    tr-chrome = trojan, 127.0.0.1, $port, password=tr-pass, tls=true, sni=trojan.test, skip-cert-verify=true, client-fingerprint=chrome
                    tr-udp = trojan, 127.0.0.1, $port, password=tr-pass, tls=true, sni=trojan.test, skip-cert-verify=true, udp-relay=true
                    tr-grpc = trojan, 127.0.0.1, ${grpcServer.port}, password=tr-pass, tls=true, sni=trojan.test, skip-cert-verify=true, grpc=true, grpc-service-name=trojan-svc
                    tr-xhttp = trojan, 127.0.0.1, ${xhttpServer.port}, password=tr-pass, tls=true, sni=trojan.test, skip-cert-verify=true, xhttp=true, xhttp-path=/xh, xhttp-mode=stream-one
                    tr-mux = trojan, 127.0.0.1, ${muxTrojan.server.localPort}, password=tr-pass, tls=true, sni=trojan.test, skip-cert-verify=true, mux=true
                    tr-wrong = trojan, 127.0.0.1, $port, password=nope, tls=true, sni=trojan.test, skip-cert-verify=true
                """.trimIndent(),
                rule = """
                    DST-PORT,$platformEcho,tr-platform
                    DST-PORT,$fingerprintEcho,tr-chrome
                    DST-PORT,$grpcEcho,tr-grpc
                    DST-PORT,$xhttpEcho,tr-xhttp
                    DST-PORT,${muxEcho.port},tr-mux
                    DST-PORT,${udpEcho.localPort},tr-udp
                    DST-PORT,$wrongEcho,tr-wrong
                    FINAL,DIRECT
                """.trimIndent(),
            )
        }

        @AfterClass @JvmStatic
        fun stop() = KLRunManager.stop()
    }

    @Test
    fun socks5ClientReachesEchoThroughTrojanOverPlatformAndFingerprintedTLS() {
        for (echo in listOf(platformEcho, fingerprintEcho)) {
            val before = trojan.carried
            val (socket, reply) = ProxyingTestSupport.socks5Connect(ports.socks, "127.0.0.1", echo)
            socket.use {
                assertEquals(0, reply)
                assertEquals("through trojan", ProxyingTestSupport.echoOnce(it, "through trojan"))
            }
            assertTrue(trojan.carried > before)
        }
    }

    @Test
    fun socks5ClientReachesEchoThroughTrojanOverGRPCAndXHTTP() {
        for (echo in listOf(grpcEcho, xhttpEcho)) {
            val before = trojan.carried
            val (socket, reply) = ProxyingTestSupport.socks5Connect(ports.socks, "127.0.0.1", echo)
            socket.use {
                assertEquals(0, reply)
                assertEquals("through trojan transport", ProxyingTestSupport.echoOnce(it, "through trojan transport"))
            }
            assertTrue(trojan.carried > before)
        }
        assertTrue(grpcServer.streams >= 1 && xhttpServer.streams >= 1)
    }

    @Test
    fun twoConnectionsShareOneTrojanConnectionWithMux() {
        ProtocolsTestSupport.twoMuxedConnections(ports.socks, muxEcho)
        assertEquals(1, muxTrojan.carried)
        assertEquals(1, muxEcho.connections.get())
        assertEquals(2, muxEcho.streams.get())
    }

    @Test
    fun socks5UDPAssociateRelaysDatagramsThroughTrojanUDP() {
        assertEquals("udp through trojan", ProtocolsTestSupport.udpExchange(ports.socks, udpEcho.localPort, "udp through trojan"))
        assertTrue(trojan.datagrams >= 1)
    }

    @Test
    fun aWrongPasswordCarriesNothing() {
        val before = trojan.refused
        val (socket, _) = ProxyingTestSupport.socks5Connect(ports.socks, "127.0.0.1", wrongEcho)
        socket.use {
            it.getOutputStream().write("x".toByteArray())
            assertEquals(-1, runCatching { it.getInputStream().read() }.getOrDefault(-1))
        }
        assertTrue(trojan.refused > before)
    }
}
