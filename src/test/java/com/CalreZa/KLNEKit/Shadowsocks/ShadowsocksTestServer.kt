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
 * connects there and relays both ways. [wrap] puts the stream inside simple-obfs ("http": an
 * upgrade request head and a 101 answer; "tls": the first data as a ClientHello session ticket,
 * the answer behind a ServerHello, ChangeCipherSpec and handshake record, then application-data
 * records) or the v2ray-plugin WebSocket ("ws", with its mux.cool frames inside); "http_simple" is
 * ShadowsocksR's obfs of that name (the first bytes %-escaped in the request path, then the rest;
 * the answer behind a 200 head), the server of an SSR policy with protocol origin. [protocol] "auth_aes128_md5"
 * or "auth_aes128_sha1" puts ShadowsocksR's protocol of that name inside the stream cipher ([AuthAes128]).
 */
internal class ShadowsocksTestServer(
    private val method: String,
    password: String,
    private val wrap: String? = null,
    private val protocol: String? = null,
) {
    private val aead = method.endsWith("-gcm")
    private val keyLength = if (method.startsWith("aes-128")) 16 else 32
    private val key = evpBytesToKey(password.toByteArray(), keyLength)
    private val server = ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))
    val port: Int get() = server.localPort

    @Volatile
    var carried = 0

    /** The obfs host the last client named (Host header, SNI, or the WebSocket's Host header). */
    @Volatile
    var lastObfsHost: String? = null

    /** The same server's UDP side (AEAD only): salt, then the sealed address and payload, per datagram. */
    val udp = java.net.DatagramSocket(0, InetAddress.getByName("127.0.0.1"))

    @Volatile
    var datagrams = 0

    /** UDP-over-TCP v2 flows opened (the stream's target is sp.v2.udp-over-tcp.arpa). */
    @Volatile
    var udpOverTCPFlows = 0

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
        var rawInput: java.io.InputStream = client.getInputStream()
        var out: java.io.OutputStream = client.getOutputStream()
        when (wrap) {
            "http" -> {
                val head = com.CalreZa.KLNEKit.ProxyServer.ProxyingTestSupport.readHead(rawInput)
                check(head.startsWith("GET / HTTP/1.1\r\n") && head.contains("Upgrade: websocket")) { head }
                lastObfsHost = Regex("(?m)^Host: *([^\r\n]*)").find(head)?.groupValues?.get(1)
                out = FirstWritePrefixed(out, "HTTP/1.1 101 Switching Protocols\r\nServer: nginx/1.18.0\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Accept: dGhlIHNhbXBsZSBub25jZQ==\r\n\r\n".toByteArray())
            }
            "http_simple" -> {
                val head = com.CalreZa.KLNEKit.ProxyServer.ProxyingTestSupport.readHead(rawInput)
                check(head.startsWith("GET /")) { head }
                lastObfsHost = Regex("(?m)^Host: *([^\r\n]*)").find(head)?.groupValues?.get(1)
                val path = head.substringAfter("GET /").substringBefore(" ")
                val first = Regex("%([0-9a-fA-F]{2})").findAll(path).map { it.groupValues[1].toInt(16).toByte() }.toList().toByteArray()
                rawInput = java.io.SequenceInputStream(java.io.ByteArrayInputStream(first), rawInput)
                out = FirstWritePrefixed(out, "HTTP/1.1 200 OK\r\nConnection: keep-alive\r\nContent-Encoding: gzip\r\nContent-Type: text/html\r\nServer: nginx\r\nVary: Accept-Encoding\r\n\r\n".toByteArray())
            }
            "tls" -> {
                rawInput = TlsObfsInput(rawInput) { lastObfsHost = it }
                out = TlsObfsOutput(out)
            }
            "ws" -> {
                val upgraded = com.CalreZa.KLNEKit.AdapterSocket.TestWebSocket.accept(rawInput, out)
                lastObfsHost = upgraded.header("Host")
                rawInput = MuxCoolInput(upgraded.input)
                out = MuxCoolOutput(upgraded.output)
            }
        }
        val input = DataInputStream(rawInput)
        var reader: () -> ByteArray?
        var writer: (ByteArray) -> Unit
        if (aead) {
            val opener = AeadStream(key, ByteArray(keyLength).also { input.readFully(it) }, Cipher.DECRYPT_MODE)
            val sealer = AeadStream(key, ByteArray(keyLength).also { java.security.SecureRandom().nextBytes(it) }, Cipher.ENCRYPT_MODE)
            out.write(sealer.salt)
            out.flush()
            reader = { opener.readChunk(input) }
            writer = { data -> out.write(sealer.sealChunk(data)); out.flush() }
        } else {
            val iv = ByteArray(16).also { input.readFully(it) }
            val decrypt = Cipher.getInstance("AES/CTR/NoPadding").apply { init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), IvParameterSpec(iv)) }
            val ownIv = ByteArray(16).also { java.security.SecureRandom().nextBytes(it) }
            val encrypt = Cipher.getInstance("AES/CTR/NoPadding").apply { init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), IvParameterSpec(ownIv)) }
            out.write(ownIv)
            out.flush()
            reader = {
                val buffer = ByteArray(4096)
                val count = input.read(buffer)
                if (count < 0) null else decrypt.update(buffer, 0, count) ?: ByteArray(0)
            }
            writer = { data -> out.write(encrypt.update(data)); out.flush() }
            if (protocol != null) {
                val auth = AuthAes128(protocol, key, iv)
                val cipherReader = reader
                val cipherWriter = writer
                reader = { cipherReader()?.let { auth.decode(it) } }
                writer = { data -> cipherWriter(auth.encode(data)) }
            }
        }
        val plain = PlainReader(reader)
        val (host, port) = readAddress(plain)
        if (host == "sp.v2.udp-over-tcp.arpa") {
            udpOverTCP(plain, writer)
            return
        }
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

    /**
     * UDP-over-TCP v2 in connect mode: a request (isConnect 1, then the SOCKS address of the
     * target), then datagrams both ways as a 2-byte length and the payload.
     */
    private fun udpOverTCP(plain: PlainReader, writer: (ByteArray) -> Unit) {
        check(plain.readFully(1)[0].toInt() == 1) { "not connect mode" }
        val (host, port) = readAddress(plain)
        val target = InetAddress.getByName(host)
        java.net.DatagramSocket().use { socket ->
            udpOverTCPFlows += 1
            thread(isDaemon = true) {
                val buffer = ByteArray(65535)
                runCatching {
                    while (true) {
                        val packet = java.net.DatagramPacket(buffer, buffer.size)
                        socket.receive(packet)
                        writer(byteArrayOf((packet.length ushr 8).toByte(), packet.length.toByte()) + packet.data.copyOf(packet.length))
                    }
                }
            }
            while (true) {
                val length = runCatching { plain.readFully(2) }.getOrNull()?.let { ((it[0].toInt() and 0xff) shl 8) or (it[1].toInt() and 0xff) } ?: break
                val payload = plain.readFully(length)
                socket.send(java.net.DatagramPacket(payload, payload.size, target, port))
            }
        }
    }

    /** Puts [prefix] in front of the first write (simple-obfs http's 101 answer). */
    private class FirstWritePrefixed(private val raw: java.io.OutputStream, private var prefix: ByteArray?) : java.io.OutputStream() {
        override fun write(b: Int) = write(byteArrayOf(b.toByte()), 0, 1)

        override fun write(b: ByteArray, off: Int, len: Int) {
            val head = prefix ?: ByteArray(0)
            prefix = null
            raw.write(head + b.copyOfRange(off, off + len))
        }

        override fun flush() = raw.flush()
    }

    /**
     * simple-obfs tls, server side, read half: the first record is a ClientHello whose
     * SessionTicket extension (0x0023) carries the first data and whose server_name is the obfs
     * host; every later record is application data (17 03 03, length, payload).
     */
    private class TlsObfsInput(raw: java.io.InputStream, private val sawHost: (String) -> Unit) : java.io.InputStream() {
        private val data = DataInputStream(raw)
        private var payload = ByteArray(0)
        private var offset = 0
        private var first = true

        override fun read(): Int {
            val one = ByteArray(1)
            return if (read(one, 0, 1) < 0) -1 else one[0].toInt() and 0xff
        }

        override fun read(b: ByteArray, off: Int, len: Int): Int {
            if (len == 0) return 0
            while (offset >= payload.size) if (!nextRecord()) return -1
            val count = minOf(len, payload.size - offset)
            System.arraycopy(payload, offset, b, off, count)
            offset += count
            return count
        }

        private fun nextRecord(): Boolean {
            val type = runCatching { data.readUnsignedByte() }.getOrNull() ?: return false
            val version = data.readUnsignedShort()
            val body = ByteArray(data.readUnsignedShort()).also { data.readFully(it) }
            offset = 0
            if (first) {
                first = false
                check(type == 0x16 && version == 0x0301 && body[0].toInt() == 1) { "not a ClientHello" }
                payload = clientHelloTicket(body)
            } else {
                check(type == 0x17 && version == 0x0303) { "not application data" }
                payload = body
            }
            return true
        }

        private fun clientHelloTicket(body: ByteArray): ByteArray {
            val buffer = java.nio.ByteBuffer.wrap(body)
            buffer.position(4 + 2 + 32)
            // Each length is read before the position it moves from is taken.
            fun skip(length: Int) = buffer.position(buffer.position() + length)
            skip(buffer.get().toInt() and 0xff)
            skip(buffer.short.toInt() and 0xffff)
            skip(buffer.get().toInt() and 0xff)
            val extensionsLength = buffer.short.toInt() and 0xffff
            val end = buffer.position() + extensionsLength
            var ticket: ByteArray? = null
            while (buffer.position() < end) {
                val extension = buffer.short.toInt() and 0xffff
                val value = ByteArray(buffer.short.toInt() and 0xffff).also { buffer.get(it) }
                when (extension) {
                    0x0023 -> ticket = value
                    0x0000 -> sawHost(String(value, 5, value.size - 5))
                }
            }
            return checkNotNull(ticket) { "no session ticket" }
        }
    }

    /**
     * simple-obfs tls, server side, write half: the first write goes behind a 96-byte ServerHello
     * record, a ChangeCipherSpec record and a handshake record header whose length is the data's;
     * later writes are application-data records.
     */
    private class TlsObfsOutput(private val raw: java.io.OutputStream) : java.io.OutputStream() {
        private var first = true

        override fun write(b: Int) = write(byteArrayOf(b.toByte()), 0, 1)

        override fun write(b: ByteArray, off: Int, len: Int) {
            var start = off
            while (start < off + len) {
                val count = minOf(16384, off + len - start)
                val header = if (first) {
                    first = false
                    val serverHello = ByteArray(96).also {
                        it[0] = 0x16; it[1] = 3; it[2] = 3; it[3] = 0; it[4] = 91
                        it[5] = 2; it[8] = 87; it[9] = 3; it[10] = 3
                    }
                    serverHello + byteArrayOf(0x14, 3, 3, 0, 1, 1) + byteArrayOf(0x16, 3, 3, (count ushr 8).toByte(), count.toByte())
                } else {
                    byteArrayOf(0x17, 3, 3, (count ushr 8).toByte(), count.toByte())
                }
                raw.write(header + b.copyOfRange(start, start + count))
                start += count
            }
        }

        override fun flush() = raw.flush()
    }

    /** mux.cool, read half: metadata length, metadata (session, status, option, ...), then data when the option says so. */
    private class MuxCoolInput(raw: java.io.InputStream) : java.io.InputStream() {
        private val data = DataInputStream(raw)
        private var payload = ByteArray(0)
        private var offset = 0

        override fun read(): Int {
            val one = ByteArray(1)
            return if (read(one, 0, 1) < 0) -1 else one[0].toInt() and 0xff
        }

        override fun read(b: ByteArray, off: Int, len: Int): Int {
            if (len == 0) return 0
            while (offset >= payload.size) {
                val metadataLength = runCatching { data.readUnsignedShort() }.getOrNull() ?: return -1
                val metadata = ByteArray(metadataLength).also { data.readFully(it) }
                val status = metadata[2].toInt()
                payload = if (metadata[3].toInt() and 1 != 0) ByteArray(data.readUnsignedShort()).also { data.readFully(it) } else ByteArray(0)
                offset = 0
                if (status == 3 && payload.isEmpty()) return -1
            }
            val count = minOf(len, payload.size - offset)
            System.arraycopy(payload, offset, b, off, count)
            offset += count
            return count
        }
    }

    /** mux.cool, write half: every write is a keep frame of session 0 carrying data. */
    private class MuxCoolOutput(private val raw: java.io.OutputStream) : java.io.OutputStream() {
        override fun write(b: Int) = write(byteArrayOf(b.toByte()), 0, 1)

        override fun write(b: ByteArray, off: Int, len: Int) {
            raw.write(byteArrayOf(0, 4, 0, 0, 2, 1, (len ushr 8).toByte(), len.toByte()) + b.copyOfRange(off, off + len))
        }

        override fun flush() = raw.flush()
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

    /**
     * ShadowsocksR's auth_aes128 protocols, server side: the client's first packet (a random byte and its
     * HMAC, the uid, the AES-128-CBC sealed time, client id, connection id, total and padding sizes, their
     * HMAC, the padding, data and an HMAC under the user key) and then packets of a little-endian length, its
     * HMAC, padding (its own length first), data and an HMAC, under the user key and a packet counter per
     * direction. Without a uid:password parameter the user key is the master key.
     */
    private class AuthAes128(private val protocol: String, private val key: ByteArray, private val iv: ByteArray) {
        private val algorithm = if (protocol.endsWith("md5")) "HmacMD5" else "HmacSHA1"
        private var buffer = ByteArray(0)
        private var authenticated = false
        private var receiveId = 1
        private var sendId = 1

        private fun hmac(hmacKey: ByteArray, data: ByteArray, size: Int): ByteArray =
            javax.crypto.Mac.getInstance(algorithm).run { init(SecretKeySpec(hmacKey, algorithm)); doFinal(data) }.copyOf(size)

        private fun le16(data: ByteArray, at: Int) = (data[at].toInt() and 0xff) or ((data[at + 1].toInt() and 0xff) shl 8)

        private fun le32(value: Int) = byteArrayOf(value.toByte(), (value ushr 8).toByte(), (value ushr 16).toByte(), (value ushr 24).toByte())

        private fun checked(expected: ByteArray, from: Int) = check(expected.contentEquals(buffer.copyOfRange(from, from + expected.size))) { "$protocol HMAC" }

        fun decode(data: ByteArray): ByteArray {
            buffer += data
            val out = java.io.ByteArrayOutputStream()
            while (true) {
                if (!authenticated) {
                    if (buffer.size < 31) break
                    checked(hmac(iv + key, buffer.copyOfRange(0, 1), 6), 1)
                    checked(hmac(iv + key, buffer.copyOfRange(7, 27), 4), 27)
                    val headKey = evpBytesToKey(java.util.Base64.getEncoder().encode(key) + protocol.toByteArray(), 16)
                    val head = Cipher.getInstance("AES/CBC/NoPadding").apply { init(Cipher.DECRYPT_MODE, SecretKeySpec(headKey, "AES"), IvParameterSpec(ByteArray(16))) }
                        .doFinal(buffer, 11, 16)
                    val length = le16(head, 12)
                    val padding = le16(head, 14)
                    if (buffer.size < length) break
                    checked(hmac(key, buffer.copyOfRange(0, length - 4), 4), length - 4)
                    out.write(buffer, 31 + padding, length - 35 - padding)
                    authenticated = true
                    buffer = buffer.copyOfRange(length, buffer.size)
                } else {
                    if (buffer.size < 4) break
                    val length = le16(buffer, 0)
                    val packetKey = key + le32(receiveId)
                    checked(hmac(packetKey, buffer.copyOfRange(0, 2), 2), 2)
                    if (buffer.size < length) break
                    checked(hmac(packetKey, buffer.copyOfRange(0, length - 4), 4), length - 4)
                    val padding = (buffer[4].toInt() and 0xff).let { if (it < 255) it else le16(buffer, 5) }
                    out.write(buffer, 4 + padding, length - 8 - padding)
                    receiveId += 1
                    buffer = buffer.copyOfRange(length, buffer.size)
                }
            }
            return out.toByteArray()
        }

        /** One packet with a padding of its length byte alone. */
        fun encode(data: ByteArray): ByteArray {
            val length = data.size + 9
            val packetKey = key + le32(sendId++)
            val head = byteArrayOf(length.toByte(), (length ushr 8).toByte())
            val body = head + hmac(packetKey, head, 2) + byteArrayOf(1) + data
            return body + hmac(packetKey, body, 4)
        }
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
