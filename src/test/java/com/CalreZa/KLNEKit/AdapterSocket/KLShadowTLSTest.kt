package com.CalreZa.KLNEKit.AdapterSocket

import com.CalreZa.KLNEKit.Manager.KLRunManager
import com.CalreZa.KLNEKit.Network.KLShadowTLSSocket
import com.CalreZa.KLNEKit.ProxyServer.ProxyingTestSupport
import com.CalreZa.KLNEKit.RawSocket.TCP.KLTCPBaseSocket
import com.CalreZa.KLNEKit.RawSocket.TCP.KLTCPSocketDelegate
import com.CalreZa.KLNEKit.SSL.TestCertificates
import com.CalreZa.KLNEKit.Shadowsocks.ShadowsocksTestServer
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import java.io.DataInputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.MessageDigest
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import javax.net.ssl.SSLServerSocket
import javax.net.ssl.SSLSocket
import kotlin.concurrent.thread

/**
 * ShadowTLS v3 through the engine: the client's TLS 1.3 handshake goes to a real cover server (a
 * JDK TLS 1.3 server) through a loopback ShadowTLS v3 server the test runs, which checks the
 * session id tag, marks the cover's encrypted handshake records, and then carries the HMAC-chained
 * data frames to its backend: a SOCKS5 server for the shadowtls policy, a Shadowsocks server for
 * Shadowsocks with shadow-tls-password.
 */
class KLShadowTLSTest {
    /** A ShadowTLS v3 server written from the protocol for the tests. */
    class ShadowTLSServer(password: String, private val backendPort: Int) {
        private val key = password.toByteArray()
        private val loopback = InetAddress.getByName("127.0.0.1")
        private val cover = (TestCertificates.serverContext("cover.example").serverSocketFactory.createServerSocket(0, 50, loopback) as SSLServerSocket)
            .apply { enabledProtocols = arrayOf("TLSv1.3") }
        private val server = ServerSocket(0, 50, loopback)
        val port: Int get() = server.localPort

        @Volatile
        var carried = 0

        @Volatile
        var refusedHellos = 0

        init {
            thread(isDaemon = true, name = "test-shadowtls-cover") {
                while (true) {
                    val client = runCatching { cover.accept() as SSLSocket }.getOrNull() ?: break
                    thread(isDaemon = true) { client.use { runCatching { it.startHandshake(); it.inputStream.readBytes() } } }
                }
            }
            thread(isDaemon = true, name = "test-shadowtls") {
                while (true) {
                    val client = runCatching { server.accept() }.getOrNull() ?: break
                    thread(isDaemon = true) { client.use { runCatching { handle(it) } } }
                }
            }
        }

        private fun handle(client: Socket) {
            val clientIn = DataInputStream(client.getInputStream())
            val clientOut = client.getOutputStream()
            val hello = readRecord(clientIn) ?: return
            if (!helloTagMatches(key, hello)) {
                refusedHellos += 1
                return
            }
            val coverSocket = Socket(loopback, cover.localPort)
            coverSocket.getOutputStream().write(hello)
            val lock = Any()
            var switched = false
            var serverRandom: ByteArray? = null
            val serverHelloSeen = CountDownLatch(1)
            thread(isDaemon = true) {
                // Cover to client: ServerHello and ChangeCipherSpec as they are; each encrypted
                // record XORed with SHA-256(password + ServerRandom) behind a chained auth tag.
                val coverIn = DataInputStream(coverSocket.getInputStream())
                var auth: Mac? = null
                var xorKey = ByteArray(0)
                while (true) {
                    val record = runCatching { readRecord(coverIn) }.getOrNull() ?: break
                    synchronized(lock) {
                        if (switched) return@thread
                        if (serverRandom == null && record[0].toInt() == 0x16 && record[5].toInt() == 2) {
                            val random = record.copyOfRange(11, 43)
                            serverRandom = random
                            auth = hmac(key, random)
                            xorKey = MessageDigest.getInstance("SHA-256").digest(key + random)
                            serverHelloSeen.countDown()
                        }
                        val mac = auth
                        if (record[0].toInt() == 0x17 && mac != null) {
                            val xored = ByteArray(record.size - 5) { i -> (record[5 + i].toInt() xor xorKey[i % 32].toInt()).toByte() }
                            mac.update(xored)
                            val tag = (mac.clone() as Mac).doFinal().copyOf(4)
                            clientOut.write(recordHeader(xored.size + 4) + tag + xored)
                        } else {
                            clientOut.write(record)
                        }
                        clientOut.flush()
                    }
                }
            }
            check(serverHelloSeen.await(10, TimeUnit.SECONDS))
            val random = serverRandom!!
            val clientData = hmac(key, random, "C".toByteArray())
            val serverData = hmac(key, random, "S".toByteArray())
            var backend: Socket? = null
            while (true) {
                val record = readRecord(clientIn) ?: break
                if (backend == null) {
                    // Until a record carries the client data tag, the client is still talking to the cover.
                    val first = record[0].toInt() == 0x17 && record.size >= 9 &&
                        (clientData.clone() as Mac).apply { update(record, 9, record.size - 9) }.doFinal().copyOf(4).contentEquals(record.copyOfRange(5, 9))
                    if (!first) {
                        coverSocket.getOutputStream().write(record)
                        continue
                    }
                    synchronized(lock) { switched = true }
                    coverSocket.close()
                    val opened = Socket(loopback, backendPort)
                    backend = opened
                    carried += 1
                    thread(isDaemon = true) {
                        val buffer = ByteArray(16384)
                        runCatching {
                            while (true) {
                                val count = opened.getInputStream().read(buffer)
                                if (count < 0) break
                                val data = buffer.copyOf(count)
                                synchronized(lock) {
                                    serverData.update(data)
                                    val tag = (serverData.clone() as Mac).doFinal().copyOf(4)
                                    serverData.update(tag)
                                    clientOut.write(recordHeader(count + 4) + tag + data)
                                    clientOut.flush()
                                }
                            }
                        }
                        runCatching { client.close() }
                    }
                }
                check(record[0].toInt() == 0x17)
                clientData.update(record, 9, record.size - 9)
                val expected = (clientData.clone() as Mac).doFinal().copyOf(4)
                check(expected.contentEquals(record.copyOfRange(5, 9))) { "data frame tag" }
                clientData.update(expected)
                val target = backend ?: break
                target.getOutputStream().write(record, 9, record.size - 9)
            }
            backend?.close()
        }

        companion object {
            fun readRecord(input: DataInputStream): ByteArray? {
                val header = ByteArray(5)
                if (runCatching { input.readFully(header) }.isFailure) return null
                val body = ByteArray(((header[3].toInt() and 0xff) shl 8) or (header[4].toInt() and 0xff))
                input.readFully(body)
                return header + body
            }

            fun recordHeader(length: Int) = byteArrayOf(0x17, 3, 3, (length ushr 8).toByte(), length.toByte())

            fun hmac(key: ByteArray, vararg parts: ByteArray): Mac =
                Mac.getInstance("HmacSHA1").apply { init(SecretKeySpec(key, "HmacSHA1")); parts.forEach { update(it) } }

            /** The session id's last 4 bytes are HMAC-SHA1(password, the ClientHello message with those 4 bytes zeroed). */
            fun helloTagMatches(key: ByteArray, hello: ByteArray): Boolean {
                if (hello.size < 5 + 39 + 32 || hello[0].toInt() != 0x16 || hello[5].toInt() != 1 || hello[5 + 38].toInt() != 32) return false
                val tagAt = 5 + 39 + 28
                val message = hello.copyOfRange(5, hello.size).also { it.fill(0, tagAt - 5, tagAt - 5 + 4) }
                return hmac(key, message).doFinal().copyOf(4).contentEquals(hello.copyOfRange(tagAt, tagAt + 4))
            }
        }
    }

    /** A SOCKS5 server without authentication: the shadowtls policy's backend. */
    class OpenSocks5Server {
        private val server = ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))
        val port: Int get() = server.localPort

        init {
            thread(isDaemon = true, name = "test-open-socks5") {
                while (true) {
                    val client = runCatching { server.accept() }.getOrNull() ?: break
                    thread(isDaemon = true) {
                        client.use {
                            runCatching {
                                val input = DataInputStream(it.getInputStream())
                                val output = it.getOutputStream()
                                check(input.readUnsignedByte() == 5)
                                input.readFully(ByteArray(input.readUnsignedByte()))
                                output.write(byteArrayOf(5, 0))
                                check(input.readUnsignedByte() == 5 && input.readUnsignedByte() == 1)
                                input.readUnsignedByte()
                                val host = when (input.readUnsignedByte()) {
                                    1 -> InetAddress.getByAddress(ByteArray(4).also { bytes -> input.readFully(bytes) }).hostAddress
                                    3 -> String(ByteArray(input.readUnsignedByte()).also { bytes -> input.readFully(bytes) })
                                    else -> InetAddress.getByAddress(ByteArray(16).also { bytes -> input.readFully(bytes) }).hostAddress
                                }
                                Socket(host, input.readUnsignedShort()).use { target ->
                                    output.write(byteArrayOf(5, 0, 0, 1, 127, 0, 0, 1, 0, 0))
                                    output.flush()
                                    thread(isDaemon = true) { runCatching { input.copyTo(target.getOutputStream(), 1) }; runCatching { target.shutdownOutput() } }
                                    target.getInputStream().copyTo(output, 1)
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    companion object {
        private val socksBackend = OpenSocks5Server()
        private val ssBackend = ShadowsocksTestServer("aes-256-gcm", "ss-pass")
        private val shadowTLS = ShadowTLSServer("stls-pass", socksBackend.port)
        private val ssShadowTLS = ShadowTLSServer("stls-pass", ssBackend.port)
        private val policyEcho = ProxyingTestSupport.newEcho()
        private val ssEcho = ProxyingTestSupport.newEcho()
        private val wrongEcho = ProxyingTestSupport.newEcho()
        private lateinit var ports: ProxyingTestSupport.Ports

        @BeforeClass @JvmStatic
        fun start() {
            ports = ProxyingTestSupport.startEngine(
                proxy = """
                    stls = shadowtls, 127.0.0.1, ${shadowTLS.port}, password=stls-pass
                    ss-stls = ss, 127.0.0.1, ${ssShadowTLS.port}, encrypt-method=aes-256-gcm, password=ss-pass, shadow-tls-password=stls-pass, shadow-tls-version=3
                    stls-wrong = shadowtls, 127.0.0.1, ${shadowTLS.port}, password=not-the-password
                """.trimIndent(),
                rule = """
                    DST-PORT,$policyEcho,stls
                    DST-PORT,$ssEcho,ss-stls
                    DST-PORT,$wrongEcho,stls-wrong
                    FINAL,DIRECT
                """.trimIndent(),
            )
        }

        @AfterClass @JvmStatic
        fun stop() = KLRunManager.stop()
    }

    @Test
    fun socks5ClientReachesEchoThroughShadowTLSPolicyAndShadowsocksOverShadowTLS() {
        for ((echo, server) in listOf(policyEcho to shadowTLS, ssEcho to ssShadowTLS)) {
            val before = server.carried
            val (socket, reply) = ProxyingTestSupport.socks5Connect(ports.socks, "127.0.0.1", echo)
            socket.use {
                assertEquals(0, reply)
                assertEquals("through shadowtls", ProxyingTestSupport.echoOnce(it, "through shadowtls"))
                // Longer than one frame: the chained tags hold across frames both ways.
                val long = "y".repeat(40_000)
                assertEquals(long, ProxyingTestSupport.echoOnce(it, long))
            }
            assertTrue(server.carried > before)
        }
    }

    @Test
    fun aClientHelloTaggedWithAnotherPasswordIsNotCarried() {
        val before = shadowTLS.refusedHellos
        val carriedBefore = shadowTLS.carried
        // The engine may refuse the SOCKS5 request or close the connection; either way nothing is carried.
        runCatching {
            val (socket, _) = ProxyingTestSupport.socks5Connect(ports.socks, "127.0.0.1", wrongEcho)
            socket.use {
                it.soTimeout = 5000
                it.getOutputStream().write("lost".toByteArray())
                it.getInputStream().read()
            }
        }
        val deadline = System.currentTimeMillis() + 5000
        while (shadowTLS.refusedHellos == before && System.currentTimeMillis() < deadline) Thread.sleep(50)
        assertTrue(shadowTLS.refusedHellos > before)
        assertEquals(carriedBefore, shadowTLS.carried)
    }

    @Test
    fun aServerRefusingTheHelloClosesTheSocketOnce() {
        // The transport answers the ClientHello with a handshake_failure alert and, as KLTCPSocket
        // does, reports its own close once.
        val transport = object : KLTCPBaseSocket() {
            override val host = "127.0.0.1"
            override val port = 443
            override var isClosed = false
            override fun close() {
                if (isClosed) return
                isClosed = true
                delegate?.tcpSocketDidClose(this, null)
            }
            override fun connect(host: String, port: Int, useTLS: Boolean, tlsServerName: String?, skipCertVerification: Boolean, alpn: List<String>) {
                delegate?.tcpSocketDidConnect(this)
            }
            override fun write(data: ByteArray) = write(data, null)
            override fun write(data: ByteArray, tag: Int?) { delegate?.tcpSocketDidWrite(this, data.size, tag) }
            override fun read(length: Long?) { delegate?.tcpSocketDidRead(this, byteArrayOf(0x15, 3, 3, 0, 2, 2, 40)) }
            override fun read(data: ByteArray) = read()
        }
        val closes = mutableListOf<Exception?>()
        val socket = KLShadowTLSSocket(transport, "stls-pass", "cover.example", "chrome")
        socket.delegate = object : KLTCPSocketDelegate {
            override fun tcpSocketDidConnect(socket: KLTCPBaseSocket) {}
            override fun tcpSocketDidWrite(socket: KLTCPBaseSocket, bytesWritten: Int, tag: Int?) {}
            override fun tcpSocketDidRead(socket: KLTCPBaseSocket, data: ByteArray) {}
            override fun tcpSocketDidClose(socket: KLTCPBaseSocket, failure: Exception?) { closes += failure }
        }
        socket.connect("127.0.0.1", 443, false, null, true, emptyList())
        assertEquals(1, closes.size)
        assertTrue(closes[0] is IllegalStateException)
    }
}
