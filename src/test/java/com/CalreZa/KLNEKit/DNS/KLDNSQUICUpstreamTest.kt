package com.CalreZa.KLNEKit.DNS

import com.CalreZa.KLNEKit.DNS.DNSTestSupport.ask
import com.CalreZa.KLNEKit.DNS.DNSTestSupport.startEngine
import com.CalreZa.KLNEKit.Manager.KLRunManager
import com.CalreZa.KLNEKit.RawSocket.QUIC.QUICTestPeer
import java.io.DataInputStream
import java.io.DataOutputStream
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * The DNS server's DoQ and DoH3 upstreams, started by KLRunManager: the test upstream is served
 * over DNS over QUIC (RFC 9250) and DNS over HTTP/3 by QUIC servers on loopback.
 */
class KLDNSQUICUpstreamTest {
    @After
    fun stop() = KLRunManager.stop()

    @Test
    fun doqAndDoh3UpstreamsAnswerTheLocalServer() {
        val upstream = DNSTestSupport.Upstream()
        upstream.addresses["doq.test"] = "192.0.2.41"
        upstream.addresses["doh3.test"] = "192.0.2.42"
        val doqIds = CopyOnWriteArrayList<Int>()
        val doh3Requests = CopyOnWriteArrayList<Map<String, String>>()
        // DoQ: one query per stream, each message with a two-byte length.
        val doq = QUICTestPeer("doq") { _, stream ->
            val input = DataInputStream(stream.inputStream)
            val query = ByteArray(input.readUnsignedShort()).also { input.readFully(it) }
            doqIds.add(((query[0].toInt() and 0xFF) shl 8) or (query[1].toInt() and 0xFF))
            val reply = upstream.answer(query) ?: return@QUICTestPeer
            DataOutputStream(stream.outputStream).apply { writeShort(reply.size); write(reply); close() }
        }
        // DoH3: POST /dns-query on a request stream; the client's control streams are drained.
        val doh3 = QUICTestPeer("h3") { _, stream ->
            if (!stream.isBidirectional) return@QUICTestPeer run { stream.inputStream.readAllBytes() }
            var body = ByteArray(0)
            while (true) {
                val (type, payload) = QUICTestPeer.readFrame(stream.inputStream) ?: break
                if (type == 1L) doh3Requests.add(QUICTestPeer.decodeHeaders(payload)) else if (type == 0L) body += payload
            }
            val reply = upstream.answer(body) ?: return@QUICTestPeer
            stream.outputStream.write(
                QUICTestPeer.headersFrame(":status" to "200", "content-type" to "application/dns-message") + QUICTestPeer.frame(0, reply),
            )
            stream.outputStream.close()
        }
        try {
            var dnsPort = startEngine("encrypted-dns-server = quic://127.0.0.1:${doq.port}\nencrypted-dns-skip-cert-verification = true")
            assertEquals(listOf("192.0.2.41"), ask(dnsPort, "doq.test")!!.addresses)
            // RFC 9250: the message ID on the wire is 0.
            assertEquals(listOf(0), doqIds.distinct())

            dnsPort = startEngine("encrypted-dns-server = h3://127.0.0.1:${doh3.port}/dns-query\nencrypted-dns-skip-cert-verification = true")
            assertEquals(listOf("192.0.2.42"), ask(dnsPort, "doh3.test")!!.addresses)
            val request = doh3Requests.last()
            assertEquals("POST", request[":method"])
            assertEquals("/dns-query", request[":path"])
            assertTrue(request["content-type"] == "application/dns-message")
            assertEquals(1, upstream.asked("doq.test"))
            assertEquals(1, upstream.asked("doh3.test"))
        } finally {
            doq.close()
            doh3.close()
        }
    }
}
