package com.CalreZa.KLNEKit.Network.HTTP3

import com.CalreZa.KLNEKit.AdapterSocket.Hysteria2.KLQPACKEncoder
import com.CalreZa.KLNEKit.RawSocket.QUIC.QUICTestPeer
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The QPACK and HTTP/3 framing rules the HTTP/3 client, Hysteria2 and MASQUE rest on. */
class KLHTTP3FramingTest {
    private fun hex(text: String) = text.chunked(2).map { it.toInt(16).toByte() }.toByteArray()

    @Test
    fun varintsTakeOneTwoFourOrEightBytes() {
        assertArrayEquals(hex("3f"), KLHTTP3Client.encodeVarint(63))
        assertArrayEquals(hex("4040"), KLHTTP3Client.encodeVarint(64))
        assertArrayEquals(hex("7fff"), KLHTTP3Client.encodeVarint(16_383))
        assertArrayEquals(hex("80004000"), KLHTTP3Client.encodeVarint(16_384))
        assertArrayEquals(hex("c000000040000000"), KLHTTP3Client.encodeVarint(1L shl 30))
        assertEquals(151_288_809_941_952_652L to 8, KLHTTP3Client.decodeVarint(hex("c2197c5eff14e88c"), 0))
        assertEquals(37L to 2, KLHTTP3Client.decodeVarint(hex("0040 25".replace(" ", "")), 1))
        // A prefix cut by the end of the buffer, or an offset past it, is incomplete.
        assertNull(KLHTTP3Client.decodeVarint(hex("80ff"), 0))
        assertNull(KLHTTP3Client.decodeVarint(hex("01"), 1))
        assertArrayEquals(hex("040401000700"), KLHTTP3Client.encodeSettingsFrame())
    }

    @Test
    fun qpackUsesTheStaticTableAndRefusesTheDynamicOne() {
        val qpack = KLQPACKEncoder()
        val fields = listOf(":method" to "GET", ":path" to "/x", "x-custom" to "v")
        val section = qpack.encodeHeaders(fields)
        // Prefix 00 00, then :method GET as static index 17.
        assertArrayEquals(hex("0000d1"), section.copyOf(3))
        assertEquals(fields.toMap(), QUICTestPeer.decodeHeaders(section))
        assertEquals(fields.toMap(), qpack.decodeHeaders(section, 0))
        // :authority (static 0) with a Huffman-coded value (RFC 7541 C.4.1).
        assertEquals(mapOf(":authority" to "www.example.com"), qpack.decodeHeaders(hex("0000508cf1e3c2e5f23a6ba0ab90f4ff"), 4))
        // A reference into the dynamic table, and a cut literal, give nothing.
        assertEquals(emptyMap<String, String>(), qpack.decodeHeaders(hex("000080"), 4))
        assertEquals(emptyMap<String, String>(), qpack.decodeHeaders(hex("0000508cf1e3"), 4))
    }

    @Test
    fun responsesNeedAFinalStatusBeforeTheirBodyAndResetsKeepTheirCode() {
        val peer = QUICTestPeer("h3") { _, stream ->
            if (!stream.isBidirectional) return@QUICTestPeer run { stream.inputStream.readAllBytes() }
            var path = ""
            while (true) {
                val (type, payload) = QUICTestPeer.readFrame(stream.inputStream) ?: break
                if (type == 1L) path = QUICTestPeer.decodeHeaders(payload).getValue(":path")
            }
            // H3_REQUEST_REJECTED: the request was not processed.
            if (path == "/rejected") return@QUICTestPeer stream.resetStream(0x10B)
            if (path == "/split") {
                // The body's first DATA frame arrives well before the second.
                stream.outputStream.write(QUICTestPeer.headersFrame(":status" to "200") + QUICTestPeer.frame(0, "one,".toByteArray()))
                stream.outputStream.flush()
                Thread.sleep(300)
            }
            val answer = when (path) {
                "/split" -> QUICTestPeer.frame(0, "two".toByteArray())
                "/no-body" -> QUICTestPeer.headersFrame(":status" to "204")
                "/interim" -> QUICTestPeer.headersFrame(":status" to "103") + QUICTestPeer.headersFrame(":status" to "200") +
                    QUICTestPeer.frame(0x21, ByteArray(3)) + QUICTestPeer.frame(0, "one,two".toByteArray())
                "/data-first" -> QUICTestPeer.frame(0, "early".toByteArray()) + QUICTestPeer.headersFrame(":status" to "200")
                else -> QUICTestPeer.headersFrame(":status" to "2x0") + QUICTestPeer.frame(0, "body".toByteArray())
            }
            stream.outputStream.write(answer)
            stream.outputStream.close()
        }
        val client = KLHTTP3Client("127.0.0.1", peer.port, "quic.test", skipVerify = true)
        try {
            val connected = LinkedBlockingQueue<Boolean>()
            client.connect { ok, _ -> connected.add(ok) }
            assertEquals(true, connected.poll(10, TimeUnit.SECONDS))
            fun get(path: String): Triple<Int, String?, Exception?> {
                val result = LinkedBlockingQueue<Triple<Int, String?, Exception?>>()
                client.sendRequest("GET", path, emptyMap(), null, 1024) { status, _, body, error ->
                    result.add(Triple(status, body?.let(::String), error))
                }
                return result.poll(10, TimeUnit.SECONDS)!!
            }
            // An interim 103 is passed over; unknown frame types are skipped.
            assertEquals(Triple(200, "one,two", null), get("/interim"))
            // A body in several DATA frames arrives whole; a response with none ends cleanly.
            assertEquals(Triple(200, "one,two", null), get("/split"))
            assertEquals(Triple(204, "", null), get("/no-body"))
            val early = get("/data-first")
            assertTrue(early.third is KLHTTP3ProtocolException)
            val malformed = get("/malformed")
            assertEquals(0, malformed.first)
            assertTrue(malformed.third is KLHTTP3ProtocolException)
            val rejected = get("/rejected").third
            assertEquals(0x10BL, (rejected as KLHTTP3StreamException).errorCode)
            assertTrue(rejected.isHTTP3Unprocessed())
        } finally {
            client.disconnect()
            peer.close()
        }
    }
}
