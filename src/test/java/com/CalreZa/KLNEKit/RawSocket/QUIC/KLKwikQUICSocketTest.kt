package com.CalreZa.KLNEKit.RawSocket.QUIC

import java.net.InetAddress
import java.security.MessageDigest
import java.security.cert.CertificateException
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The QUIC socket over kwik: certificate pins and the order in which addresses are dialled. */
class KLKwikQUICSocketTest {
    /** Connects to [peer] with [pin]; the first event is "connect" or the close error. */
    private fun dial(peer: QUICTestPeer, pin: String?, skipVerify: Boolean): Any {
        val events = LinkedBlockingQueue<Any>()
        val socket = KLQUICSocketProvider.create()
        socket.delegate = object : KLQUICSocketDelegate {
            override fun quicSocketDidConnect(socket: KLQUICSocket) { events.add("connect") }
            override fun quicSocketDidRead(socket: KLQUICSocket, streamId: Long, data: ByteArray) {}
            override fun quicSocketDidWrite(socket: KLQUICSocket, streamId: Long, tag: Int?) {}
            override fun quicSocketDidClose(socket: KLQUICSocket, error: Exception?) { events.add(error ?: "closed") }
        }
        socket.setCertificateFingerprint(pin)
        socket.connect("127.0.0.1", peer.port, "quic.test", skipVerify, listOf("pin"))
        return try {
            events.poll(15, TimeUnit.SECONDS)!!
        } finally {
            socket.disconnect()
        }
    }

    @Test
    fun aPinnedLeafIsTrustedAndAnyOtherRefused() {
        val peer = QUICTestPeer("pin") { _, _ -> }
        try {
            val digest = MessageDigest.getInstance("SHA-256").digest(peer.certificate.encoded)
            // The pin is read with colons and in either case.
            val pin = digest.joinToString(":") { "%02X".format(it) }
            assertEquals("connect", dial(peer, pin, skipVerify = false))
            val wrong = ByteArray(32).joinToString("") { "%02x".format(it) }
            assertTrue(dial(peer, wrong, skipVerify = true) is Exception)
            val malformed = dial(peer, "abcd", skipVerify = true)
            assertTrue(malformed is CertificateException)
        } finally {
            peer.close()
        }
        assertNull(KLKwikQUICSocket.normalizeCertificateFingerprint("ab".repeat(31)))
    }

    @Test
    fun aUnidirectionalStreamWrittenAndClosedGivesUpItsSlot() {
        val peer = QUICTestPeer("pin") { _, stream -> stream.inputStream.readBytes() }
        val events = LinkedBlockingQueue<Any>()
        val socket = KLQUICSocketProvider.create() as KLKwikQUICSocket
        socket.delegate = object : KLQUICSocketDelegate {
            override fun quicSocketDidConnect(socket: KLQUICSocket) { events.add("connect") }
            override fun quicSocketDidRead(socket: KLQUICSocket, streamId: Long, data: ByteArray) {}
            override fun quicSocketDidWrite(socket: KLQUICSocket, streamId: Long, tag: Int?) { events.add(streamId) }
            override fun quicSocketDidClose(socket: KLQUICSocket, error: Exception?) { events.add(error ?: "closed") }
        }
        try {
            socket.connect("127.0.0.1", peer.port, "quic.test", true, listOf("pin"))
            assertEquals("connect", events.poll(15, TimeUnit.SECONDS))
            val stream = socket.openUnidirectionalStream()
            assertTrue(stream >= 0)
            socket.writeDataAndClose("once".toByteArray(), stream)
            assertEquals(stream, events.poll(15, TimeUnit.SECONDS))
            // Both of its halves are done, so the stream no longer counts against the open limit.
            assertNull(socket.streamForTesting(stream))
        } finally {
            socket.disconnect()
            peer.close()
        }
    }

    @Test
    fun dialCandidatesInterleaveFamiliesLeadingWithTheFirstResolved() {
        val v4a = InetAddress.getByName("192.0.2.1")
        val v4b = InetAddress.getByName("192.0.2.2")
        val v6a = InetAddress.getByName("2001:db8::1")
        val v6b = InetAddress.getByName("2001:db8::2")
        fun order(list: List<InetAddress>, ipv4: Boolean, ipv6: Boolean) =
            KLKwikQUICSocket.interleaveDialCandidates(list, ipv4, ipv6).map { it.hostAddress }
        assertEquals(listOf(v4a, v6a, v4b, v6b).map { it.hostAddress }, order(listOf(v4a, v4b, v6a, v6b, v4a), true, true))
        assertEquals(listOf(v6a, v6b, v4a, v4b).map { it.hostAddress }, order(listOf(v4a, v4b, v6a, v6b), false, true))
        assertEquals(listOf(v6a, v4a, v4b).map { it.hostAddress }, order(listOf(v6a, v4a, v4b), true, true))
    }
}
