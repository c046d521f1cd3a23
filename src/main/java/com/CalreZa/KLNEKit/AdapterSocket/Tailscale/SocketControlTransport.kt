/*
 * Opens a TCP connection, optionally wrapped in TLS with host-name checking, sends an HTTP POST
 * asking for a protocol upgrade, and reads the response header byte by byte. upgrade must run
 * first, because it sets the socket and streams that write and read use. It returns the status
 * line and a leftover array. After the header, a 500 ms read timeout lets read return an empty
 * array when idle. close marks the transport closed and closes the streams and the socket.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Tailscale

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.Socket
import java.net.SocketTimeoutException
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

/**
 * 真实套接字控制传输——通过 TCP/TLS 连接执行 HTTP 协议升级。
 *
 * 发送 POST 请求（含握手 header），读取响应头后
 * 在同一连接上持续收发数据。
 */
class SocketControlTransport : KLControlTransport {

    private var socket: Socket? = null
    private var input: InputStream? = null
    private var output: OutputStream? = null
    @Volatile
    private var closed = false

    override fun upgrade(
        host: String,
        port: Int,
        tls: Boolean,
        path: String,
        upgradeValue: String,
        handshakeHeader: String,
        handshakeB64: String
    ): UpgradeResult {
        closed = false
        val rawSocket = Socket()
        // Stored at once, so close() (the connect watchdog) can end a stalled connect or handshake.
        socket = rawSocket
        // If the connect or the TLS handshake fails, the raw socket is closed before the exception
        // is rethrown.
        val connected = try {
            // 经 KLTailscaleOutboundSocketConnector 建立连接，连接超时 5 秒
            KLTailscaleOutboundSocketConnector.connect(rawSocket, host, port, 5_000)
            // The TLS handshake and the response header are read without a read timeout. The
            // 500 ms read timeout is set after the header so read() can return an empty array
            // instead of blocking forever.
            rawSocket.soTimeout = 0
            // Because autoClose is true in createSocket, closing the TLS socket also closes
            // rawSocket underneath.
            if (tls) {
                val factory = SSLSocketFactory.getDefault() as SSLSocketFactory
                (factory.createSocket(rawSocket, host, port, true) as SSLSocket)
                    .also {
                        // The HTTPS endpoint identification algorithm makes the handshake check
                        // the server certificate against host.
                        it.sslParameters = it.sslParameters.apply { endpointIdentificationAlgorithm = "HTTPS" }
                        it.startHandshake()
                    }
            } else {
                rawSocket
            }
        } catch (e: Exception) {
            runCatching { rawSocket.close() }
            throw e
        }
        socket = connected
        input = connected.getInputStream()
        output = connected.getOutputStream()

        // 发送 HTTP POST 请求执行协议升级
        val request = buildString {
            // For example, with host a.b, port 443 and path /ts, the first two lines are "POST /ts
            // HTTP/1.1" and "Host: a.b:443". Content-Length 0 marks an empty body.
            append("POST $path HTTP/1.1\r\n")
            append("Host: $host:$port\r\n")
            append("Upgrade: $upgradeValue\r\n")
            append("Connection: upgrade\r\n")
            append("$handshakeHeader: $handshakeB64\r\n")
            append("Content-Length: 0\r\n")
            append("\r\n")
        }
        output!!.write(request.toByteArray(Charsets.UTF_8))
        output!!.flush()

        // 读取 HTTP 响应头（逐字节读取直到 \r\n\r\n 终止）
        val headerBytes = ByteArrayOutputStream()
        // The loop stops at EOF or right after the first CRLF CRLF. toByteArray copies the whole
        // buffer on every byte, so the cost grows with header length.
        while (true) {
            val b = input!!.read()
            if (b == -1) break // EOF：连接已关闭
            headerBytes.write(b)
            val bytes = headerBytes.toByteArray()
            // 检测 \r\n\r\n 序列（4 字节终止符）
            if (bytes.size >= 4 &&
                bytes[bytes.size - 4] == '\r'.code.toByte() &&
                bytes[bytes.size - 3] == '\n'.code.toByte() &&
                bytes[bytes.size - 2] == '\r'.code.toByte() &&
                bytes[bytes.size - 1] == '\n'.code.toByte()
            ) {
                break
            }
        }
        rawSocket.soTimeout = 500
        val headerText = headerBytes.toString(Charsets.UTF_8.name())
        // 取响应头的第一行作为状态行
        val statusLine = headerText.lines().firstOrNull().orEmpty()

        // 提取升级后的剩余字节：找到 \r\n\r\n 后的第一个字节
        val allBytes = headerBytes.toByteArray()
        // If EOF came before the terminator, headerEnd is -1 and leftover is empty. Otherwise
        // leftover is whatever follows the terminator in the bytes read.
        val headerEnd = indexOfHeaderEnd(allBytes)
        val leftover = if (headerEnd >= 0) {
            allBytes.copyOfRange(headerEnd + 4, allBytes.size) // 跳过 \r\n\r\n
        } else {
            ByteArray(0)
        }

        return UpgradeResult(statusLine = statusLine, leftover = leftover)
    }

    override fun write(bytes: ByteArray) {
        output?.write(bytes)
        output?.flush()
    }

    @Throws(IOException::class)
    override fun read(): ByteArray {
        // Before upgrade, input is null and read returns an empty array.
        val inp = input ?: return ByteArray(0)
        // 读取单个字节（socket timeout 500ms 使 read() 在无数据时抛 SocketTimeoutException）
        val firstByte = try {
            inp.read()
        } catch (_: SocketTimeoutException) {
            return ByteArray(0)
        }
        // -1 means the peer closed the stream, so closed turns true for isClosed while the caller
        // still gets an empty array.
        if (firstByte == -1) {
            closed = true
            return ByteArray(0)
        }
        // 读取可用的额外字节（非阻塞）
        val available = inp.available()
        // For example, with 3 bytes available the buffer holds 4: the first byte plus up to 3
        // more. A shorter read is trimmed by copyOf(length).
        val buffer = ByteArray(maxOf(available, 0) + 1)
        buffer[0] = firstByte.toByte()
        var length = 1
        if (available > 0) {
            val extra = inp.read(buffer, 1, available)
            if (extra > 0) length = 1 + extra
        }
        return buffer.copyOf(length)
    }

    override val isClosed get() = closed

    /**
     * 找到 HTTP 响应头结束的 \r\n\r\n 位置索引。
     */
    private fun indexOfHeaderEnd(bytes: ByteArray): Int {
        // The bound size - 3 keeps i + 3 in range. With fewer than 4 bytes the range is empty and
        // -1 is returned.
        for (i in 0 until bytes.size - 3) {
            if (bytes[i] == '\r'.code.toByte() &&
                bytes[i + 1] == '\n'.code.toByte() &&
                bytes[i + 2] == '\r'.code.toByte() &&
                bytes[i + 3] == '\n'.code.toByte()
            ) {
                return i
            }
        }
        return -1
    }

    /**
     * runCatching lets every close run even if an earlier one throws.
     */
    override fun close() {
        closed = true
        runCatching { input?.close() }
        runCatching { output?.close() }
        runCatching { socket?.close() }
    }
}
