package com.CalreZa.KLNEKit.AdapterSocket

import com.CalreZa.KLNEKit.AdapterSocket.VMess.KLVMessEncryptMethod
import com.CalreZa.KLNEKit.AdapterSocket.VMess.KLVMessProcessor
import com.CalreZa.KLNEKit.Manager.KLRunManager
import com.CalreZa.KLNEKit.ProxyServer.ProxyingTestSupport
import org.junit.AfterClass
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import java.io.ByteArrayInputStream
import java.io.DataInputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.MessageDigest
import java.util.UUID
import java.util.zip.CRC32
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.concurrent.thread

/**
 * VMess through the engine: vmess policies (AEAD header; aes-128-gcm, chacha20-poly1305 and none
 * bodies; over TCP, WebSocket and gRPC) carry a client's SOCKS5 connection to a loopback VMess server the test runs from the
 * protocol, and on to an echo; then the header and chunk rules on the engine's processor.
 */
class KLVMessTest {
    /** The server side of a VMess AEAD connection, written from the protocol for the tests. */
    class VMessServerSide(uuid: UUID) {
        private val cmdKey = md5(uuidBytes(uuid) + "c48619fe-8f02-49e0-b9e9-edf763e17e21".toByteArray())

        class Request(
            val timestamp: Long,
            val requestIV: ByteArray,
            val requestKey: ByteArray,
            val verify: Byte,
            val option: Int,
            val security: Int,
            val command: Int,
            val host: String,
            val port: Int,
        )

        /** Opens the auth id, the sealed length and the sealed command; checks the CRC and the FNV-1a. */
        fun readRequest(input: DataInputStream): Request {
            val authId = ByteArray(16).also { input.readFully(it) }
            val block = Cipher.getInstance("AES/ECB/NoPadding").apply {
                init(Cipher.DECRYPT_MODE, SecretKeySpec(kdf(cmdKey, "AES Auth ID Encryption").copyOf(16), "AES"))
            }.doFinal(authId)
            val crc = CRC32().apply { update(block, 0, 12) }.value
            check(crc == java.nio.ByteBuffer.wrap(block, 12, 4).int.toLong() and 0xffffffffL) { "auth id CRC" }
            val timestamp = java.nio.ByteBuffer.wrap(block, 0, 8).long
            val sealedLength = ByteArray(18).also { input.readFully(it) }
            val nonce = ByteArray(8).also { input.readFully(it) }
            val length = gcm(Cipher.DECRYPT_MODE, kdf(cmdKey, "VMess Header AEAD Key_Length", authId, nonce).copyOf(16),
                kdf(cmdKey, "VMess Header AEAD Nonce_Length", authId, nonce).copyOf(12), sealedLength, authId).let(::u16)
            val command = gcm(Cipher.DECRYPT_MODE, kdf(cmdKey, "VMess Header AEAD Key", authId, nonce).copyOf(16),
                kdf(cmdKey, "VMess Header AEAD Nonce", authId, nonce).copyOf(12), ByteArray(length + 16).also { input.readFully(it) }, authId)
            check(command[0].toInt() == 1) { "version" }
            check(fnv1a(command.copyOf(command.size - 4)).contentEquals(command.copyOfRange(command.size - 4, command.size))) { "FNV-1a" }
            val port = u16(command.copyOfRange(38, 40))
            val host = when (command[40].toInt()) {
                1 -> InetAddress.getByAddress(command.copyOfRange(41, 45)).hostAddress
                2 -> String(command, 42, command[41].toInt() and 0xff)
                else -> InetAddress.getByAddress(command.copyOfRange(41, 57)).hostAddress
            }
            return Request(timestamp, command.copyOfRange(1, 17), command.copyOfRange(17, 33), command[33], command[34].toInt() and 0xff,
                command[35].toInt() and 0x0f, command[37].toInt(), host, port)
        }

        /** The sealed response header: [verify, option 0, command 0, command length 0]. */
        fun responseHeader(request: Request, verify: Byte = request.verify): ByteArray {
            val key = sha256(request.requestKey).copyOf(16)
            val iv = sha256(request.requestIV).copyOf(16)
            return gcm(Cipher.ENCRYPT_MODE, kdf(key, "AEAD Resp Header Len Key").copyOf(16), kdf(iv, "AEAD Resp Header Len IV").copyOf(12), byteArrayOf(0, 4)) +
                gcm(Cipher.ENCRYPT_MODE, kdf(key, "AEAD Resp Header Key").copyOf(16), kdf(iv, "AEAD Resp Header IV").copyOf(12), byteArrayOf(verify, 0, 0, 0))
        }

        companion object {
            fun uuidBytes(uuid: UUID): ByteArray = java.nio.ByteBuffer.allocate(16).putLong(uuid.mostSignificantBits).putLong(uuid.leastSignificantBits).array()
            fun md5(data: ByteArray): ByteArray = MessageDigest.getInstance("MD5").digest(data)
            fun sha256(data: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(data)
            fun u16(data: ByteArray): Int = ((data[0].toInt() and 0xff) shl 8) or (data[1].toInt() and 0xff)

            /** VMess AEAD KDF: HMAC-SHA256 keyed "VMess AEAD KDF", each path element an HMAC over the previous one as its hash. */
            fun kdf(key: ByteArray, vararg path: Any): ByteArray {
                var hash: (ByteArray) -> ByteArray = { MessageDigest.getInstance("SHA-256").digest(it) }
                hash = hmacOver(hash, "VMess AEAD KDF".toByteArray())
                for (item in path) hash = hmacOver(hash, if (item is String) item.toByteArray() else item as ByteArray)
                return hash(key)
            }

            private fun hmacOver(hash: (ByteArray) -> ByteArray, key: ByteArray): (ByteArray) -> ByteArray {
                val padded = (if (key.size > 64) hash(key) else key).copyOf(64)
                val inner = ByteArray(64) { (padded[it].toInt() xor 0x36).toByte() }
                val outer = ByteArray(64) { (padded[it].toInt() xor 0x5c).toByte() }
                return { message -> hash(outer + hash(inner + message)) }
            }

            fun gcm(mode: Int, key: ByteArray, nonce: ByteArray, data: ByteArray, aad: ByteArray? = null): ByteArray =
                Cipher.getInstance("AES/GCM/NoPadding").apply {
                    init(mode, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
                    aad?.let { updateAAD(it) }
                }.doFinal(data)

            fun fnv1a(data: ByteArray): ByteArray {
                var hash = 0x811c9dc5.toInt()
                for (byte in data) hash = (hash xor (byte.toInt() and 0xff)) * 0x01000193
                return java.nio.ByteBuffer.allocate(4).putInt(hash).array()
            }
        }
    }

    /** Body chunks of one direction: a 2-byte length, then the sealed chunk (nonce: counter, then IV bytes 2..11). */
    class BodyCipher(private val security: Int, key: ByteArray, private val iv: ByteArray) {
        private val key = if (security == 4) VMessServerSide.md5(key).let { it + VMessServerSide.md5(it) } else key
        private var counter = 0

        private fun crypt(mode: Int, data: ByteArray): ByteArray {
            val nonce = iv.copyOf(12).also { it[0] = (counter ushr 8).toByte(); it[1] = counter.toByte() }
            counter += 1
            return when (security) {
                3 -> VMessServerSide.gcm(mode, key, nonce, data)
                4 -> Cipher.getInstance("ChaCha20-Poly1305").apply { init(mode, SecretKeySpec(key, "ChaCha20"), IvParameterSpec(nonce)) }.doFinal(data)
                else -> data
            }
        }

        fun seal(data: ByteArray): ByteArray = crypt(Cipher.ENCRYPT_MODE, data).let { byteArrayOf((it.size ushr 8).toByte(), it.size.toByte()) + it }

        /** One chunk's plaintext, or null at the end of the stream. */
        fun open(input: DataInputStream): ByteArray? {
            val length = runCatching { input.readUnsignedShort() }.getOrNull() ?: return null
            return crypt(Cipher.DECRYPT_MODE, ByteArray(length).also { input.readFully(it) })
        }
    }

    /** A VMess server; with webSocket the stream rides binary WebSocket frames after an upgrade. */
    class VMessServer(uuid: UUID, private val webSocket: Boolean = false) {
        private val side = VMessServerSide(uuid)
        private val server = ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))
        val port: Int get() = server.localPort

        @Volatile
        var securities = listOf<Int>()

        init {
            thread(isDaemon = true, name = "test-vmess") {
                while (true) {
                    val client = runCatching { server.accept() }.getOrNull() ?: break
                    thread(isDaemon = true) { client.use { runCatching { handle(it) } } }
                }
            }
        }

        @Volatile
        var upgradePath = ""

        private fun handle(client: Socket) {
            if (!webSocket) return serve(client.getInputStream(), client.getOutputStream())
            val upgraded = TestWebSocket.accept(client.getInputStream(), client.getOutputStream())
            upgradePath = upgraded.path
            serve(upgraded.input, upgraded.output)
        }

        @Volatile
        var datagrams = 0

        /** VMess UDP (command 2): each body chunk is one datagram to the request's target, both ways. */
        private fun udp(request: VMessServerSide.Request, input: DataInputStream, output: OutputStream, reader: BodyCipher, writer: BodyCipher) {
            output.write(side.responseHeader(request))
            output.flush()
            val target = InetAddress.getByName(request.host)
            java.net.DatagramSocket().use { socket ->
                thread(isDaemon = true) {
                    val buffer = ByteArray(65535)
                    runCatching {
                        while (true) {
                            val packet = java.net.DatagramPacket(buffer, buffer.size)
                            socket.receive(packet)
                            synchronized(output) {
                                output.write(writer.seal(packet.data.copyOf(packet.length)))
                                output.flush()
                            }
                        }
                    }
                }
                while (true) {
                    val datagram = runCatching { reader.open(input) }.getOrNull() ?: break
                    if (datagram.isEmpty()) break
                    datagrams += 1
                    socket.send(java.net.DatagramPacket(datagram, datagram.size, target, request.port))
                }
            }
        }

        fun serve(stream: java.io.InputStream, output: OutputStream) {
            val input = DataInputStream(stream)
            val request = side.readRequest(input)
            check(request.command == 1 || request.command == 2)
            securities = securities + request.security
            val reader = BodyCipher(request.security, request.requestKey, request.requestIV)
            val writer = BodyCipher(request.security, VMessServerSide.sha256(request.requestKey).copyOf(16), VMessServerSide.sha256(request.requestIV).copyOf(16))
            if (request.command == 2) return udp(request, input, output, reader, writer)
            val target = Socket(request.host, request.port)
            output.write(side.responseHeader(request))
            output.flush()
            thread(isDaemon = true) {
                runCatching {
                    while (true) {
                        val chunk = reader.open(input) ?: break
                        if (chunk.isEmpty()) break
                        target.getOutputStream().write(chunk)
                    }
                }
                runCatching { target.shutdownOutput() }
            }
            val buffer = ByteArray(8192)
            while (true) {
                val count = target.getInputStream().read(buffer)
                if (count < 0) break
                output.write(writer.seal(buffer.copyOf(count)))
                output.flush()
            }
            target.close()
        }
    }

    companion object {
        private val uuid = UUID.randomUUID()
        private val server = VMessServer(uuid)
        private val wsServer = VMessServer(uuid, webSocket = true)
        private val wsEcho = ProxyingTestSupport.newEcho()
        private val grpcServer = TestGRPCServer("vmess.test") { input, output -> server.serve(input, output) }
        private val grpcEcho = ProxyingTestSupport.newEcho()
        private val xhttpServer = TestGRPCServer("vmess.test", raw = true) { input, output -> server.serve(input, output) }
        private val xhttpEcho = ProxyingTestSupport.newEcho()
        private val muxServer = VMessServer(uuid)
        private val muxEcho = ProtocolsTestSupport.MuxEcho(ProtocolsTestSupport.MuxEcho.Layout.SMUX)
        private val udpEcho = ProtocolsTestSupport.newUDPEcho()
        private val echoes = mapOf("aes-128-gcm" to ProxyingTestSupport.newEcho(), "chacha20-poly1305" to ProxyingTestSupport.newEcho(), "none" to ProxyingTestSupport.newEcho())
        private lateinit var ports: ProxyingTestSupport.Ports

        @BeforeClass @JvmStatic
        fun start() {
            ports = ProxyingTestSupport.startEngine(
                proxy = echoes.keys.joinToString("\n") { "vmess-$it = vmess, 127.0.0.1, ${server.port}, username=$uuid, encrypt-method=$it" } +
                    "\nvmess-ws = vmess, 127.0.0.1, ${wsServer.port}, username=$uuid, encrypt-method=aes-128-gcm, ws=true, ws-path=/vmess-path" +
                    "\nvmess-udp = vmess, 127.0.0.1, ${server.port}, username=$uuid, encrypt-method=aes-128-gcm, udp-relay=true" +
                    "\nvmess-grpc = vmess, 127.0.0.1, ${grpcServer.port}, username=$uuid, encrypt-method=aes-128-gcm, tls=true, sni=vmess.test, skip-cert-verify=true, grpc=true, grpc-service-name=vmess-svc" +
                    "\nvmess-xhttp = vmess, 127.0.0.1, ${xhttpServer.port}, username=$uuid, encrypt-method=aes-128-gcm, tls=true, sni=vmess.test, skip-cert-verify=true, xhttp=true, xhttp-path=/xh, xhttp-mode=stream-one" +
                    "\nvmess-mux = vmess, 127.0.0.1, ${muxServer.port}, username=$uuid, encrypt-method=aes-128-gcm, mux=true",
                rule = echoes.entries.joinToString("\n") { "DST-PORT,${it.value},vmess-${it.key}" } +
                    "\nDST-PORT,$wsEcho,vmess-ws\nDST-PORT,$grpcEcho,vmess-grpc\nDST-PORT,$xhttpEcho,vmess-xhttp\nDST-PORT,${muxEcho.port},vmess-mux\nDST-PORT,${udpEcho.localPort},vmess-udp\nFINAL,DIRECT",
            )
        }

        @AfterClass @JvmStatic
        fun stop() = KLRunManager.stop()
    }

    @Test
    fun socks5ClientReachesEchoThroughVMessWithEachBodySecurity() {
        for ((method, echo) in echoes) {
            val (socket, reply) = ProxyingTestSupport.socks5Connect(ports.socks, "127.0.0.1", echo)
            socket.use {
                assertEquals(method, 0, reply)
                assertEquals(method, "through vmess", ProxyingTestSupport.echoOnce(it, "through vmess"))
                // More than one 16 KiB chunk each way.
                val long = "v".repeat(40_000)
                assertEquals(method, long, ProxyingTestSupport.echoOnce(it, long))
            }
        }
        assertEquals(setOf(3, 4, 5), server.securities.toSet())
    }

    @Test
    fun socks5ClientReachesEchoThroughVMessOverWebSocketGRPCAndXHTTP() {
        for (echo in listOf(wsEcho, grpcEcho, xhttpEcho)) {
            val (socket, reply) = ProxyingTestSupport.socks5Connect(ports.socks, "127.0.0.1", echo)
            socket.use {
                assertEquals(0, reply)
                assertEquals("vmess transport", ProxyingTestSupport.echoOnce(it, "vmess transport"))
                val long = "t".repeat(20_000)
                assertEquals(long, ProxyingTestSupport.echoOnce(it, long))
            }
        }
        assertEquals("/vmess-path", wsServer.upgradePath)
        assertTrue(grpcServer.streams >= 1 && xhttpServer.streams >= 1)
    }

    @Test
    fun twoConnectionsShareOneVMessConnectionWithMux() {
        ProtocolsTestSupport.twoMuxedConnections(ports.socks, muxEcho)
        assertEquals(1, muxServer.securities.size)
        assertEquals(1, muxEcho.connections.get())
        assertEquals(2, muxEcho.streams.get())
    }

    @Test
    fun socks5UDPAssociateRelaysDatagramsThroughVMessUDP() {
        assertEquals("udp through vmess", ProtocolsTestSupport.udpExchange(ports.socks, udpEcho.localPort, "udp through vmess"))
        assertTrue(server.datagrams >= 1)
    }

    @Test
    fun requestHeaderOpensUnderTheUUIDAndCarriesTheTargetAndARecentTime() {
        val processor = KLVMessProcessor(uuid.toString(), KLVMessEncryptMethod.AES128GCM)
        val wire = processor.encryptData("payload".toByteArray(), "example.test", 8443)
        val input = DataInputStream(ByteArrayInputStream(wire))
        val request = VMessServerSide(uuid).readRequest(input)
        assertEquals("example.test", request.host)
        assertEquals(8443, request.port)
        assertEquals(3, request.security)
        assertEquals(1, request.command)
        // Option S (chunk stream) only: no masking, no padding.
        assertEquals(1, request.option)
        // The time is the engine's, moved by at most 30 seconds.
        assertTrue(Math.abs(request.timestamp - System.currentTimeMillis() / 1000) <= 90)
        assertArrayEquals("payload".toByteArray(), BodyCipher(3, request.requestKey, request.requestIV).open(input))
        // A header goes once: the next data is only body chunks.
        assertNull(processor.requestHeader("example.test", 8443))
        // Someone else's UUID cannot open it.
        val other = runCatching { VMessServerSide(UUID.randomUUID()).readRequest(DataInputStream(ByteArrayInputStream(wire))) }
        assertTrue(other.isFailure)
    }

    @Test
    fun responseOpensInChunksAndAWrongVerifyByteIsFatal() {
        val processor = KLVMessProcessor(uuid.toString(), KLVMessEncryptMethod.CHACHA20POLY1305)
        val side = VMessServerSide(uuid)
        val request = side.readRequest(DataInputStream(ByteArrayInputStream(processor.encryptData(byteArrayOf(1), "127.0.0.1", 80))))
        val writer = BodyCipher(4, VMessServerSide.sha256(request.requestKey).copyOf(16), VMessServerSide.sha256(request.requestIV).copyOf(16))
        val response = side.responseHeader(request) + writer.seal("first".toByteArray()) + writer.seal("second".toByteArray())
        // Delivered a byte at a time, the chunks still come out whole and in order.
        val chunks = response.flatMap { byte -> processor.decryptChunks(byteArrayOf(byte)).orEmpty() }
        assertEquals(listOf("first", "second"), chunks.map { String(it) })

        val wrong = KLVMessProcessor(uuid.toString(), KLVMessEncryptMethod.AES128GCM)
        val wrongRequest = side.readRequest(DataInputStream(ByteArrayInputStream(wrong.encryptData(byteArrayOf(1), "127.0.0.1", 80))))
        assertNull(wrong.decryptChunks(side.responseHeader(wrongRequest, verify = (wrongRequest.verify + 1).toByte())))
        assertTrue(wrong.fatalError)
    }

    @Test
    fun bodyChunksHoldAtMost16384BytesOfPlaintext() {
        val processor = KLVMessProcessor(uuid.toString(), KLVMessEncryptMethod.None)
        processor.requestHeader("127.0.0.1", 80)
        val wire = processor.encryptData(ByteArray(40_000), "127.0.0.1", 80)
        val input = DataInputStream(ByteArrayInputStream(wire))
        val lengths = generateSequence { runCatching { input.readUnsignedShort().also { input.skipBytes(it) } }.getOrNull() }.toList()
        assertEquals(listOf(16384, 16384, 7232), lengths)
    }
}
