package com.CalreZa.KLNEKit.Shadowsocks

import java.io.DataInputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.MessageDigest
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import kotlin.concurrent.thread
import org.bouncycastle.crypto.digests.SHA1Digest
import org.bouncycastle.crypto.generators.HKDFBytesGenerator
import org.bouncycastle.crypto.params.HKDFParameters

/**
 * A loopback Shadowsocks server written for the tests from the protocol, apart from the engine's
 * ciphers: AEAD aes-*-gcm (salt, then sealed length and payload chunks under an HKDF-SHA1 subkey)
 * and stream aes-*-ctr (IV, then the CTR stream). It reads the SOCKS5-style target address,
 * connects there and relays both ways.
 */
internal class ShadowsocksTestServer(private val method: String, password: String) {
    private val aead = method.endsWith("-gcm")
    private val keyLength = if (method.startsWith("aes-128")) 16 else 32
    private val key = evpBytesToKey(password.toByteArray(), keyLength)
    private val server = ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))
    val port: Int get() = server.localPort

    @Volatile
    var carried = 0

    /** The same server's UDP side (AEAD only): salt, then the sealed address and payload, per datagram. */
    val udp = java.net.DatagramSocket(0, InetAddress.getByName("127.0.0.1"))

    @Volatile
    var datagrams = 0

    init {
        if (aead) thread(isDaemon = true, name = "test-ss-udp-$method") {
            val buffer = ByteArray(65535)
            while (true) {
                val packet = java.net.DatagramPacket(buffer, buffer.size)
                runCatching { udp.receive(packet) }.getOrNull() ?: break
                runCatching {
                    val data = packet.data.copyOf(packet.length)
                    val opened = AeadStream(key, data.copyOfRange(0, keyLength), Cipher.DECRYPT_MODE).open(data.copyOfRange(keyLength, data.size))
                    val plain = PlainReader(sequenceOf(opened).iterator().let { items -> { if (items.hasNext()) items.next() else null } })
                    val (host, port) = readAddress(plain)
                    val payload = plain.takeBuffered()
                    datagrams += 1
                    // One exchange with the target; its answer goes back sealed, with the target's address in front.
                    java.net.DatagramSocket().use { out ->
                        out.soTimeout = 5000
                        out.send(java.net.DatagramPacket(payload, payload.size, InetAddress.getByName(host), port))
                        val reply = java.net.DatagramPacket(ByteArray(65535), 65535)
                        out.receive(reply)
                        val header = byteArrayOf(1) + InetAddress.getByName(host).address + byteArrayOf((port ushr 8).toByte(), port.toByte())
                        val salt = ByteArray(keyLength).also { java.security.SecureRandom().nextBytes(it) }
                        val sealed = salt + AeadStream(key, salt, Cipher.ENCRYPT_MODE).open(header + reply.data.copyOf(reply.length))
                        udp.send(java.net.DatagramPacket(sealed, sealed.size, packet.socketAddress))
                    }
                }
            }
        }
        thread(isDaemon = true, name = "test-ss-$method") {
            while (true) {
                val client = runCatching { server.accept() }.getOrNull() ?: break
                thread(isDaemon = true) { client.use { runCatching { handle(it) } } }
            }
        }
    }

    private fun handle(client: Socket) {
        val input = DataInputStream(client.getInputStream())
        val reader: () -> ByteArray?
        val writer: (ByteArray) -> Unit
        val out = client.getOutputStream()
        if (aead) {
            val opener = AeadStream(key, ByteArray(keyLength).also { input.readFully(it) }, Cipher.DECRYPT_MODE)
            val sealer = AeadStream(key, ByteArray(keyLength).also { java.security.SecureRandom().nextBytes(it) }, Cipher.ENCRYPT_MODE)
            out.write(sealer.salt)
            reader = { opener.readChunk(input) }
            writer = { data -> out.write(sealer.sealChunk(data)); out.flush() }
        } else {
            val iv = ByteArray(16).also { input.readFully(it) }
            val decrypt = Cipher.getInstance("AES/CTR/NoPadding").apply { init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), IvParameterSpec(iv)) }
            val ownIv = ByteArray(16).also { java.security.SecureRandom().nextBytes(it) }
            val encrypt = Cipher.getInstance("AES/CTR/NoPadding").apply { init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), IvParameterSpec(ownIv)) }
            out.write(ownIv)
            reader = {
                val buffer = ByteArray(4096)
                val count = input.read(buffer)
                if (count < 0) null else decrypt.update(buffer, 0, count) ?: ByteArray(0)
            }
            writer = { data -> out.write(encrypt.update(data)); out.flush() }
        }
        val plain = PlainReader(reader)
        val (host, port) = readAddress(plain)
        val target = Socket(host, port)
        carried += 1
        val pending = plain.takeBuffered()
        if (pending.isNotEmpty()) target.getOutputStream().write(pending)
        thread(isDaemon = true) {
            runCatching {
                while (true) {
                    val data = reader() ?: break
                    target.getOutputStream().write(data)
                }
            }
            runCatching { target.shutdownOutput() }
        }
        val buffer = ByteArray(4096)
        while (true) {
            val count = target.getInputStream().read(buffer)
            if (count < 0) break
            writer(buffer.copyOf(count))
        }
        target.close()
    }

    private class PlainReader(private val next: () -> ByteArray?) {
        private var buffer = ByteArray(0)

        fun readFully(count: Int): ByteArray {
            while (buffer.size < count) buffer += next() ?: throw java.io.EOFException()
            return buffer.copyOfRange(0, count).also { buffer = buffer.copyOfRange(count, buffer.size) }
        }

        fun takeBuffered(): ByteArray = buffer.also { buffer = ByteArray(0) }
    }

    private fun readAddress(input: PlainReader): Pair<String, Int> {
        val type = input.readFully(1)[0].toInt()
        val host = when (type) {
            1 -> InetAddress.getByAddress(input.readFully(4)).hostAddress
            3 -> String(input.readFully(input.readFully(1)[0].toInt() and 0xff))
            else -> InetAddress.getByAddress(input.readFully(16)).hostAddress
        }
        val port = input.readFully(2).let { ((it[0].toInt() and 0xff) shl 8) or (it[1].toInt() and 0xff) }
        return host to port
    }

    private class AeadStream(masterKey: ByteArray, val salt: ByteArray, private val mode: Int) {
        private val subkey = ByteArray(masterKey.size).also {
            HKDFBytesGenerator(SHA1Digest()).apply { init(HKDFParameters(masterKey, salt, "ss-subkey".toByteArray())) }.generateBytes(it, 0, it.size)
        }
        private val nonce = ByteArray(12)

        private fun crypt(data: ByteArray): ByteArray {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(mode, SecretKeySpec(subkey, "AES"), GCMParameterSpec(128, nonce.copyOf()))
            val result = cipher.doFinal(data)
            for (i in nonce.indices) { nonce[i] = (nonce[i] + 1).toByte(); if (nonce[i].toInt() != 0) break }
            return result
        }

        /** One whole AEAD message under this subkey (a datagram uses nonce zero). */
        fun open(data: ByteArray): ByteArray = crypt(data)

        fun sealChunk(data: ByteArray): ByteArray =
            crypt(byteArrayOf((data.size ushr 8).toByte(), data.size.toByte())) + crypt(data)

        fun readChunk(input: DataInputStream): ByteArray? {
            val header = ByteArray(18)
            if (runCatching { input.readFully(header) }.isFailure) return null
            val length = crypt(header).let { ((it[0].toInt() and 0xff) shl 8) or (it[1].toInt() and 0xff) }
            return crypt(ByteArray(length + 16).also { input.readFully(it) })
        }
    }

    companion object {
        fun evpBytesToKey(password: ByteArray, length: Int): ByteArray {
            var result = ByteArray(0)
            var previous = ByteArray(0)
            while (result.size < length) {
                previous = MessageDigest.getInstance("MD5").digest(previous + password)
                result += previous
            }
            return result.copyOf(length)
        }
    }
}
