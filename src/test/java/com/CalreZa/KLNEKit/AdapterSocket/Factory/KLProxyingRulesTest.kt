package com.CalreZa.KLNEKit.AdapterSocket.Factory

import com.CalreZa.KLNEKit.AdapterSocket.KLRejectAdapterSocket
import com.CalreZa.KLNEKit.Manager.KLNetworkProtectManager
import com.CalreZa.KLNEKit.Manager.KLOfflineRefusedException
import com.CalreZa.KLNEKit.Manager.KLTimerManager
import com.CalreZa.KLNEKit.Network.KLHTTP2ClientSession
import com.CalreZa.KLNEKit.Network.KLHTTP2LinkUser
import com.CalreZa.KLNEKit.Network.KLHTTPHeader
import com.CalreZa.KLNEKit.SSL.KLHTTP2HeaderConverter
import com.CalreZa.KLNEKit.SSL.KLHTTPBodyFramer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.IOException
import java.net.Socket

/** The rules the proxying jobs rest on: the REJECT family, HTTP body framing and head conversion, socket protection. */
class KLProxyingRulesTest {
    @Test
    fun rejectFamilyNamesModesAndEscalation() {
        assertSame(KLRejectAdapterFactory.INSTANCE, KLRejectFamilyAdapterFactory.forPolicyName(" reject "))
        assertEquals(KLRejectMode.Drop, KLRejectFamilyAdapterFactory.forPolicyName("REJECT-DROP")!!.rejectMode)
        assertEquals(KLRejectMode.TinyGIF, KLRejectFamilyAdapterFactory.forPolicyName("reject-img")!!.rejectMode)
        assertSame(KLRejectFamilyAdapterFactory.forPolicyName("REJECT-DICT"), KLRejectFamilyAdapterFactory.forPolicyName("reject-dict"))
        assertNull(KLRejectFamilyAdapterFactory.forPolicyName("DIRECT"))
        assertFalse(KLRejectFamilyAdapterFactory.isRejectPolicyName("REJECTED"))

        val dict = String(KLRejectFamilyAdapterFactory.syntheticHTTPResponse(KLRejectMode.Dict)!!)
        assertTrue(dict.startsWith("HTTP/1.1 200 OK") && dict.endsWith("\r\n\r\n{}"))
        assertNull(KLRejectFamilyAdapterFactory.syntheticHTTPResponse(KLRejectMode.Reject))

        // Ten rejections of one host in the window answer; the eleventh is dropped.
        val host = "escalate-${System.nanoTime()}.test"
        repeat(10) { assertFalse(KLRejectFamilyAdapterFactory.recordRejectionAndCheckEscalation(host)) }
        assertTrue(KLRejectFamilyAdapterFactory.recordRejectionAndCheckEscalation(host.uppercase()))
        assertFalse(KLRejectFamilyAdapterFactory.recordRejectionAndCheckEscalation(null))
    }

    @Test
    fun aRejectTimerThreadEndsAfterItsOneDisconnect() {
        fun timerThreads() = Thread.getAllStackTraces().keys.filter { it.name.startsWith("Timer-") }.toSet()
        val before = timerThreads()
        KLRejectAdapterSocket(0.2f).startAdapter()
        val started = timerThreads() - before
        started.forEach { it.join(5_000) }
        assertTrue(started.isNotEmpty() && started.none { it.isAlive })
    }

    @Test
    fun bodyFramerSplitsMessages() {
        val chunked = KLHTTPBodyFramer.forResponse(
            KLHTTPHeader("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n", true),
            KLHTTPHeader("GET / HTTP/1.1\r\nHost: a\r\n\r\n", false),
        )
        // The body arrives in two reads; the second also carries the next message's bytes.
        assertEquals(5, chunked.consume("4\r\nwi".toByteArray(), 0))
        assertFalse(chunked.isComplete)
        assertEquals(9, chunked.consume("ki\r\n0\r\n\r\nNEXT".toByteArray(), 0))
        assertTrue(chunked.isComplete)

        val sized = KLHTTPBodyFramer.forRequest(KLHTTPHeader("POST / HTTP/1.1\r\nContent-Length: 3\r\n\r\n", false))
        assertEquals(3, sized.consume("abcdef".toByteArray(), 0))
        assertTrue(sized.isComplete)

        val head = KLHTTPBodyFramer.forResponse(
            KLHTTPHeader("HTTP/1.1 200 OK\r\nContent-Length: 10\r\n\r\n", true),
            KLHTTPHeader("HEAD / HTTP/1.1\r\n\r\n", false),
        )
        assertTrue(head.isComplete)
        val untilClose = KLHTTPBodyFramer.forResponse(KLHTTPHeader("HTTP/1.1 200 OK\r\n\r\n", true), null)
        assertTrue(untilClose.isDelimitedByClose)
        assertEquals(5, untilClose.consume("hello".toByteArray(), 0))
        assertFalse(untilClose.isComplete)
    }

    @Test
    fun http2HeadsConvertBothWays() {
        val request = KLHTTP2HeaderConverter.http1Header(
            listOf(":method" to "GET", ":scheme" to "https", ":authority" to "example.test", ":path" to "/a?b=1"),
            listOf("accept" to "*/*"),
            response = false,
        )!!
        assertEquals("GET", request.method)
        assertEquals("/a?b=1", request.path)
        assertEquals("example.test", request.headerFor("Host"))
        val back = KLHTTP2HeaderConverter.convertHTTP1Header(request)
        assertTrue(back.pseudoHeaders.contains(":authority" to "example.test"))
        assertFalse(back.headerFields.any { it.first == "host" })
        assertNull(KLHTTP2HeaderConverter.http1Header(listOf(":status" to "x"), emptyList(), response = true))
    }

    @Test
    fun http2StreamOpenedAfterPeerSettingsSendsWithinThePeersInitialWindow() {
        val session = KLHTTP2ClientSession("", true)
        assertTrue(session.startWithoutStream())
        // The peer's SETTINGS: INITIAL_WINDOW_SIZE (4) = 10.
        session.receiveBytes(byteArrayOf(0, 0, 6, 4, 0, 0, 0, 0, 0, 0, 4, 0, 0, 0, 10))
        val user = object : KLHTTP2LinkUser {
            override fun h2LinkStreamDidReceiveStatus(streamId: Int, status: Int) {}
            override fun h2LinkStreamDidReceiveBody(streamId: Int, data: ByteArray) {}
            override fun h2LinkStreamDidClose(streamId: Int, error: Exception?) {}
            override fun h2LinkDidFail(error: Exception?) {}
        }
        val id = session.openStream(listOf(":method" to "CONNECT", ":authority" to "example.test:443"), true, user)
        assertTrue(id > 0 && session.writeDataToStream(id, ByteArray(100)))
        val sent = session.drainSendBuffer()!!
        var p = 24
        var data = 0
        while (p + 9 <= sent.size) {
            val length = ((sent[p].toInt() and 0xff) shl 16) or ((sent[p + 1].toInt() and 0xff) shl 8) or (sent[p + 2].toInt() and 0xff)
            if (sent[p + 3].toInt() == 0 && sent[p + 8].toInt() == id) data += length
            p += 9 + length
        }
        assertEquals(10, data)
    }

    @Test
    fun protectionRequiredWithoutProtectorRefusesAndIsRemembered() {
        val previous = KLNetworkProtectManager.setProtectionRequired(true)
        try {
            val since = KLTimerManager.getTime()
            Socket().use { assertFalse(KLNetworkProtectManager.protect(it)) }
            assertTrue(KLNetworkProtectManager.refusedSince(since))
            KLNetworkProtectManager.setProtectSocket { true }
            Socket().use { assertTrue(KLNetworkProtectManager.protect(it)) }
        } finally {
            KLNetworkProtectManager.setProtectSocket(null)
            KLNetworkProtectManager.setProtectionRequired(previous)
        }
        val wrapped = IOException("dial failed", KLOfflineRefusedException("TCP", "example.test", 443))
        assertTrue(KLOfflineRefusedException.isOfflineRefusal(wrapped))
        assertFalse(KLOfflineRefusedException.isOfflineRefusal(IOException("other")))
    }
}
