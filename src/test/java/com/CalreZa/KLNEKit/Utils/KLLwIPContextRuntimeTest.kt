package com.CalreZa.KLNEKit.Utils

import com.CalreZa.KLNEKit.TUN.TCP.KLTUNTCPBackendMode
import com.CalreZa.KLNEKit.TUN.TestTun
import com.CalreZa.KLNEKit.TUN.TunTestEngine
import com.CalreZa.KLNEKit.TUN.WrittenPacket
import com.CalreZa.KLNEKit.TUN.dnsAnswerAddress
import com.CalreZa.KLNEKit.TUN.dnsQuery
import com.CalreZa.KLNEKit.TUN.udpPacket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.net.InetAddress
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * The lwip_bridge stand-in serves both of its users at once: the TUN backend (LWIP mode) and an
 * lwIP context as WireGuard and Tailscale TCP use it (the shared runtime). The context dials the fake
 * IP of echo.test; its packets go into the TUN and the TUN's replies come back into the context, each
 * handed over on a thread of its own as a tunnel's network would.
 */
class KLLwIPContextRuntimeTest {
    @Test
    fun aContextDialsThroughTheTunToTheEchoServer() {
        assertTrue(KLLwIPNative.lastError ?: "", KLLwIPNative.isAvailable)
        val tun = TestTun()
        val network = Executors.newSingleThreadExecutor()
        val runtime = KLLwIPContextRuntime.shared
        var lease: KLLwIPContextRuntime.Lease? = null
        TunTestEngine.start(tun, KLTUNTCPBackendMode.LWIP)
        try {
            tun.send(udpPacket("198.18.0.1", 40200, "198.18.0.2", 53, dnsQuery("echo.test", 1)))
            val answer = WrittenPacket(tun.next { WrittenPacket(it).udp?.destinationPort == 40200 }!!)
            val fakeIP = dnsAnswerAddress(answer.udp!!.payload, 1)!!.hostAddress

            val opened = CompletableFuture<Pair<Int, Int>>()
            val closed = CompletableFuture<Int>()
            val received = LinkedBlockingQueue<String>()
            val listener = object : KLLwIPContextListener {
                override fun lwipContextDidOutput(contextId: Int, packet: ByteArray, flags: Int): Int {
                    network.execute { tun.send(packet) }
                    return 0
                }

                override fun lwipContextDidOpen(contextId: Int, connectionId: Int, generation: Int, sourceAddress: String, sourcePort: Int, destinationAddress: String, destinationPort: Int, flags: Int) {
                    opened.complete(connectionId to generation)
                }

                override fun lwipContextDidReceive(contextId: Int, connectionId: Int, generation: Int, data: ByteArray) {
                    received.add(String(data))
                    runtime.tcpReadAck(lease!!, connectionId, generation, data.size)
                }

                override fun lwipContextDidWriteComplete(contextId: Int, connectionId: Int, generation: Int, length: Int) = Unit

                override fun lwipContextDidClose(contextId: Int, connectionId: Int, generation: Int, reason: Int) {
                    closed.complete(reason)
                }
            }
            val context = runtime.acquire(KLLwIPContextConfig("10.7.0.2"), listener)!!
            lease = context
            val contextAddress = InetAddress.getByName("10.7.0.2")
            tun.interceptor = { packet ->
                (WrittenPacket(packet).destination == contextAddress).also { mine ->
                    if (mine) network.execute { runtime.inputPacket(context, packet) }
                }
            }

            assertTrue(runtime.tcpConnect(context, "10.7.0.2", 0, fakeIP, TunTestEngine.tcpEcho.localPort, 4) >= 0)
            val (connection, generation) = opened.get(10, TimeUnit.SECONDS)
            assertEquals(0, runtime.tcpWrite(context, connection, generation, "over a context".toByteArray()))
            assertEquals("over a context", received.poll(10, TimeUnit.SECONDS))
            // Another generation of the same id names a connection that is gone.
            assertEquals(-1, runtime.tcpWrite(context, connection, generation + 1, "stale".toByteArray()))

            assertEquals(0, runtime.tcpClose(context, connection, generation))
            assertEquals(0, closed.get(10, TimeUnit.SECONDS))
        } finally {
            lease?.let(runtime::release)
            network.shutdown()
            network.awaitTermination(5, TimeUnit.SECONDS)
            TunTestEngine.stop()
        }
    }
}
