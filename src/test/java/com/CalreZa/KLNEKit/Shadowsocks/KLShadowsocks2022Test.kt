package com.CalreZa.KLNEKit.Shadowsocks

import com.CalreZa.KLNEKit.Manager.KLRunManager
import com.CalreZa.KLNEKit.ProxyServer.ProxyingTestSupport
import crypto.blake3.Blake3Hasher
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import java.io.DataInputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.concurrent.thread

/**
 * Shadowsocks 2022 (2022-blake3-aes-128-gcm) through the engine to a loopback server the test
 * runs from the SIP022 layout: salt, a sealed fixed header (type, time, length), the sealed
 * variable header (address, padding, first data), then length and payload chunks. A monolite
 * policy speaks the same with an identity header (server PSK, then user PSK) under its own
 * subkey contexts, its first request inside the ASCII envelope.
 */
class KLShadowsocks2022Test {
    /**
     * The SIP022 server; with [userPsk], each request carries an identity header that names the
     * user key (AES of BLAKE3(userPsk)[0..16] under the identity subkey of [psk] and the salt),
     * and the session runs under the user key. With [alphabet], the first request comes as ASCII:
     * base64 in that alphabet of nonce, masked header (version, request and padding lengths),
     * request and padding.
     */
    class SS2022Server(
        private val psk: ByteArray,
        private val userPsk: ByteArray? = null,
        private val identityContext: String = "shadowsocks 2022 identity subkey",
        private val sessionContext: String = "shadowsocks 2022 session subkey",
        private val alphabet: String? = null,
        listen: Boolean = true,
    ) {
        val server = ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))

        @Volatile
        var carried = 0

        init {
            if (listen) thread(isDaemon = true, name = "test-ss2022") {
                while (true) {
                    val client = runCatching { server.accept() }.getOrNull() ?: break
                    thread(isDaemon = true) { client.use { runCatching { serve(it.getInputStream(), it.getOutputStream()) } } }
                }
            }
        }

        private class Aead(psk: ByteArray, salt: ByteArray, private val mode: Int, context: String) {
            private val key = Blake3Hasher(context).apply { update(psk + salt) }.digest(32).copyOf(psk.size)
            private var counter = 0L

            fun crypt(data: ByteArray): ByteArray {
                val nonce = ByteArray(12)
                for (i in 0 until 8) nonce[i] = (counter ushr (8 * i)).toByte()
                counter++
                return Cipher.getInstance("AES/GCM/NoPadding").apply {
                    init(mode, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
                }.doFinal(data)
            }
        }

        /** The request the ASCII envelope carries, read off [raw]. */
        private fun unwrapEnvelope(raw: java.io.InputStream, alphabet: String): ByteArray {
            val standard = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"
            val symbols = StringBuilder()
            fun take(count: Int) = repeat(count) { symbols.append(standard[alphabet.indexOf(raw.read().toChar())]) }
            take(20)
            val head = Base64.getDecoder().decode(symbols.toString())
            val mask = Blake3Hasher("papaya v1 envelope header mask").apply { update(psk + head.copyOf(6)) }.digest(32)
            val header = ByteArray(9) { (head[6 + it].toInt() xor mask[it].toInt()).toByte() }
            check(header[0].toInt() == 1) { "envelope version" }
            val length = { at: Int -> (0 until 4).fold(0) { v, i -> (v shl 8) or (header[at + i].toInt() and 0xff) } }
            val request = length(1)
            take(((15 + request + length(5)) * 8 + 5) / 6 - 20)
            return Base64.getDecoder().decode(symbols.toString()).copyOfRange(15, 15 + request)
        }

        fun serve(rawInput: java.io.InputStream, out: OutputStream) {
            val input = DataInputStream(if (alphabet == null) rawInput else java.io.SequenceInputStream(java.io.ByteArrayInputStream(unwrapEnvelope(rawInput, alphabet)), rawInput))
            val salt = ByteArray(16).also { input.readFully(it) }
            if (userPsk != null) {
                val identity = Blake3Hasher(identityContext).apply { update(psk + salt) }.digest(32).copyOf(psk.size)
                val named = Cipher.getInstance("AES/ECB/NoPadding").apply { init(Cipher.DECRYPT_MODE, SecretKeySpec(identity, "AES")) }
                    .doFinal(ByteArray(16).also { input.readFully(it) })
                check(named.contentEquals(Blake3Hasher().apply { update(userPsk) }.digest(16))) { "unknown user" }
            }
            val key = userPsk ?: psk
            val opener = Aead(key, salt, Cipher.DECRYPT_MODE, sessionContext)
            val fixed = opener.crypt(ByteArray(11 + 16).also { input.readFully(it) })
            check(fixed[0].toInt() == 0)
            val length = ((fixed[9].toInt() and 0xff) shl 8) or (fixed[10].toInt() and 0xff)
            val variable = opener.crypt(ByteArray(length + 16).also { input.readFully(it) })
            var p = 0
            val host = when (variable[p++].toInt()) {
                1 -> InetAddress.getByAddress(variable.copyOfRange(p, p + 4)).hostAddress.also { p += 4 }
                3 -> { val n = variable[p++].toInt() and 0xff; String(variable, p, n).also { p += n } }
                else -> InetAddress.getByAddress(variable.copyOfRange(p, p + 16)).hostAddress.also { p += 16 }
            }
            val port = ((variable[p].toInt() and 0xff) shl 8) or (variable[p + 1].toInt() and 0xff)
            p += 2
            val padding = ((variable[p].toInt() and 0xff) shl 8) or (variable[p + 1].toInt() and 0xff)
            p += 2 + padding
            val target = Socket(host, port)
            carried += 1
            if (p < variable.size) target.getOutputStream().write(variable, p, variable.size - p)
            thread(isDaemon = true) {
                runCatching {
                    while (true) {
                        val size = opener.crypt(ByteArray(18).also { input.readFully(it) }).let { ((it[0].toInt() and 0xff) shl 8) or (it[1].toInt() and 0xff) }
                        target.getOutputStream().write(opener.crypt(ByteArray(size + 16).also { input.readFully(it) }))
                    }
                }
            }
            val responseSalt = ByteArray(16).also { SecureRandom().nextBytes(it) }
            val sealer = Aead(key, responseSalt, Cipher.ENCRYPT_MODE, sessionContext)
            var first = true
            val buffer = ByteArray(4096)
            while (true) {
                val count = target.getInputStream().read(buffer)
                if (count < 0) break
                val chunk = buffer.copyOf(count)
                if (first) {
                    // Type 1, time, the request salt, then the first payload's length.
                    val time = System.currentTimeMillis() / 1000
                    val header = byteArrayOf(1) + ByteArray(8) { (time ushr (8 * (7 - it))).toByte() } + salt + byteArrayOf((count ushr 8).toByte(), count.toByte())
                    out.write(responseSalt + sealer.crypt(header) + sealer.crypt(chunk))
                    first = false
                } else {
                    out.write(sealer.crypt(byteArrayOf((count ushr 8).toByte(), count.toByte())) + sealer.crypt(chunk))
                }
                out.flush()
            }
            target.close()
        }
    }

    companion object {
        private val psk = ByteArray(16).also { SecureRandom().nextBytes(it) }
        private val userPsk = ByteArray(16).also { SecureRandom().nextBytes(it) }
        private val server = SS2022Server(psk)
        private val liteServer = SS2022Server(psk, userPsk, "papaya v1 identity subkey", "papaya v1 session subkey",
            "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ-_")
        private val echo = ProxyingTestSupport.newEcho()
        private val liteEcho = ProxyingTestSupport.newEcho()
        private lateinit var ports: ProxyingTestSupport.Ports

        private fun base64(key: ByteArray) = Base64.getEncoder().encodeToString(key)

        @BeforeClass @JvmStatic
        fun start() {
            ports = ProxyingTestSupport.startEngine(
                proxy = """
                    ss-2022 = ss, 127.0.0.1, ${server.server.localPort}, encrypt-method=2022-blake3-aes-128-gcm, password=${base64(psk)}
                    lite = monolite, 127.0.0.1, ${liteServer.server.localPort}, server-psk=${base64(psk)}, user-psk=${base64(userPsk)}
                """.trimIndent(),
                rule = "DST-PORT,$echo,ss-2022\nDST-PORT,$liteEcho,lite\nFINAL,DIRECT",
            )
        }

        @AfterClass @JvmStatic
        fun stop() = KLRunManager.stop()
    }

    @Test
    fun socks5ClientReachesEchoThroughShadowsocks2022() {
        val (socket, reply) = ProxyingTestSupport.socks5Connect(ports.socks, "127.0.0.1", echo)
        socket.use {
            assertEquals(0, reply)
            assertEquals("ss2022 first", ProxyingTestSupport.echoOnce(it, "ss2022 first"))
            assertEquals("ss2022 second", ProxyingTestSupport.echoOnce(it, "ss2022 second"))
        }
        assertTrue(server.carried >= 1)
    }

    @Test
    fun socks5ClientReachesEchoThroughMonoLite() {
        val (socket, reply) = ProxyingTestSupport.socks5Connect(ports.socks, "127.0.0.1", liteEcho)
        socket.use {
            assertEquals(0, reply)
            assertEquals("monolite first", ProxyingTestSupport.echoOnce(it, "monolite first"))
            assertEquals("monolite second", ProxyingTestSupport.echoOnce(it, "monolite second"))
        }
        assertTrue(liteServer.carried >= 1)
    }
}
