package com.CalreZa.KLNEKit.SSL

import com.CalreZa.KLNEKit.Manager.KLMITMManager
import com.CalreZa.KLNEKit.Manager.KLRunManager
import com.CalreZa.KLNEKit.Network.KLHTTP2ClientSession
import com.CalreZa.KLNEKit.ProxyServer.ProxyingTestSupport
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.security.cert.X509Certificate
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLServerSocket
import javax.net.ssl.SSLSocket
import javax.net.ssl.TrustManagerFactory
import kotlin.concurrent.thread

/**
 * MITM through the engine's HTTP proxy, behind the licence gate: with [MITM] hostnames and a CA
 * configured, an HTTPS request CONNECTed to a listed host still reaches the loopback HTTPS origin
 * end to end (its own certificate, its head untouched), since interception, like rewriting,
 * stays off while the licence is refused. Behind that gate, a decrypted HTTP/2 connection runs
 * through the HTTP/2 middle and the MITM processor as the HTTP proxy joins them.
 */
class KLMITMTest {
    companion object {
        private val originTLS = TestCertificates.serverContextWithLeaf("127.0.0.1")
        private val origin = (originTLS.first.serverSocketFactory
            .createServerSocket(0, 50, InetAddress.getByName("127.0.0.1")) as SSLServerSocket).also { server ->
            thread(isDaemon = true, name = "test-https-origin") {
                while (true) {
                    val client = runCatching { server.accept() }.getOrNull() ?: break
                    thread(isDaemon = true) {
                        client.use {
                            runCatching {
                                val head = ProxyingTestSupport.readHead(it.getInputStream())
                                val body = head.toByteArray()
                                it.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: ${body.size}\r\nConnection: close\r\n\r\n".toByteArray() + body)
                                it.getOutputStream().flush()
                            }
                        }
                    }
                }
            }
        }
        private lateinit var ports: ProxyingTestSupport.Ports

        @BeforeClass @JvmStatic
        fun start() {
            val port = origin.localPort
            ports = ProxyingTestSupport.startEngine(
                extra = """
                    [Header Rewrite]
                    http-request ^https://127\.0\.0\.1:$port/ header-add X-Seen-By-MITM yes

                    [MITM]
                    enable = true
                    skip-server-cert-verify = true
                    ca-p12 = ${TestCertificates.p12Base64}
                    ca-passphrase = test
                    hostname = 127.0.0.1:$port
                """.trimIndent(),
            )
        }

        @AfterClass @JvmStatic
        fun stop() = KLRunManager.stop()
    }

    @Test
    fun httpsToAListedHostPassesThroughUntouchedWhileTheLicenceIsRefused() {
        val (tunnel, status) = ProxyingTestSupport.httpConnect(ports.http, "127.0.0.1", origin.localPort)
        tunnel.use {
            assertTrue(status, status.contains(" 200"))
            val trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(TestCertificates.trustStore) }
            val context = SSLContext.getInstance("TLS").apply { init(null, trust.trustManagers, null) }
            val tls = context.socketFactory.createSocket(it, "127.0.0.1", origin.localPort, false) as SSLSocket
            tls.soTimeout = 10_000
            tls.startHandshake()
            assertTrue(KLMITMManager.enabled)
            // The client sees the origin's own leaf, not one made by the engine.
            assertEquals(originTLS.second, tls.session.peerCertificates[0] as X509Certificate)
            tls.outputStream.write("GET /page HTTP/1.1\r\nHost: 127.0.0.1:${origin.localPort}\r\nConnection: close\r\n\r\n".toByteArray())
            tls.outputStream.flush()
            val answer = tls.inputStream.readBytes().toString(Charsets.ISO_8859_1)
            assertTrue(answer, answer.startsWith("HTTP/1.1 200"))
            assertTrue(answer, answer.contains("GET /page"))
            assertFalse(answer, answer.contains("X-Seen-By-MITM"))
        }
    }

    private fun frame(type: Int, flags: Int, stream: Int, payload: ByteArray): ByteArray =
        byteArrayOf((payload.size ushr 16).toByte(), (payload.size ushr 8).toByte(), payload.size.toByte(), type.toByte(), flags.toByte(),
            (stream ushr 24).toByte(), (stream ushr 16).toByte(), (stream ushr 8).toByte(), stream.toByte()) + payload

    /** HPACK literals without indexing, plain strings (RFC 7541 6.2.2). */
    private fun block(vararg fields: Pair<String, String>): ByteArray = ByteArrayOutputStream().apply {
        for ((name, value) in fields) {
            write(0); write(name.length); write(name.toByteArray()); write(value.length); write(value.toByteArray())
        }
    }.toByteArray()

    /** The HEADERS (decoded) and DATA of a stream in what one side was sent. */
    private fun streamOf(sent: ByteArray, stream: Int): Pair<List<Pair<String, String>>, String> {
        var p = if (sent.size >= 24 && String(sent, 0, 3) == "PRI") 24 else 0
        val decoder = KLHTTP2ClientSession.HPACKDecoder(65536)
        val headers = ArrayList<Pair<String, String>>()
        val data = ByteArrayOutputStream()
        while (p + 9 <= sent.size) {
            val length = ((sent[p].toInt() and 0xff) shl 16) or ((sent[p + 1].toInt() and 0xff) shl 8) or (sent[p + 2].toInt() and 0xff)
            val id = ((sent[p + 5].toInt() and 0x7f) shl 24) or ((sent[p + 6].toInt() and 0xff) shl 16) or ((sent[p + 7].toInt() and 0xff) shl 8) or (sent[p + 8].toInt() and 0xff)
            val payload = sent.copyOfRange(p + 9, p + 9 + length)
            when (sent[p + 3].toInt()) {
                1 -> decoder.decode(payload).let { if (id == stream) headers += it }
                0 -> if (id == stream) data.write(payload)
            }
            p += 9 + length
        }
        return headers to data.toString(Charsets.UTF_8)
    }

    @Test
    fun behindTheGateADecryptedHTTP2StreamCrossesTheMiddleBothWays() {
        val toRemote = ByteArrayOutputStream()
        val toLocal = ByteArrayOutputStream()
        val processor = KLHTTP2MITMProcessor("h2.example.test", 443, null, null)
        val middler = HTTP2Middler(object : HTTP2Middler.Delegate {
            override fun wantsSendToRemote(data: ByteArray) = toRemote.write(data)
            override fun wantsSendToLocal(data: ByteArray) = toLocal.write(data)
            override fun remoteBacklogBytes(): Long = 0
            override fun processRequestHead(message: HTTP2Middler.HTTP2Message) = processor.processRequestHead(message)
            override fun processRequestResult(message: HTTP2Middler.HTTP2Message) = processor.processRequest(message)
            override fun processOverflowedRequest(message: HTTP2Middler.HTTP2Message) = processor.processOverflowedRequest(message)
            override fun processResponseHead(message: HTTP2Middler.HTTP2Message) = processor.processResponseHead(message)
            override fun processOverflowedResponseHead(message: HTTP2Middler.HTTP2Message) = processor.processOverflowedResponseHead(message)
            override fun processResponseResult(message: HTTP2Middler.HTTP2Message) = processor.processResponseResult(message)
            override fun didStreamRequestBody(streamId: Int, data: ByteArray) = Unit
            override fun didResetStream(streamId: Int) = processor.resetStream(streamId)
        })
        val request = block(":method" to "POST", ":scheme" to "https", ":authority" to "h2.example.test", ":path" to "/form", "user-agent" to "test")
        assertTrue(middler.feedClientData("PRI * HTTP/2.0\r\n\r\nSM\r\n\r\n".toByteArray() + frame(4, 0, 0, ByteArray(0)) +
            frame(1, 4, 1, request) + frame(0, 1, 1, "a=1".toByteArray())))
        val (requestHead, requestBody) = streamOf(toRemote.toByteArray(), 1)
        assertTrue(requestHead.toString(), requestHead.containsAll(listOf(":method" to "POST", ":path" to "/form", "user-agent" to "test")))
        assertEquals("a=1", requestBody)
        assertTrue(middler.feedServerData(frame(4, 0, 0, ByteArray(0)) + frame(1, 4, 1, block(":status" to "200", "content-type" to "text/plain")) +
            frame(0, 1, 1, "hello h2".toByteArray())))
        val (responseHead, responseBody) = streamOf(toLocal.toByteArray(), 1)
        assertTrue(responseHead.toString(), responseHead.containsAll(listOf(":status" to "200", "content-type" to "text/plain")))
        assertEquals("hello h2", responseBody)
        middler.close()
        processor.close()
    }
}
