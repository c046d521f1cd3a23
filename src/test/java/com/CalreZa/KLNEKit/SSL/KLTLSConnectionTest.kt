package com.CalreZa.KLNEKit.SSL

import com.CalreZa.KLNEKit.RawSocket.TCP.KLTCPBaseSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.DataInputStream
import java.net.InetAddress
import java.net.Socket
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLServerSocket
import javax.net.ssl.TrustManagerFactory
import kotlin.concurrent.thread

class KLTLSConnectionTest {
    private class StreamSocket(private val raw: Socket) : KLTCPBaseSocket() {
        override val host = "127.0.0.1"
        override val port = raw.port
        override val isClosed get() = raw.isClosed
        override fun close() = raw.close()
        override fun connect(host: String, port: Int, useTLS: Boolean, tlsServerName: String?, skipCertVerification: Boolean, alpn: List<String>) = Unit
        override fun write(data: ByteArray) = synchronized(this) { raw.getOutputStream().write(data) }
        override fun write(data: ByteArray, tag: Int?) = write(data)
        override fun read(length: Long?) = Unit
        override fun read(data: ByteArray) = Unit
    }

    @Test
    fun concurrentWritesReachThePeerInOrder() {
        val server = TestCertificates.serverContext("127.0.0.1").serverSocketFactory
            .createServerSocket(0, 1, InetAddress.getByName("127.0.0.1")) as SSLServerSocket
        val threads = 4
        val count = 3000
        val received = Array(threads) { ArrayList<Int>() }
        var failure: Throwable? = null
        val done = CountDownLatch(1)
        thread(isDaemon = true) {
            try {
                server.accept().use { peer ->
                    val input = DataInputStream(peer.getInputStream())
                    repeat(threads * count) {
                        val t = input.readInt()
                        received[t].add(input.readInt())
                    }
                }
            } catch (e: Throwable) {
                failure = e
            }
            done.countDown()
        }
        val raw = Socket("127.0.0.1", server.localPort)
        val socket = StreamSocket(raw)
        val trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(TestCertificates.trustStore) }
        val engine = SSLContext.getInstance("TLS").apply { init(null, trust.trustManagers, null) }
            .createSSLEngine("127.0.0.1", server.localPort).apply { useClientMode = true }
        val connection = KLTLSConnection(engine, socket)
        val connected = CountDownLatch(1)
        connection.delegate = object : KLTLSConnection.Delegate {
            override fun tlsConnectionDidConnect(connection: KLTLSConnection) = connected.countDown()
            override fun tlsConnectionDidDisconnect(connection: KLTLSConnection) = Unit
            override fun tlsConnectionDidRead(connection: KLTLSConnection, data: ByteArray) = Unit
        }
        thread(isDaemon = true) {
            val buffer = ByteArray(16384)
            while (true) {
                val n = runCatching { raw.getInputStream().read(buffer) }.getOrDefault(-1)
                if (n < 0) break
                connection.feedEncryptedData(buffer.copyOf(n))
            }
        }
        connection.startHandshake()
        assertTrue(connected.await(10, TimeUnit.SECONDS))
        val start = CountDownLatch(1)
        val writers = (0 until threads).map { t ->
            thread {
                start.await()
                for (i in 0 until count) {
                    connection.write(java.nio.ByteBuffer.allocate(8).putInt(t).putInt(i).array())
                }
            }
        }
        start.countDown()
        writers.forEach { it.join() }
        assertTrue(done.await(20, TimeUnit.SECONDS))
        raw.close()
        server.close()
        assertEquals(null, failure)
        for (t in 0 until threads) assertEquals((0 until count).toList(), received[t])
    }
}
