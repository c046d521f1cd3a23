package com.CalreZa.KLNEKit.SSL

import com.CalreZa.KLNEKit.Configurations.KLConfiguration
import com.CalreZa.KLNEKit.Manager.KLMITMManager
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.nio.ByteBuffer
import javax.net.ssl.SSLContext

/** The rules MITM rests on: which hosts are intercepted, ALPN, the leaf from the CA; and HPACK Huffman. */
class KLMITMRulesTest {
    private fun startMITM(hosts: String, extra: String = "") {
        val configuration = KLConfiguration(
            content = """
                [MITM]
                enable = true
                ca-p12 = ${TestCertificates.p12Base64}
                ca-passphrase = test
                hostname = $hosts
                $extra
            """.trimIndent(),
        )
        KLMITMManager.start(configuration)
    }

    @After
    fun stop() = KLMITMManager.stop()

    @Test
    fun hostnamesMatchWithWildcardsExclusionsPortsAndDisabledHosts() {
        startMITM("*.example.test, -skip.example.test, api.test:8443, exact.test", "hostname-disabled = off.example.test")
        assertTrue(KLMITMManager.enabled)
        assertTrue(KLMITMManager.hostIsListed("a.example.test", 443))
        assertFalse(KLMITMManager.hostIsListed("a.example.test", 8443))
        assertFalse(KLMITMManager.hostIsListed("skip.example.test", 443))
        assertFalse(KLMITMManager.hostIsListed("off.example.test", 443))
        assertTrue(KLMITMManager.hostIsListed("api.test", 8443))
        assertFalse(KLMITMManager.hostIsListed("api.test", 443))
        assertTrue(KLMITMManager.hostIsListed("EXACT.test", 443))
        assertFalse(KLMITMManager.hostIsListed("other.test", 443))
    }

    @Test
    fun whileTheLicenceIsRefusedNoHostIsInterceptedAndNoEngineIsMade() {
        startMITM("*.example.test")
        assertTrue(KLMITMManager.hostIsListed("a.example.test", 443))
        assertFalse(KLMITMManager.shouldIntercept("a.example.test", 443))
        assertFalse(KLMITMManager.shouldAutoBlockQUIC("a.example.test", 443))
        assertNull(KLMITMManager.serverEngine("a.example.test", 443, listOf("http/1.1")))
    }

    @Test
    fun withoutACAMITMCannotBeTurnedOn() {
        KLMITMManager.start(KLConfiguration(content = "[MITM]\nenable = true\nhostname = *.example.test\n"))
        assertFalse(KLMITMManager.enabled)
        KLMITMManager.enabled = true
        assertFalse(KLMITMManager.enabled)
        assertNull(KLMITMManager.serverEngine("a.example.test", 443, listOf("http/1.1")))
    }

    @Test
    fun hostListEditsKeepOneNormalizedEntryEach() {
        startMITM("a.test")
        assertEquals("b.test", KLMITMManager.addHost(" B.test "))
        assertEquals("b.test", KLMITMManager.addHost("b.test"))
        assertNull(KLMITMManager.addHost("bad host"))
        assertEquals(listOf("a.test", "b.test"), KLMITMManager.currentHosts())
        assertTrue(KLMITMManager.removeHostAt(0))
        assertFalse(KLMITMManager.removeHost("a.test"))
        assertTrue(KLMITMManager.removeHost("B.TEST"))
        assertTrue(KLMITMManager.currentHosts().isEmpty())
    }

    @Test
    fun alpnOfferIsReadFromTheClientHelloOnceItIsComplete() {
        startMITM("a.test")
        val client = SSLContext.getInstance("TLS").apply { init(null, null, null) }.createSSLEngine("a.test", 443).apply {
            useClientMode = true
            sslParameters = sslParameters.apply { applicationProtocols = arrayOf("h2", "http/1.1", "spdy/3") }
        }
        val out = ByteBuffer.allocate(64 * 1024)
        client.wrap(ByteBuffer.allocate(0), out)
        val hello = out.array().copyOf(out.position())
        assertNull(KLMITMManager.upstreamALPNOffer(hello.copyOf(hello.size - 1)))
        assertEquals(listOf("h2", "http/1.1"), KLMITMManager.upstreamALPNOffer(hello))
        assertEquals(emptyList<String>(), KLMITMManager.upstreamALPNOffer("GET / HTTP/1.1\r\n".toByteArray()))
        assertEquals(listOf("h2"), KLMITMManager.clientALPNFollowing("h2"))
        assertEquals(listOf("http/1.1"), KLMITMManager.clientALPNFollowing(null))
    }

    @Test
    fun hpackHuffmanMatchesTheRFC7541Examples() {
        // RFC 7541 C.4.1: "www.example.com"; C.4.2: "no-cache".
        val www = "f1e3c2e5f23a6ba0ab90f4ff".chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        assertArrayEquals(www, HTTP2HpackHuffman.encode("www.example.com"))
        assertEquals("www.example.com", HTTP2HpackHuffman.decode(www))
        val noCache = "a8eb10649cbf".chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        assertEquals("no-cache", HTTP2HpackHuffman.decode(noCache))
        // Padding that is not all ones, or longer than 7 bits, is refused.
        assertNull(HTTP2HpackHuffman.decode(byteArrayOf(0x00)))
        assertNull(HTTP2HpackHuffman.decode(www + byteArrayOf(0xff.toByte())))
        val every = ByteArray(256) { it.toByte() }
        assertArrayEquals(every, HTTP2HpackHuffman.decodeBytes(HTTP2HpackHuffman.encode(every)))
    }
}
