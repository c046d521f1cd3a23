package com.CalreZa.KLNEKit.Shadowsocks

import com.CalreZa.KLNEKit.Manager.KLRunManager
import com.CalreZa.KLNEKit.ProxyServer.ProxyingTestSupport
import com.CalreZa.KLNEKit.Shadowsocks.Crypt.KLSSKey
import com.CalreZa.KLNEKit.Utils.KLNetworkUtils
import org.junit.AfterClass
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.BeforeClass
import org.junit.Test
import java.io.ByteArrayOutputStream

/**
 * Shadowsocks through the engine: a client's SOCKS5 connection goes out through an ss policy to
 * a loopback Shadowsocks server the test runs, and on to an echo server; then the cipher rules.
 */
class KLShadowsocksTest {
    companion object {
        private val gcmServer = ShadowsocksTestServer("aes-256-gcm", "test-pass")
        private val ctrServer = ShadowsocksTestServer("aes-128-ctr", "test-pass")
        private val gcmEcho = ProxyingTestSupport.newEcho()
        private val ctrEcho = ProxyingTestSupport.newEcho()
        private val obfsHttpServer = ShadowsocksTestServer("aes-256-gcm", "test-pass", wrap = "http")
        private val obfsTlsServer = ShadowsocksTestServer("aes-128-gcm", "test-pass", wrap = "tls")
        private val webSocketServer = ShadowsocksTestServer("aes-256-gcm", "test-pass", wrap = "ws")
        private val obfsHttpEcho = ProxyingTestSupport.newEcho()
        private val obfsTlsEcho = ProxyingTestSupport.newEcho()
        private val webSocketEcho = ProxyingTestSupport.newEcho()
        private val udpEchoPort = ProxyingTestSupport.udpEcho.localPort
        private val uotServer = ShadowsocksTestServer("aes-256-gcm", "test-pass")
        /** A second UDP echo, so that a rule sends its datagrams through UDP-over-TCP. */
        private val uotEcho = com.CalreZa.KLNEKit.AdapterSocket.ProtocolsTestSupport.newUDPEcho()
        private lateinit var ports: ProxyingTestSupport.Ports

        @BeforeClass @JvmStatic
        fun start() {
            ports = ProxyingTestSupport.startEngine(
                proxy = """
                    ss-gcm = ss, 127.0.0.1, ${gcmServer.port}, encrypt-method=aes-256-gcm, password=test-pass
                    ss-ctr = ss, 127.0.0.1, ${ctrServer.port}, encrypt-method=aes-128-ctr, password=test-pass
                    ss-obfs-http = ss, 127.0.0.1, ${obfsHttpServer.port}, encrypt-method=aes-256-gcm, password=test-pass, obfs=http, obfs-host=obfs-http.example
                    ss-obfs-tls = ss, 127.0.0.1, ${obfsTlsServer.port}, encrypt-method=aes-128-gcm, password=test-pass, obfs=tls, obfs-host=obfs-tls.example
                    ss-ws = ss, 127.0.0.1, ${webSocketServer.port}, encrypt-method=aes-256-gcm, password=test-pass, obfs=websocket, obfs-host=ws.example
                    ss-uot = ss, 127.0.0.1, ${uotServer.port}, encrypt-method=aes-256-gcm, password=test-pass, udp-relay=true, udp-over-tcp=true, udp-over-tcp-version=2
                    ss-gcm-udp = ss, 127.0.0.1, ${gcmServer.udp.localPort}, encrypt-method=aes-256-gcm, password=test-pass, udp-relay=true
                """.trimIndent(),
                rule = """
                    DST-PORT,$gcmEcho,ss-gcm
                    DST-PORT,$ctrEcho,ss-ctr
                    DST-PORT,$obfsHttpEcho,ss-obfs-http
                    DST-PORT,$obfsTlsEcho,ss-obfs-tls
                    DST-PORT,$webSocketEcho,ss-ws
                    DST-PORT,$udpEchoPort,ss-gcm-udp
                    DST-PORT,${uotEcho.localPort},ss-uot
                    FINAL,DIRECT
                """.trimIndent(),
            )
        }

        @AfterClass @JvmStatic
        fun stop() = KLRunManager.stop()
    }

    @Test
    fun socks5ClientReachesEchoThroughAEADAndStreamShadowsocks() {
        for ((echo, server) in listOf(gcmEcho to gcmServer, ctrEcho to ctrServer)) {
            val (socket, reply) = ProxyingTestSupport.socks5Connect(ports.socks, "127.0.0.1", echo)
            socket.use {
                assertEquals(0, reply)
                assertEquals("hello through ss", ProxyingTestSupport.echoOnce(it, "hello through ss"))
                // A second write rides the same cipher stream.
                assertEquals("and again", ProxyingTestSupport.echoOnce(it, "and again"))
            }
            assertTrue(server.carried >= 1)
        }
    }

    @Test
    fun simpleObfsHttpAndTlsAndTheV2rayPluginWebSocketCarryTheStream() {
        for ((echo, server, host) in listOf(
            Triple(obfsHttpEcho, obfsHttpServer, "obfs-http.example"),
            Triple(obfsTlsEcho, obfsTlsServer, "obfs-tls.example"),
            Triple(webSocketEcho, webSocketServer, "ws.example"),
        )) {
            val (socket, reply) = ProxyingTestSupport.socks5Connect(ports.socks, "127.0.0.1", echo)
            socket.use {
                assertEquals(0, reply)
                assertEquals("hello through $host", ProxyingTestSupport.echoOnce(it, "hello through $host"))
                // Later data rides the same wrapping (application-data records, raw stream, mux frames).
                val long = "x".repeat(20_000)
                assertEquals(long, ProxyingTestSupport.echoOnce(it, long))
            }
            assertTrue(host, server.carried >= 1)
            assertEquals(host, server.lastObfsHost)
        }
    }

    @Test
    fun simpleObfsTlsFramesTheFirstDataAsAClientHelloTicketAndStripsTheServerHead() {
        val obfs = KLSimpleObfs("tls", "cdn.example")
        val hello = obfs.obfsRequest(byteArrayOf(1, 2, 3))
        assertEquals(0x16, hello[0].toInt())
        assertEquals(hello.size - 5, ((hello[3].toInt() and 0xff) shl 8) or (hello[4].toInt() and 0xff))
        assertEquals(1, hello[5].toInt())
        // The session-ticket extension sits first, right after the 56 cipher-suite bytes and the compression method.
        val ticketAt = 5 + 4 + 2 + 32 + 1 + 32 + 2 + 56 + 2 + 2
        assertEquals(0x23, hello[ticketAt + 1].toInt())
        assertArrayEquals(byteArrayOf(0, 3, 1, 2, 3), hello.copyOfRange(ticketAt + 2, ticketAt + 7))
        assertArrayEquals(byteArrayOf(0x17, 3, 3, 0, 2, 9, 9), obfs.obfsRequest(byteArrayOf(9, 9)))
        // The server's ServerHello, ChangeCipherSpec and handshake header (107 bytes) go; the records' payloads stay.
        val head = ByteArray(107).also { it[0] = 0x16; it[105] = 0; it[106] = 2 }
        assertArrayEquals(byteArrayOf(7, 8, 5), obfs.deobfsResponse(head + byteArrayOf(7, 8, 0x17, 3, 3, 0, 1, 5)))
        assertArrayEquals(byteArrayOf(6), obfs.deobfsResponse(byteArrayOf(0x17, 3, 3, 0, 1, 6)))
        assertNull(KLSimpleObfs("tls", "").deobfsResponse(ByteArray(200)))
    }

    private fun udpExchange(target: Int, text: String): String =
        com.CalreZa.KLNEKit.AdapterSocket.ProtocolsTestSupport.udpExchange(ports.socks, target, text)

    @Test
    fun socks5UDPAssociateRelaysDatagramsThroughShadowsocksUDP() {
        assertEquals("udp through ss", udpExchange(udpEchoPort, "udp through ss"))
        assertTrue(gcmServer.datagrams >= 1)
    }

    @Test
    fun datagramAddressOfANonASCIINameCountsItsBytes() {
        val header = KLNetworkUtils.socks5PacketHeader("bücher.test", 53)
        assertEquals(header.size - 4, header[1].toInt() and 0xff)
    }

    @Test
    fun udpOverTCPCarriesDatagramsInTheShadowsocksStream() {
        assertEquals("udp over tcp", udpExchange(uotEcho.localPort, "udp over tcp"))
        assertTrue(uotServer.udpOverTCPFlows >= 1)
        assertEquals(0, uotServer.datagrams)
    }

    @Test
    fun masterKeyIsEVPBytesToKeyOverMD5() {
        assertEquals("5f4dcc3b5aa765d61d8327deb882cf992b95990a9151374abd8ff8c5a7a0fe08", KLSSKey("password", 32).encoded.toHex())
        assertEquals("380e5dc89564f30713ad54bf06aacea8", KLSSKey("test-pass", 16).encoded.toHex())
    }

    @Test
    fun methodsExistByNameAndPlainMethodsGiveNoCipher() {
        assertTrue(KLSSEncrypt.isCipherExisted("AES-128-GCM"))
        assertTrue(KLSSEncrypt.isCipherExisted("none"))
        assertFalse(KLSSEncrypt.isCipherExisted("aes-128-ocb"))
        assertNull(KLSSEncrypt["none", "pw"])
        assertNull(KLSSEncrypt["aes-128-ocb", "pw"])
    }

    @Test
    fun everyMethodRoundTripsStreamsInPiecesAndDatagrams() {
        val methods = listOf("table", "aes-128-ctr", "aes-256-ctr", "salsa20", "rc4-md5-6", "cast5-cfb", "aes-128-gcm",
            "aes-256-gcm", "chacha20-ietf-poly1305", "xchacha20-ietf-poly1305", "aegis-128l", "aegis-256")
        val message = ByteArray(40_000) { (it * 7).toByte() }
        for (method in methods) {
            val sender = KLSSEncrypt[method, "secret"]!!
            val receiver = KLSSEncrypt[method, "secret"]!!
            val wire = sender.encrypt(message)
            // Delivered in odd-sized pieces, the receiver gives back the whole message.
            val received = ByteArrayOutputStream()
            var offset = 0
            while (offset < wire.size) {
                val end = minOf(wire.size, offset + 997)
                received.write(receiver.decrypt(wire.copyOfRange(offset, end)))
                offset = end
            }
            assertArrayEquals(method, message, received.toByteArray())
            val datagram = KLSSEncrypt[method, "secret"]!!.encryptAll(byteArrayOf(1, 2, 3))
            assertArrayEquals(method, byteArrayOf(1, 2, 3), KLSSEncrypt[method, "secret"]!!.decryptAll(datagram))
        }
    }

    @Test
    fun aeadStreamRefusesATamperedRecordAndStaysFailed() {
        val wire = KLSSEncrypt["aes-128-gcm", "secret"]!!.encrypt("payload".toByteArray())
        wire[wire.size - 1] = (wire[wire.size - 1].toInt() xor 1).toByte()
        val receiver = KLSSEncrypt["aes-128-gcm", "secret"]!!
        try {
            receiver.decrypt(wire)
            fail("a tampered tag must not open")
        } catch (expected: Exception) {
        }
        try {
            receiver.decrypt(ByteArray(1))
            fail("a failed stream must stay failed")
        } catch (expected: IllegalStateException) {
        }
    }

    @Test
    fun aeadChunksAreAtMost16383BytesAndLongerLengthsAreRefused() {
        val sender = KLSSEncrypt["aes-128-gcm", "secret"]!!
        // Salt 16, then for 16383 + 1 bytes two chunks: (2 + 16 + 16383 + 16) + (2 + 16 + 1 + 16).
        assertEquals(16 + 16417 + 35, sender.encrypt(ByteArray(16384)).size)
        // A length record that claims 0x4000 bytes ends the stream.
        val key = KLSSKey("secret", 16).encoded
        val salt = ByteArray(16)
        val subkey = ByteArray(16).also {
            org.bouncycastle.crypto.generators.HKDFBytesGenerator(org.bouncycastle.crypto.digests.SHA1Digest())
                .apply { init(org.bouncycastle.crypto.params.HKDFParameters(key, salt, "ss-subkey".toByteArray())) }
                .generateBytes(it, 0, 16)
        }
        val cipher = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(javax.crypto.Cipher.ENCRYPT_MODE, javax.crypto.spec.SecretKeySpec(subkey, "AES"), javax.crypto.spec.GCMParameterSpec(128, ByteArray(12)))
        val tooLong = salt + cipher.doFinal(byteArrayOf(0x40, 0x00))
        try {
            KLSSEncrypt["aes-128-gcm", "secret"]!!.decrypt(tooLong)
            fail("a chunk length above 0x3FFF must be refused")
        } catch (expected: IllegalArgumentException) {
        }
    }

    @Test
    fun blake3OfSS2022MatchesThePublishedEmptyInputVector() {
        assertEquals("af1349b9f5f9a1a6a0404dea36dcc9499bcb25c9adc112b7cc9a93cae41f3262", crypto.blake3.Blake3Hasher().digest(32).toHex())
    }

    private fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it) }
}
