package com.CalreZa.KLNEKit.AdapterSocket

import com.CalreZa.KLNEKit.Manager.KLRunManager
import com.CalreZa.KLNEKit.Network.KLMonoDialect
import com.CalreZa.KLNEKit.ProxyServer.ProxyingTestSupport
import com.CalreZa.KLNEKit.Shadowsocks.KLShadowsocks2022Test
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.OutputStream
import java.io.PipedInputStream
import java.io.PipedOutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.concurrent.thread

/**
 * A mono policy through the engine: its Shadowsocks 2022 stream (identity header, server then
 * user key) rides HTTP/1.1 requests to a loopback node the test runs. Uploads are POSTs of the
 * stream at an offset, the download is a GET whose chunked body streams the answer; each answer
 * carries x-auth (HMAC of the request's nonce, status and x-end under the response key), and the
 * download an x-end sealed under the end key (still open: 32 zero bytes).
 */
class KLMonoTest {
    class MonoNode(psk: ByteArray, userPsk: ByteArray) {
        private val inner = KLShadowsocks2022Test.SS2022Server(psk, userPsk, listen = false)
        private val label = KLMonoDialect.Papaya.label
        private val responseKey = hmac(userPsk, "$label response".toByteArray())
        private val endKey = hmac(userPsk, "$label end".toByteArray())
        val server = ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))
        val operations: MutableList<String> = java.util.Collections.synchronizedList(ArrayList())

        /** One session: its upload pipe into the inner server and what the server answered. */
        private class Session {
            val up = PipedOutputStream()
            val upInput = PipedInputStream(up, 1 shl 20)
            var upOffset = 0L
            val down = ByteArrayOutputStream()
        }

        private val sessions = ConcurrentHashMap<String, Session>()

        init {
            thread(isDaemon = true, name = "test-mono") {
                while (true) {
                    val client = runCatching { server.accept() }.getOrNull() ?: break
                    thread(isDaemon = true) { client.use { runCatching { while (exchange(it)) Unit } } }
                }
            }
        }

        private fun hmac(key: ByteArray, text: ByteArray): ByteArray =
            Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(key, "HmacSHA256")) }.doFinal(text)

        private fun base64URL(data: ByteArray) = Base64.getUrlEncoder().withoutPadding().encodeToString(data)

        private fun auth(nonce: String, end: String?) = base64URL(hmac(responseKey, "$label response\n$nonce\n200\n${end ?: "-"}".toByteArray()))

        private fun openEnd(nonce: String): String {
            val iv = ByteArray(12).also { SecureRandom().nextBytes(it) }
            val sealed = Cipher.getInstance("AES/GCM/NoPadding").apply {
                init(Cipher.ENCRYPT_MODE, SecretKeySpec(endKey, "AES"), GCMParameterSpec(128, iv))
                updateAAD("$label end\n$nonce\n200".toByteArray())
            }.doFinal(ByteArray(32))
            return base64URL(iv + sealed)
        }

        private fun session(id: String): Session = sessions.computeIfAbsent(id) {
            Session().also { session ->
                val output = object : OutputStream() {
                    override fun write(b: Int) = write(byteArrayOf(b.toByte()), 0, 1)
                    override fun write(b: ByteArray, off: Int, len: Int) {
                        synchronized(session.down) { session.down.write(b, off, len); (session.down as Object).notifyAll() }
                    }
                }
                thread(isDaemon = true) { runCatching { inner.serve(session.upInput, output) } }
            }
        }

        /** Answers one request on a connection; false once the connection ends. */
        private fun exchange(client: Socket): Boolean {
            val input = DataInputStream(client.getInputStream())
            val head = ProxyingTestSupport.readHead(input)
            if (!head.endsWith("\r\n\r\n")) return false
            val target = head.substringAfter(' ').substringBefore(' ')
            val (op, id) = target.substringBefore('?').split('/').takeLast(2)
            val query = target.substringAfter('?').split('&').associate { it.substringBefore('=') to it.substringAfter('=') }
            val nonce = query.getValue("n")
            val offset = query.getValue("o").toLong()
            val length = Regex("(?im)^content-length: *(\\d+)").find(head)?.groupValues?.get(1)?.toInt() ?: 0
            val body = ByteArray(length).also { input.readFully(it) }
            val session = session(id)
            operations += op
            val out = client.getOutputStream()
            if (op != "down") {
                synchronized(session) {
                    if (op == "up" && offset == session.upOffset) {
                        session.up.write(body)
                        session.up.flush()
                        session.upOffset += body.size
                    }
                }
                out.write("HTTP/1.1 200 OK\r\nContent-Length: 0\r\nx-auth: ${auth(nonce, null)}\r\n\r\n".toByteArray())
                out.flush()
                return true
            }
            val end = openEnd(nonce)
            out.write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\nx-end: $end\r\nx-auth: ${auth(nonce, end)}\r\n\r\n".toByteArray())
            out.flush()
            var sent = offset.toInt()
            while (true) {
                val next = synchronized(session.down) {
                    while (session.down.size() <= sent) (session.down as Object).wait()
                    session.down.toByteArray().copyOfRange(sent, session.down.size())
                }
                out.write("${Integer.toHexString(next.size)}\r\n".toByteArray() + next + "\r\n".toByteArray())
                out.flush()
                sent += next.size
            }
        }
    }

    companion object {
        private val psk = ByteArray(16).also { SecureRandom().nextBytes(it) }
        private val userPsk = ByteArray(16).also { SecureRandom().nextBytes(it) }
        private val node = MonoNode(psk, userPsk)
        private val echo = ProxyingTestSupport.newEcho()
        private lateinit var ports: ProxyingTestSupport.Ports

        @BeforeClass @JvmStatic
        fun start() {
            val encoder = Base64.getEncoder()
            ports = ProxyingTestSupport.startEngine(
                proxy = "mono = mono, 127.0.0.1, ${node.server.localPort}, server-psk=${encoder.encodeToString(psk)}, user-psk=${encoder.encodeToString(userPsk)}",
                rule = "DST-PORT,$echo,mono\nFINAL,DIRECT",
            )
        }

        @AfterClass @JvmStatic
        fun stop() = KLRunManager.stop()
    }

    @Test
    fun socks5ClientReachesEchoThroughMonoHTTPRequests() {
        val (socket, reply) = ProxyingTestSupport.socks5Connect(ports.socks, "127.0.0.1", echo)
        socket.use {
            assertEquals(0, reply)
            assertEquals("through mono", ProxyingTestSupport.echoOnce(it, "through mono"))
            assertEquals("and again", ProxyingTestSupport.echoOnce(it, "and again"))
        }
        assertTrue(node.operations.toString(), node.operations.containsAll(listOf("up", "down")))
    }
}
