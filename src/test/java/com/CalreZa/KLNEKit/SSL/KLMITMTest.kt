package com.CalreZa.KLNEKit.SSL

import com.CalreZa.KLNEKit.Manager.KLMITMManager
import com.CalreZa.KLNEKit.Manager.KLRunManager
import com.CalreZa.KLNEKit.ProxyServer.ProxyingTestSupport
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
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
 * stays off while the licence is refused.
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
}
