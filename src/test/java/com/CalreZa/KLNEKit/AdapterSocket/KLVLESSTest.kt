package com.CalreZa.KLNEKit.AdapterSocket

import com.CalreZa.KLNEKit.Manager.KLRunManager
import com.CalreZa.KLNEKit.Network.KLXHTTPH2Link
import com.CalreZa.KLNEKit.Network.KLXHTTPMuxLimits
import com.CalreZa.KLNEKit.Network.KLXHTTPMuxManager
import com.CalreZa.KLNEKit.ProxyServer.ProxyingTestSupport
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import java.io.DataInputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.UUID
import kotlin.concurrent.thread

/**
 * VLESS through the engine over plain TCP, the WebSocket transport and gRPC (HTTP/2 over TLS): a SOCKS5 client's
 * connection reaches a loopback echo server through a VLESS server the test runs.
 */
class KLVLESSTest {
    /** A VLESS server; with webSocket the stream rides binary WebSocket frames after an upgrade. */
    class VLESSServer(private val uuid: UUID, private val webSocket: Boolean) {
        val server = ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))

        @Volatile
        var carried = 0

        @Volatile
        var upgradePath = ""

        init {
            thread(isDaemon = true, name = "test-vless") {
                while (true) {
                    val client = runCatching { server.accept() }.getOrNull() ?: break
                    thread(isDaemon = true) { client.use { runCatching { handle(it) } } }
                }
            }
        }

        private fun handle(client: Socket) {
            var input: InputStream = client.getInputStream()
            var output: OutputStream = client.getOutputStream()
            if (webSocket) {
                val upgraded = TestWebSocket.accept(input, output)
                upgradePath = upgraded.path
                input = upgraded.input
                output = upgraded.output
            }
            serve(input, output)
        }

        @Volatile
        var datagrams = 0

        /** VLESS UDP (command 2): datagrams to the request's target, each a 2-byte length and the payload, both ways. */
        private fun udp(data: DataInputStream, output: OutputStream, host: InetAddress, port: Int) {
            output.write(byteArrayOf(0, 0))
            output.flush()
            java.net.DatagramSocket().use { socket ->
                thread(isDaemon = true) {
                    val buffer = ByteArray(65535)
                    runCatching {
                        while (true) {
                            val packet = java.net.DatagramPacket(buffer, buffer.size)
                            socket.receive(packet)
                            synchronized(output) {
                                output.write(byteArrayOf((packet.length ushr 8).toByte(), packet.length.toByte()) + packet.data.copyOf(packet.length))
                                output.flush()
                            }
                        }
                    }
                }
                while (true) {
                    val length = runCatching { data.readUnsignedShort() }.getOrNull() ?: break
                    val payload = ByteArray(length).also { data.readFully(it) }
                    datagrams += 1
                    socket.send(java.net.DatagramPacket(payload, payload.size, host, port))
                }
            }
        }

        /** One VLESS tunnel on the given streams: request (version 0, UUID, add-ons, command 1, port, address), answer [0, 0], relay. */
        fun serve(input: InputStream, output: OutputStream) {
            val data = DataInputStream(input)
            check(data.readUnsignedByte() == 0)
            val id = ByteArray(16).also { data.readFully(it) }
            check(id.contentEquals(uuidBytes(uuid)))
            data.readFully(ByteArray(data.readUnsignedByte()))
            val command = data.readUnsignedByte()
            check(command == 1 || command == 2) { "command" }
            val port = data.readUnsignedShort()
            val host = when (data.readUnsignedByte()) {
                1 -> InetAddress.getByAddress(ByteArray(4).also { data.readFully(it) }).hostAddress
                2 -> String(ByteArray(data.readUnsignedByte()).also { data.readFully(it) })
                else -> InetAddress.getByAddress(ByteArray(16).also { data.readFully(it) }).hostAddress
            }
            if (command == 2) return udp(data, output, InetAddress.getByName(host), port)
            val target = Socket(host, port)
            carried += 1
            output.write(byteArrayOf(0, 0))
            output.flush()
            thread(isDaemon = true) { runCatching { data.copyTo(target.getOutputStream(), 1) } }
            val buffer = ByteArray(4096)
            while (true) {
                val count = target.getInputStream().read(buffer)
                if (count < 0) break
                output.write(buffer, 0, count)
                output.flush()
            }
            target.close()
        }

        companion object {
            fun uuidBytes(uuid: UUID): ByteArray = java.nio.ByteBuffer.allocate(16).putLong(uuid.mostSignificantBits).putLong(uuid.leastSignificantBits).array()
        }
    }

    companion object {
        private val uuid = UUID.randomUUID()
        private val tcpServer = VLESSServer(uuid, webSocket = false)
        private val wsServer = VLESSServer(uuid, webSocket = true)
        private val tcpEcho = ProxyingTestSupport.newEcho()
        private val wsEcho = ProxyingTestSupport.newEcho()
        private val grpcVLESS = VLESSServer(uuid, webSocket = false)
        private val grpcServer = TestGRPCServer("grpc.test") { input, output -> grpcVLESS.serve(input, output) }
        private val grpcEcho = ProxyingTestSupport.newEcho()
        private val xhttpVLESS = VLESSServer(uuid, webSocket = false)
        private val xhttpServer = TestGRPCServer("xhttp.test", raw = true) { input, output -> xhttpVLESS.serve(input, output) }
        private val xhttpEcho = ProxyingTestSupport.newEcho()
        private val muxVLESS = VLESSServer(uuid, webSocket = false)
        private val muxEcho = ProtocolsTestSupport.MuxEcho(ProtocolsTestSupport.MuxEcho.Layout.XTLS)
        private val udpEcho = ProtocolsTestSupport.newUDPEcho()
        private lateinit var ports: ProxyingTestSupport.Ports

        @BeforeClass @JvmStatic
        fun start() {
            ports = ProxyingTestSupport.startEngine(
                proxy = """
                    vl-tcp = vless, 127.0.0.1, ${tcpServer.server.localPort}, uuid=$uuid
                    vl-ws = vless, 127.0.0.1, ${wsServer.server.localPort}, uuid=$uuid, ws=true, ws-path=/vless-path
                    vl-udp = vless, 127.0.0.1, ${tcpServer.server.localPort}, uuid=$uuid, udp-relay=true
                    vl-xhttp = vless, 127.0.0.1, ${xhttpServer.port}, uuid=$uuid, tls=true, sni=xhttp.test, skip-cert-verify=true, xhttp=true, xhttp-path=/xh, xhttp-mode=stream-one
                    vl-mux = vless, 127.0.0.1, ${muxVLESS.server.localPort}, uuid=$uuid, mux=true
                    vl-grpc = vless, 127.0.0.1, ${grpcServer.port}, uuid=$uuid, tls=true, sni=grpc.test, skip-cert-verify=true, grpc=true, grpc-service-name=vless-svc
                """.trimIndent(),
                rule = """
                    DST-PORT,$tcpEcho,vl-tcp
                    DST-PORT,$wsEcho,vl-ws
                    DST-PORT,$grpcEcho,vl-grpc
                    DST-PORT,$xhttpEcho,vl-xhttp
                    DST-PORT,${muxEcho.port},vl-mux
                    DST-PORT,${udpEcho.localPort},vl-udp
                    FINAL,DIRECT
                """.trimIndent(),
            )
        }

        @AfterClass @JvmStatic
        fun stop() = KLRunManager.stop()
    }

    @Test
    fun socks5ClientReachesEchoThroughVLESSOverTCPAndWebSocket() {
        for ((echo, server) in listOf(tcpEcho to tcpServer, wsEcho to wsServer)) {
            val (socket, reply) = ProxyingTestSupport.socks5Connect(ports.socks, "127.0.0.1", echo)
            socket.use {
                assertEquals(0, reply)
                assertEquals("through vless", ProxyingTestSupport.echoOnce(it, "through vless"))
                assertEquals("twice", ProxyingTestSupport.echoOnce(it, "twice"))
            }
            assertTrue(server.carried >= 1)
        }
        assertEquals("/vless-path", wsServer.upgradePath)
    }

    @Test
    fun socks5ClientReachesEchoThroughVLESSOverGRPC() {
        val (socket, reply) = ProxyingTestSupport.socks5Connect(ports.socks, "127.0.0.1", grpcEcho)
        socket.use {
            assertEquals(0, reply)
            assertEquals("through grpc", ProxyingTestSupport.echoOnce(it, "through grpc"))
            // Longer than one HTTP/2 DATA frame each way.
            val long = "g".repeat(30_000)
            assertEquals(long, ProxyingTestSupport.echoOnce(it, long))
        }
        assertTrue(grpcServer.streams >= 1)
        assertTrue(grpcVLESS.carried >= 1)
    }

    @Test
    fun socks5ClientReachesEchoThroughVLESSOverXHTTP() {
        val (socket, reply) = ProxyingTestSupport.socks5Connect(ports.socks, "127.0.0.1", xhttpEcho)
        socket.use {
            assertEquals(0, reply)
            assertEquals("through xhttp", ProxyingTestSupport.echoOnce(it, "through xhttp"))
        }
        assertTrue(xhttpServer.streams >= 1 && xhttpVLESS.carried >= 1)
    }

    @Test
    fun anXHTTPLinkAtItsReuseLimitClosesWhenItsLastSessionIsReleased() {
        val key = "reuse-${System.nanoTime()}"
        val link = KLXHTTPH2Link(null, Any())
        KLXHTTPMuxManager.acquireLink(key, KLXHTTPMuxLimits(1, 1, 1, 0.0), { connected -> connected(true, null); link }) { _, _ -> }
        KLXHTTPMuxManager.releaseLink(link, key)
        assertTrue(link.isClosed)
        assertEquals(emptyList<Int>(), KLXHTTPMuxManager.claimedSlotsForTesting(key))
    }

    @Test
    fun twoConnectionsShareOneVLESSConnectionWithMux() {
        ProtocolsTestSupport.twoMuxedConnections(ports.socks, muxEcho)
        assertEquals(1, muxVLESS.carried)
        assertEquals(1, muxEcho.connections.get())
        assertEquals(2, muxEcho.streams.get())
    }

    @Test
    fun socks5UDPAssociateRelaysDatagramsThroughVLESSUDP() {
        assertEquals("udp through vless", ProtocolsTestSupport.udpExchange(ports.socks, udpEcho.localPort, "udp through vless"))
        assertTrue(tcpServer.datagrams >= 1)
    }
}
