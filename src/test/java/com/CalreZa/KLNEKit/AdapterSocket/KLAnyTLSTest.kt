package com.CalreZa.KLNEKit.AdapterSocket

import com.CalreZa.KLNEKit.Manager.KLRunManager
import com.CalreZa.KLNEKit.ProxyServer.ProxyingTestSupport
import com.CalreZa.KLNEKit.SSL.TestCertificates
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import java.io.DataInputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.Socket
import java.security.MessageDigest
import javax.net.ssl.SSLServerSocket
import kotlin.concurrent.thread

/**
 * AnyTLS through the engine: over TLS the client authenticates with SHA-256 of the password, then
 * opens streams as frames (command, stream id, length); the loopback server the test runs reads
 * the target from a stream's first PSH, answers with a SYNACK and relays that stream to it.
 */
class KLAnyTLSTest {
    class AnyTLSServer(password: String) {
        private val expected = MessageDigest.getInstance("SHA-256").digest(password.toByteArray())
        val server = TestCertificates.serverContext("anytls.test").serverSocketFactory
            .createServerSocket(0, 50, InetAddress.getByName("127.0.0.1")) as SSLServerSocket

        @Volatile
        var carried = 0

        init {
            thread(isDaemon = true, name = "test-anytls") {
                while (true) {
                    val client = runCatching { server.accept() }.getOrNull() ?: break
                    thread(isDaemon = true) { client.use { runCatching { handle(it) } } }
                }
            }
        }

        private fun frame(command: Int, stream: Int, payload: ByteArray): ByteArray =
            byteArrayOf(command.toByte(), (stream ushr 24).toByte(), (stream ushr 16).toByte(), (stream ushr 8).toByte(), stream.toByte(),
                (payload.size ushr 8).toByte(), payload.size.toByte()) + payload

        private fun handle(client: Socket) {
            val input = DataInputStream(client.getInputStream())
            val output: OutputStream = client.getOutputStream()
            val hash = ByteArray(32).also { input.readFully(it) }
            if (!hash.contentEquals(expected)) return
            input.readFully(ByteArray(input.readUnsignedShort()))
            val targets = HashMap<Int, Socket>()
            while (true) {
                val command = input.readUnsignedByte()
                val stream = input.readInt()
                val payload = ByteArray(input.readUnsignedShort()).also { input.readFully(it) }
                when (command) {
                    2 -> {
                        val target = targets[stream]
                        if (target != null) {
                            target.getOutputStream().write(payload)
                            continue
                        }
                        // The first PSH of a stream names its target, SOCKS5-style; data may follow it.
                        var p = 0
                        val host = when (payload[p++].toInt()) {
                            1 -> InetAddress.getByAddress(payload.copyOfRange(p, p + 4)).hostAddress.also { p += 4 }
                            3 -> { val n = payload[p++].toInt() and 0xff; String(payload, p, n).also { p += n } }
                            else -> InetAddress.getByAddress(payload.copyOfRange(p, p + 16)).hostAddress.also { p += 16 }
                        }
                        val port = ((payload[p].toInt() and 0xff) shl 8) or (payload[p + 1].toInt() and 0xff)
                        p += 2
                        val opened = Socket(host, port)
                        targets[stream] = opened
                        carried += 1
                        // Protocol v2 (the client's settings say v=2): an empty SYNACK reports the connect.
                        synchronized(output) { output.write(frame(7, stream, ByteArray(0))); output.flush() }
                        if (p < payload.size) opened.getOutputStream().write(payload, p, payload.size - p)
                        thread(isDaemon = true) {
                            val buffer = ByteArray(4096)
                            runCatching {
                                while (true) {
                                    val count = opened.getInputStream().read(buffer)
                                    if (count < 0) break
                                    synchronized(output) { output.write(frame(2, stream, buffer.copyOf(count))); output.flush() }
                                }
                                synchronized(output) { output.write(frame(3, stream, ByteArray(0))); output.flush() }
                            }
                        }
                    }
                    3 -> targets.remove(stream)?.close()
                    8 -> synchronized(output) { output.write(frame(9, stream, ByteArray(0))); output.flush() }
                    else -> Unit
                }
            }
        }
    }

    companion object {
        private val anytls = AnyTLSServer("any-pass")
        private val echo = ProxyingTestSupport.newEcho()
        private lateinit var ports: ProxyingTestSupport.Ports

        @BeforeClass @JvmStatic
        fun start() {
            ports = ProxyingTestSupport.startEngine(
                proxy = "any = anytls, 127.0.0.1, ${anytls.server.localPort}, any-pass, sni=anytls.test, skip-cert-verify=true",
                rule = "DST-PORT,$echo,any\nFINAL,DIRECT",
            )
        }

        @AfterClass @JvmStatic
        fun stop() = KLRunManager.stop()
    }

    @Test
    fun socks5ClientReachesEchoThroughAnyTLSStreams() {
        repeat(2) {
            val (socket, reply) = ProxyingTestSupport.socks5Connect(ports.socks, "127.0.0.1", echo)
            socket.use {
                assertEquals(0, reply)
                assertEquals("through anytls", ProxyingTestSupport.echoOnce(it, "through anytls"))
            }
        }
        assertTrue(anytls.carried >= 2)
    }
}
