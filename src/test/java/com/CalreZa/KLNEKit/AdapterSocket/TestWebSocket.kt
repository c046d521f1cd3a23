package com.CalreZa.KLNEKit.AdapterSocket

import com.CalreZa.KLNEKit.ProxyServer.ProxyingTestSupport
import java.io.DataInputStream
import java.io.InputStream
import java.io.OutputStream
import java.security.MessageDigest
import java.util.Base64

/**
 * The server side of a WebSocket for the tests' loopback peers (RFC 6455): the upgrade answer,
 * then binary frames both ways (client frames masked, server frames not).
 */
internal object TestWebSocket {
    class Upgraded(val head: String, val input: InputStream, val output: OutputStream) {
        val path: String get() = head.substringAfter("GET ").substringBefore(" ")

        fun header(name: String): String? =
            Regex("(?im)^" + Regex.escape(name) + ": *([^\r\n]*)").find(head)?.groupValues?.get(1)
    }

    /** Reads the upgrade request, answers 101 with the key's accept value, and frames the streams. */
    fun accept(input: InputStream, output: OutputStream): Upgraded {
        val head = ProxyingTestSupport.readHead(input)
        val key = Regex("(?i)Sec-WebSocket-Key: *(\\S+)").find(head)!!.groupValues[1]
        output.write("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Accept: ${acceptValue(key)}\r\n\r\n".toByteArray())
        output.flush()
        return Upgraded(head, Input(input), Output(output))
    }

    /** Sec-WebSocket-Accept: base64(SHA-1(key + the RFC's GUID)). */
    fun acceptValue(key: String): String =
        Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").toByteArray()))

    class Input(private val raw: InputStream) : InputStream() {
        private var payload = ByteArray(0)
        private var offset = 0

        override fun read(): Int {
            while (offset >= payload.size) if (!nextFrame()) return -1
            return payload[offset++].toInt() and 0xff
        }

        override fun read(b: ByteArray, off: Int, len: Int): Int {
            if (len == 0) return 0
            while (offset >= payload.size) if (!nextFrame()) return -1
            val count = minOf(len, payload.size - offset)
            System.arraycopy(payload, offset, b, off, count)
            offset += count
            return count
        }

        private fun nextFrame(): Boolean {
            val data = DataInputStream(raw)
            val first = runCatching { data.readUnsignedByte() }.getOrNull() ?: return false
            val second = data.readUnsignedByte()
            var length = (second and 0x7f).toLong()
            if (length == 126L) length = data.readUnsignedShort().toLong() else if (length == 127L) length = data.readLong()
            val mask = if (second and 0x80 != 0) ByteArray(4).also { data.readFully(it) } else ByteArray(4)
            payload = ByteArray(length.toInt()).also { data.readFully(it) }
            for (i in payload.indices) payload[i] = (payload[i].toInt() xor mask[i % 4].toInt()).toByte()
            offset = 0
            return (first and 0x0f) != 8
        }
    }

    class Output(private val raw: OutputStream) : OutputStream() {
        override fun write(b: Int) = write(byteArrayOf(b.toByte()), 0, 1)

        override fun write(b: ByteArray, off: Int, len: Int) {
            val header = when {
                len < 126 -> byteArrayOf(0x82.toByte(), len.toByte())
                len < 65536 -> byteArrayOf(0x82.toByte(), 126, (len ushr 8).toByte(), len.toByte())
                else -> byteArrayOf(0x82.toByte(), 127, 0, 0, 0, 0, (len ushr 24).toByte(), (len ushr 16).toByte(), (len ushr 8).toByte(), len.toByte())
            }
            raw.write(header + b.copyOfRange(off, off + len))
        }

        override fun flush() = raw.flush()
    }
}
