package com.CalreZa.KLNEKit.RawSocket.TCP

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/** The TCP socket's read framing, close reporting and dial state against loopback peers. */
class KLTCPSocketTest {
    private class Events : KLTCPSocketDelegate {
        val connected = LinkedBlockingQueue<Boolean>()
        val reads = LinkedBlockingQueue<ByteArray>()
        val writes = LinkedBlockingQueue<Int>()
        val closes = LinkedBlockingQueue<Result<Exception?>>()

        override fun tcpSocketDidConnect(socket: KLTCPBaseSocket) {
            connected.add(true)
        }

        override fun tcpSocketDidWrite(socket: KLTCPBaseSocket, bytesWritten: Int, tag: Int?) {
            writes.add(tag ?: -1)
        }

        override fun tcpSocketDidRead(socket: KLTCPBaseSocket, data: ByteArray) {
            reads.add(data)
        }

        override fun tcpSocketDidClose(socket: KLTCPBaseSocket, failure: Exception?) {
            closes.add(Result.success(failure))
        }
    }

    /** A peer that sends [chunks] one by one with a pause between them, then closes. */
    private fun peer(vararg chunks: String): Int {
        val server = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))
        thread(isDaemon = true) {
            server.accept().use { client ->
                for (chunk in chunks) {
                    client.getOutputStream().write(chunk.toByteArray())
                    client.getOutputStream().flush()
                    Thread.sleep(50)
                }
            }
            server.close()
        }
        return server.localPort
    }

    @Test
    fun framedReadsAcrossSegmentsThenPeerClose() {
        val events = Events()
        val socket = KLTCPSocket(events)
        socket.connect("127.0.0.1", peer("HEAD", "ER\r\n\r\nbo", "dy"))
        assertNotNull(events.connected.poll(5, TimeUnit.SECONDS))
        assertEquals(KLTCPDialState.Answered, socket.dialState)
        socket.read("\r\n\r\n".toByteArray())
        assertEquals("HEADER\r\n\r\n", String(events.reads.poll(5, TimeUnit.SECONDS)!!))
        socket.read(4L)
        assertEquals("body", String(events.reads.poll(5, TimeUnit.SECONDS)!!))
        socket.read()
        // The peer closed: the socket reports a clean close.
        assertEquals(null, events.closes.poll(5, TimeUnit.SECONDS)!!.getOrThrow())
        assertTrue(socket.isClosed)
        assertEquals("peer-closed", socket.closeReason)
    }

    @Test
    fun writesReportInOrderAndRefusedDialIsAnswered() {
        val server = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))
        val received = LinkedBlockingQueue<ByteArray>()
        thread(isDaemon = true) { server.accept().use { received.add(it.getInputStream().readBytes()) } }
        val events = Events()
        val socket = KLTCPSocket(events)
        // Writes queued before the connect are sent once it is up.
        socket.write("one".toByteArray(), 1)
        socket.connect("127.0.0.1", server.localPort)
        socket.write("two".toByteArray(), 2)
        socket.closeAfterWriting()
        assertEquals(1, events.writes.poll(5, TimeUnit.SECONDS))
        assertEquals(2, events.writes.poll(5, TimeUnit.SECONDS))
        assertArrayEquals("onetwo".toByteArray(), received.poll(5, TimeUnit.SECONDS))
        server.close()

        val refused = Events()
        val closedPort = ServerSocket(0).use { it.localPort }
        val dial = KLTCPSocket(refused)
        dial.connect("127.0.0.1", closedPort)
        val failure = refused.closes.poll(10, TimeUnit.SECONDS)!!.getOrThrow()
        assertTrue(failure is java.net.ConnectException)
        assertEquals(KLTCPDialState.Answered, dial.dialState)
        assertEquals("connect-failed", dial.closeReason)
    }

    @Test
    fun delimitedReadWithoutDelimiterHitsTheLimit() {
        val events = Events()
        val socket = KLTCPSocket(events)
        socket.connect("127.0.0.1", peer("x".repeat(70 * 1024)))
        assertNotNull(events.connected.poll(5, TimeUnit.SECONDS))
        socket.read("\r\n\r\n".toByteArray())
        assertTrue(events.closes.poll(5, TimeUnit.SECONDS)!!.getOrThrow() is KLTCPSocketReadLimitException)
    }
}
