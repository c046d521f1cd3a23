package com.CalreZa.KLNEKit.AdapterSocket

import com.CalreZa.KLNEKit.SSL.TestCertificates
import java.io.DataInputStream
import java.io.InputStream
import java.io.OutputStream
import java.io.PipedInputStream
import java.io.PipedOutputStream
import java.net.InetAddress
import java.net.Socket
import javax.net.ssl.SSLServerSocket
import kotlin.concurrent.thread

/**
 * The server side of the gRPC "Tun" transport for the tests: HTTP/2 over TLS (ALPN h2) from RFC
 * 9113, one bidirectional stream per tunnel. Request header blocks are not decoded; the answer's
 * head is :status 200 (static index 8) and content-type application/grpc as a literal. Each
 * direction carries gRPC messages (flag byte, 4-byte length) whose protobuf holds the bytes as
 * field 1. [handler] serves each stream's tunnel bytes. With [raw] the DATA frames carry the tunnel bytes as
 * they are (an XHTTP stream-one request: one POST whose request and response bodies are the two directions).
 */
internal class TestGRPCServer(host: String, private val raw: Boolean = false, private val handler: (InputStream, OutputStream) -> Unit) {
    private val server = (TestCertificates.serverContext(host).serverSocketFactory.createServerSocket(0, 50, InetAddress.getByName("127.0.0.1")) as SSLServerSocket)
        .apply { sslParameters = sslParameters.apply { applicationProtocols = arrayOf("h2") } }
    val port: Int get() = server.localPort

    @Volatile
    var streams = 0

    init {
        thread(isDaemon = true, name = "test-grpc") {
            while (true) {
                val client = runCatching { server.accept() }.getOrNull() ?: break
                thread(isDaemon = true) { client.use { runCatching { Connection(it).run() } } }
            }
        }
    }

    private inner class Connection(private val socket: Socket) {
        private val output = socket.getOutputStream()
        private val input = DataInputStream(socket.getInputStream())
        private val tunnels = HashMap<Int, Tunnel>()

        fun writeFrame(type: Int, flags: Int, stream: Int, payload: ByteArray) = synchronized(output) {
            val length = payload.size
            output.write(byteArrayOf((length ushr 16).toByte(), (length ushr 8).toByte(), length.toByte(), type.toByte(), flags.toByte(),
                (stream ushr 24).toByte(), (stream ushr 16).toByte(), (stream ushr 8).toByte(), stream.toByte()) + payload)
            output.flush()
        }

        fun run() {
            val preface = ByteArray(24).also { input.readFully(it) }
            check(String(preface) == "PRI * HTTP/2.0\r\n\r\nSM\r\n\r\n") { "preface" }
            writeFrame(4, 0, 0, ByteArray(0))
            while (true) {
                val head = ByteArray(9)
                if (runCatching { input.readFully(head) }.isFailure) break
                val length = ((head[0].toInt() and 0xff) shl 16) or ((head[1].toInt() and 0xff) shl 8) or (head[2].toInt() and 0xff)
                val type = head[3].toInt() and 0xff
                val flags = head[4].toInt() and 0xff
                val stream = java.nio.ByteBuffer.wrap(head, 5, 4).int and 0x7fffffff
                val payload = ByteArray(length).also { input.readFully(it) }
                when (type) {
                    0 -> { // DATA
                        val padding = if (flags and 0x8 != 0) payload[0].toInt() and 0xff else 0
                        val body = if (flags and 0x8 != 0) payload.copyOfRange(1, payload.size - padding) else payload
                        tunnels[stream]?.feed(body)
                        if (length > 0) {
                            val increment = java.nio.ByteBuffer.allocate(4).putInt(length).array()
                            writeFrame(8, 0, 0, increment)
                            if (flags and 0x1 == 0) writeFrame(8, 0, stream, increment)
                        }
                        if (flags and 0x1 != 0) tunnels.remove(stream)?.end()
                    }
                    1 -> { // HEADERS: a new tunnel
                        streams += 1
                        writeFrame(1, 0x4, stream, byteArrayOf(0x88.toByte(), 0) + literal("content-type") + literal("application/grpc"))
                        val tunnel = Tunnel(this, stream, raw)
                        tunnels[stream] = tunnel
                        thread(isDaemon = true) { runCatching { handler(tunnel.input, tunnel.output) }; tunnel.finish() }
                    }
                    3 -> tunnels.remove(stream)?.end() // RST_STREAM
                    4 -> if (flags and 0x1 == 0) writeFrame(4, 0x1, 0, ByteArray(0)) // SETTINGS
                    6 -> if (flags and 0x1 == 0) writeFrame(6, 0x1, 0, payload) // PING
                    7 -> break // GOAWAY
                }
            }
            tunnels.values.forEach { it.end() }
        }

        private fun literal(text: String): ByteArray = byteArrayOf(text.length.toByte()) + text.toByteArray()
    }

    /** One stream's tunnel: gRPC messages in, bytes out to the handler; the handler's writes go back as messages. */
    private class Tunnel(private val connection: Connection, private val stream: Int, private val raw: Boolean) {
        private val pipe = PipedOutputStream()
        val input: InputStream = PipedInputStream(pipe, 1 shl 20)
        private var buffer = ByteArray(0)
        @Volatile
        private var finished = false

        fun feed(data: ByteArray) {
            if (raw) {
                runCatching { pipe.write(data); pipe.flush() }
                return
            }
            buffer += data
            while (buffer.size >= 5) {
                val length = java.nio.ByteBuffer.wrap(buffer, 1, 4).int
                if (buffer.size < 5 + length) break
                val message = buffer.copyOfRange(5, 5 + length)
                buffer = buffer.copyOfRange(5 + length, buffer.size)
                // protobuf: field 1, wire type 2 (0x0A), varint length, bytes.
                var offset = 0
                while (offset < message.size) {
                    check(message[offset].toInt() == 0x0A) { "field 1 expected" }
                    offset += 1
                    var size = 0
                    var shift = 0
                    while (true) {
                        val byte = message[offset++].toInt() and 0xff
                        size = size or ((byte and 0x7f) shl shift)
                        shift += 7
                        if (byte and 0x80 == 0) break
                    }
                    runCatching { pipe.write(message, offset, size); pipe.flush() }
                    offset += size
                }
            }
        }

        fun end() {
            runCatching { pipe.close() }
        }

        val output: OutputStream = object : OutputStream() {
            override fun write(b: Int) = write(byteArrayOf(b.toByte()), 0, 1)

            override fun write(b: ByteArray, off: Int, len: Int) {
                val sizeBytes = java.io.ByteArrayOutputStream()
                var size = len
                while (size >= 0x80) { sizeBytes.write((size and 0x7f) or 0x80); size = size ushr 7 }
                sizeBytes.write(size)
                val proto = byteArrayOf(0x0A) + sizeBytes.toByteArray() + b.copyOfRange(off, off + len)
                val message = if (raw) b.copyOfRange(off, off + len) else byteArrayOf(0) + java.nio.ByteBuffer.allocate(4).putInt(proto.size).array() + proto
                var start = 0
                while (start < message.size) {
                    val end = minOf(message.size, start + 16384)
                    connection.writeFrame(0, 0, stream, message.copyOfRange(start, end))
                    start = end
                }
            }
        }

        /** Trailers (grpc-status 0) end the stream once the handler is done. */
        fun finish() {
            if (finished) return
            finished = true
            runCatching { connection.writeFrame(1, 0x5, stream, byteArrayOf(0) + byteArrayOf(11) + "grpc-status".toByteArray() + byteArrayOf(1) + "0".toByteArray()) }
        }
    }
}
