package com.CalreZa.KLNEKit.Network

import com.CalreZa.KLNEKit.AdapterSocket.Factory.KLAdapterFactory
import com.CalreZa.KLNEKit.RawSocket.TCP.KLPolicyTCPSocket
import com.CalreZa.KLNEKit.RawSocket.TCP.KLTCPBaseSocket
import com.CalreZa.KLNEKit.RawSocket.TCP.KLTCPSocketDelegate
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.URL
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * One HTTP/1.1 request sent through a policy [factory] (TLS on top for https), read to the end of
 * its body. Used for provider downloads that name a policy. A body longer than [maxBytes] fails.
 */
class KLPolicyHTTPRequest(
    private val factory: KLAdapterFactory,
    private val method: String,
    private val url: URL,
    private val headers: Map<String, String>,
    private val body: ByteArray?,
    private val maxBytes: Int,
) : KLTCPSocketDelegate {

    class Response(val status: Int, val headers: Map<String, String>, val body: ByteArray)

    private val lock = Any()
    private val done = CountDownLatch(1)
    private val received = ByteArrayOutputStream()
    private var socket: KLTCPBaseSocket? = null
    private var response: Response? = null
    private var failure: IOException? = null

    @Throws(IOException::class)
    fun execute(timeoutMillis: Long): Response {
        val useTLS = url.protocol.equals("https", ignoreCase = true)
        val port = if (url.port > 0) url.port else url.defaultPort
        val policySocket = KLPolicyTCPSocket(factory)
        val transport: KLTCPBaseSocket = if (useTLS) KLEXTLSSocket(policySocket, directCopy = false) else policySocket
        transport.delegate = this
        synchronized(lock) { socket = transport }
        transport.connect(url.host, port, useTLS, url.host, false, emptyList())
        val finished = done.await(timeoutMillis.coerceAtLeast(1L), TimeUnit.MILLISECONDS)
        if (!finished) settle(null, IOException("the request through ${factory.name} timed out"))
        synchronized(lock) {
            response?.let { return it }
            throw failure ?: IOException("the request through ${factory.name} failed")
        }
    }

    override fun tcpSocketDidConnect(socket: KLTCPBaseSocket) {
        val path = url.file.ifEmpty { "/" }
        val host = if (url.port > 0 && url.port != url.defaultPort) "${url.host}:${url.port}" else url.host
        val head = StringBuilder("$method $path HTTP/1.1\r\nHost: $host\r\n")
        for ((name, value) in headers) {
            if (!name.equals("Host", ignoreCase = true) && !name.equals("Connection", ignoreCase = true)) {
                head.append(name).append(": ").append(value).append("\r\n")
            }
        }
        if (body != null) head.append("Content-Length: ").append(body.size).append("\r\n")
        head.append("Connection: close\r\n\r\n")
        socket.write(head.toString().toByteArray(Charsets.UTF_8) + (body ?: ByteArray(0)))
        socket.read()
    }

    override fun tcpSocketDidWrite(socket: KLTCPBaseSocket, bytesWritten: Int, tag: Int?) = Unit

    override fun tcpSocketDidRead(socket: KLTCPBaseSocket, data: ByteArray) {
        val complete = try {
            synchronized(lock) {
                received.write(data)
                parse(received.toByteArray(), false)
            }
        } catch (e: IOException) {
            settle(null, e)
            return
        }
        if (complete != null) settle(complete, null)
        else if (received.size() > maxBytes.toLong() + HEAD_LIMIT) settle(null, IOException("the response exceeds $maxBytes bytes"))
        else socket.read()
    }

    override fun tcpSocketDidClose(socket: KLTCPBaseSocket, failure: Exception?) {
        val complete = try {
            synchronized(lock) { parse(received.toByteArray(), true) }
        } catch (e: IOException) {
            settle(null, e)
            return
        }
        if (complete != null) settle(complete, null)
        else settle(null, (failure as? IOException) ?: IOException("the connection closed before a full response", failure))
    }

    /** The response once its body is complete; at [closed] a body without a length ends there. */
    private fun parse(bytes: ByteArray, closed: Boolean): Response? {
        val headEnd = indexOf(bytes, HEAD_END, 0) ?: return null
        val lines = String(bytes, 0, headEnd, Charsets.ISO_8859_1).split("\r\n")
        val status = lines[0].split(" ").getOrNull(1)?.toIntOrNull() ?: throw IOException("the reply is not HTTP")
        val fields = LinkedHashMap<String, String>()
        for (line in lines.drop(1)) {
            val colon = line.indexOf(':')
            if (colon > 0) fields[line.substring(0, colon).trim()] = line.substring(colon + 1).trim()
        }
        val start = headEnd + HEAD_END.size
        val length = fields.entries.firstOrNull { it.key.equals("Content-Length", ignoreCase = true) }?.value?.toLongOrNull()
        val chunked = fields.entries.any { it.key.equals("Transfer-Encoding", ignoreCase = true) && it.value.contains("chunked", ignoreCase = true) }
        if (length != null && length > maxBytes) throw IOException("the response exceeds $maxBytes bytes")
        val content = when {
            method.equals("HEAD", ignoreCase = true) || status == 204 || status == 304 -> ByteArray(0)
            chunked -> dechunked(bytes, start) ?: return null
            length != null -> if (bytes.size - start >= length) bytes.copyOfRange(start, start + length.toInt()) else return null
            closed -> bytes.copyOfRange(start, bytes.size)
            else -> return null
        }
        if (content.size > maxBytes) throw IOException("the response exceeds $maxBytes bytes")
        return Response(status, fields, content)
    }

    /** The chunked body starting at [start], or null while its last chunk has not arrived. */
    private fun dechunked(bytes: ByteArray, start: Int): ByteArray? {
        val out = ByteArrayOutputStream()
        var index = start
        while (true) {
            val lineEnd = indexOf(bytes, CRLF, index) ?: return null
            val size = String(bytes, index, lineEnd - index, Charsets.ISO_8859_1).substringBefore(';').trim().toIntOrNull(16)?.takeIf { it >= 0 }
                ?: throw IOException("bad chunk size")
            index = lineEnd + 2
            if (size == 0) return out.toByteArray()
            if (bytes.size - index - 2 < size) return null
            out.write(bytes, index, size)
            index += size + 2
        }
    }

    private fun settle(result: Response?, error: IOException?) {
        val closing = synchronized(lock) {
            if (response != null || failure != null) return
            response = result
            failure = error
            socket.also { socket = null }
        }
        closing?.delegate = null
        closing?.close()
        done.countDown()
    }

    private fun indexOf(bytes: ByteArray, pattern: ByteArray, from: Int): Int? {
        var i = from
        while (i <= bytes.size - pattern.size) {
            if ((pattern.indices).all { bytes[i + it] == pattern[it] }) return i
            i++
        }
        return null
    }

    private companion object {
        val CRLF = byteArrayOf(13, 10)
        val HEAD_END = byteArrayOf(13, 10, 13, 10)
        const val HEAD_LIMIT = 65536L
    }
}
