package com.CalreZa.KLNEKit.Network

import com.CalreZa.KLNEKit.SSL.KLSSLUtils
import com.CalreZa.KLNEKit.SSL.TestCertificates
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.DataInputStream
import java.net.InetAddress
import java.net.Socket
import java.security.SecureRandom
import javax.net.ssl.SSLServerSocket
import kotlin.concurrent.thread

/**
 * The TLS 1.3 client engine against the JDK's TLS server on loopback: handshake, certificate and
 * CertificateVerify checks, ALPN, application data both ways; and the host-name rule.
 */
class KLTLS13HandshakeEngineTest {
    private fun server(host: String, suite: String? = null): SSLServerSocket {
        val server = TestCertificates.serverContext(host).serverSocketFactory.createServerSocket(0, 5, InetAddress.getByName("127.0.0.1")) as SSLServerSocket
        server.enabledProtocols = arrayOf("TLSv1.3")
        suite?.let { server.enabledCipherSuites = arrayOf(it) }
        server.sslParameters = server.sslParameters.apply { applicationProtocols = arrayOf("h2", "http/1.1") }
        thread(isDaemon = true) {
            runCatching {
                server.accept().use { client ->
                    val line = client.getInputStream().bufferedReader().readLine()
                    client.getOutputStream().write("echo:$line\n".toByteArray())
                    client.getOutputStream().flush()
                    Thread.sleep(200)
                }
            }
        }
        return server
    }

    /** Runs the engine's handshake over a plain socket; returns the engine and the socket. */
    private fun handshake(port: Int, host: String, profile: String): Pair<KLTLS13HandshakeEngine, Socket> {
        val engine = KLTLS13HandshakeEngine(host, listOf("http/1.1"), profile)
        engine.trustAnchorsForTesting = TestCertificates.trustStore
        val socket = Socket("127.0.0.1", port).apply { soTimeout = 10_000 }
        val hello = engine.buildClientHelloHandshakeMessage(ByteArray(32).also { SecureRandom().nextBytes(it) }, ByteArray(32).also { SecureRandom().nextBytes(it) })
        socket.getOutputStream().write(engine.tlsRecord(22, 0x0301, hello))
        val buffer = ByteArray(16 * 1024)
        while (!engine.handshakeComplete) {
            val count = socket.getInputStream().read(buffer)
            check(count > 0) { "server closed during the handshake" }
            engine.processHandshakeRecords(buffer.copyOf(count))
            if (engine.needsHelloRetry) {
                val retry = engine.buildHelloRetryClientHelloHandshakeMessage()
                socket.getOutputStream().write((engine.takeMiddleboxChangeCipherSpec() ?: ByteArray(0)) + engine.tlsRecord(22, 0x0303, retry))
                engine.processHandshakeRecords(ByteArray(0))
            }
        }
        return engine to socket
    }

    private fun readApplicationData(engine: KLTLS13HandshakeEngine, socket: Socket, first: ByteArray): String {
        val input = DataInputStream(socket.getInputStream())
        var pending = first
        val text = StringBuilder()
        while (!text.endsWith("\n")) {
            while (pending.size < 5 || pending.size < 5 + KLTLS13HandshakeEngine.uint16(pending, 3)) {
                val buffer = ByteArray(4096)
                val count = input.read(buffer)
                check(count > 0)
                pending += buffer.copyOf(count)
            }
            val length = KLTLS13HandshakeEngine.uint16(pending, 3)
            text.append(String(engine.openApplicationRecord(pending[0].toInt(), pending.copyOfRange(5, 5 + length))))
            pending = pending.copyOfRange(5 + length, pending.size)
        }
        return text.toString()
    }

    @Test
    fun everyProfileCompletesAHandshakeAndCarriesDataBothWays() {
        for ((profile, suite) in listOf("chrome" to null, "firefox" to "TLS_AES_256_GCM_SHA384", "safari" to "TLS_CHACHA20_POLY1305_SHA256")) {
            server("origin.test", suite).use { server ->
                val (engine, socket) = handshake(server.localPort, "origin.test", profile)
                socket.use {
                    assertTrue(profile, engine.certificateVerifyVerified)
                    assertNull(profile, engine.verifyServerCertificate("origin.test", false))
                    assertEquals("http/1.1", engine.negotiatedALPN)
                    assertNotNull(engine.serverRandom)
                    it.getOutputStream().write(engine.buildClientFinishedRecord() + engine.encryptApplicationData("ping\n".toByteArray()))
                    assertEquals("echo:ping\n", readApplicationData(engine, it, engine.takeUnconsumedBytes()))
                }
            }
        }
    }

    @Test
    fun aCertificateForAnotherHostOrFromAnUnknownCAIsRefused() {
        server("other.test").use { server ->
            val (engine, socket) = handshake(server.localPort, "origin.test", "chrome")
            socket.use {
                assertNotNull(engine.verifyServerCertificate("origin.test", false))
                // Skipping verification accepts it.
                assertNull(engine.verifyServerCertificate("origin.test", true))
            }
        }
        server("origin.test").use { server ->
            val (engine, socket) = handshake(server.localPort, "origin.test", "chrome")
            socket.use {
                engine.trustAnchorsForTesting = java.security.KeyStore.getInstance("PKCS12").apply { load(null, null) }
                assertNotNull(engine.verifyServerCertificate("origin.test", false))
            }
        }
    }

    /** A CompressedCertificate (Brotli) in the server's flight yields the chain it carries. */
    @Test
    fun aBrotliCompressedCertificateGivesItsChain() {
        val der = TestCertificates.authority.certificate.encoded
        val entry = byteArrayOf((der.size ushr 16).toByte(), (der.size ushr 8).toByte(), der.size.toByte()) + der + byteArrayOf(0, 0)
        val certificate = byteArrayOf(0, (entry.size ushr 16).toByte(), (entry.size ushr 8).toByte(), entry.size.toByte()) + entry
        // One stored (uncompressed) meta-block, then the empty last one: a valid Brotli stream.
        val header = ((certificate.size - 1) shl 4) or (1 shl 20)
        val brotli = byteArrayOf(header.toByte(), (header ushr 8).toByte(), (header ushr 16).toByte()) + certificate + byteArrayOf(3)
        fun u24(n: Int) = byteArrayOf((n ushr 16).toByte(), (n ushr 8).toByte(), n.toByte())
        val body = byteArrayOf(0, 2) + u24(certificate.size) + u24(brotli.size) + brotli
        val engine = KLTLS13HandshakeEngine("origin.test", listOf("http/1.1"), "chrome")
        engine.processHandshakeRecords(engine.tlsRecord(22, 0x0303, engine.handshakeMessage(25, body)))
        assertArrayEquals(der, engine.peerCertificateChainDER.single())
    }

    @Test
    fun certificateCoversTheHostByDNSNameWildcardOneLabelOrIPAddress() {
        val pair = KLSSLUtils.newLeafKeyPair()
        val wildcard = KLSSLUtils.issueLeafCertificate(TestCertificates.authority, "*.example.test", pair)
        assertTrue(KLTLS13HandshakeEngine.certificateCoversHost(wildcard, "a.example.test"))
        assertTrue(KLTLS13HandshakeEngine.certificateCoversHost(wildcard, "A.Example.Test."))
        assertFalse(KLTLS13HandshakeEngine.certificateCoversHost(wildcard, "a.b.example.test"))
        assertFalse(KLTLS13HandshakeEngine.certificateCoversHost(wildcard, "example.test"))
        val ip = KLSSLUtils.issueLeafCertificate(TestCertificates.authority, "127.0.0.1", pair)
        assertTrue(KLTLS13HandshakeEngine.certificateCoversHost(ip, "127.0.0.1"))
        assertFalse(KLTLS13HandshakeEngine.certificateCoversHost(ip, "127.0.0.2"))
    }
}
