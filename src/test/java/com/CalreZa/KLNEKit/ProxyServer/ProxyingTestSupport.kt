package com.CalreZa.KLNEKit.ProxyServer

import com.CalreZa.KLNEKit.Configurations.KLConfiguration
import com.CalreZa.KLNEKit.Configurations.KLPath
import com.CalreZa.KLNEKit.Manager.KLRunManager
import com.CalreZa.KLNEKit.SSL.TestCertificates
import java.io.DataInputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.ServerSocket
import kotlin.random.Random
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.file.Files
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.SSLServerSocket
import kotlin.concurrent.thread

/**
 * Loopback peers for the proxying tests: a TCP and a UDP echo server, a small HTTP origin, and
 * upstream SOCKS5 and HTTP CONNECT proxies with credentials; plus an engine start and the two
 * client handshakes.
 */
internal object ProxyingTestSupport {
    private val loopback: InetAddress = InetAddress.getByName("127.0.0.1")

    /**
     * A free port below the range the system hands out to outgoing connections, so that none of the
     * engine's own connections (a group's probe) takes it before the engine listens on it.
     */
    fun freePort(): Int = generateSequence { Random.nextInt(20000, 32000) }.first { port -> runCatching { ServerSocket(port).close() }.isSuccess }

    class Ports(val http: Int, val socks: Int)

    /** Starts the engine on loopback listeners with the given sections. */
    fun startEngine(proxy: String = "", group: String = "", rule: String = "FINAL, DIRECT", extra: String = ""): Ports {
        val dir = Files.createTempDirectory("kl-proxying").toFile()
        KLRunManager.globalPath = KLPath("test").apply {
            configContentPath(dir.absolutePath)
            configTmpPath(dir.absolutePath)
            configShareParentPath(dir.absolutePath)
        }
        val ports = Ports(freePort(), freePort())
        val text = """
            [General]
            loglevel = notify
            interface = 127.0.0.1
            port = ${ports.http}
            socks-interface = 127.0.0.1
            socks-port = ${ports.socks}
            dns-server = 127.0.0.1:${freePort()}

            [Proxy]
            $proxy

            [Proxy Group]
            $group

            [Rule]
            $rule

            $extra
        """.trimIndent()
        val configuration = KLConfiguration(content = text).apply { dnsPort = freePort() }
        KLRunManager.startWithConfiguration(configuration)
        return ports
    }

    private fun serve(server: ServerSocket, name: String, handle: (Socket) -> Unit) {
        thread(isDaemon = true, name = name) {
            while (true) {
                val client = runCatching { server.accept() }.getOrNull() ?: break
                thread(isDaemon = true, name = "$name-client") { client.use { runCatching { handle(it) } } }
            }
        }
    }

    /** A new echo server (each route of a test gets its own port); returns its port. */
    fun newEcho(): Int {
        val server = ServerSocket(0, 50, loopback)
        serve(server, "test-echo") { client -> client.getInputStream().copyTo(client.getOutputStream(), 1) }
        return server.localPort
    }

    /** Echoes every datagram back to its sender. */
    val udpEcho: DatagramSocket = DatagramSocket(0, loopback).also { socket ->
        thread(isDaemon = true, name = "test-udp-echo") {
            val buffer = ByteArray(65535)
            while (true) {
                val packet = DatagramPacket(buffer, buffer.size)
                runCatching { socket.receive(packet) }.getOrNull() ?: break
                socket.send(DatagramPacket(packet.data.copyOf(packet.length), packet.length, packet.socketAddress))
            }
        }
    }

    /** The request heads the HTTP origin received, in order. */
    val originRequests = CopyOnWriteArrayList<String>()

    /** Answers every request with 200 and the body "origin", then closes. */
    val origin: ServerSocket = ServerSocket(0, 50, loopback).also { server ->
        serve(server, "test-origin") { client ->
            originRequests.add(readHead(client.getInputStream()))
            client.getOutputStream().write(
                "HTTP/1.1 200 OK\r\nContent-Type: text/plain\r\nContent-Length: 6\r\nConnection: close\r\n\r\norigin".toByteArray(),
            )
            client.getOutputStream().flush()
        }
    }

    fun readHead(input: InputStream): String {
        val head = StringBuilder()
        while (!head.endsWith("\r\n\r\n")) {
            val byte = input.read()
            if (byte < 0) break
            head.append(byte.toChar())
        }
        return head.toString()
    }

    private fun relay(a: Socket, b: Socket) {
        thread(isDaemon = true) { runCatching { a.getInputStream().copyTo(b.getOutputStream(), 1) }; runCatching { b.shutdownOutput() } }
        runCatching { b.getInputStream().copyTo(a.getOutputStream(), 1) }
    }

    /** The target ports of the connections an upstream proxy carried (probes pass through it too). */
    class Upstream(val server: ServerSocket) {
        val carried = CopyOnWriteArrayList<Int>()
        val port: Int get() = server.localPort
    }

    /** A listening socket, plain or TLS with a leaf for 127.0.0.1 from the tests' CA. */
    private fun listener(tls: Boolean): ServerSocket =
        if (tls) TestCertificates.serverContext("127.0.0.1").serverSocketFactory.createServerSocket(0, 50, loopback)
        else ServerSocket(0, 50, loopback)

    /** A SOCKS5 server taking username/password (RFC 1929) and CONNECT; over TLS for SOCKS5-TLS. */
    fun socks5Upstream(user: String, password: String, tls: Boolean = false): Upstream {
        val upstream = Upstream(listener(tls))
        serve(upstream.server, "test-socks5-upstream") { client ->
            val input = DataInputStream(client.getInputStream())
            val output = client.getOutputStream()
            input.readUnsignedByte()
            val methods = ByteArray(input.readUnsignedByte()).also { input.readFully(it) }
            if (2.toByte() !in methods) {
                output.write(byteArrayOf(5, 0xFF.toByte()))
                return@serve
            }
            output.write(byteArrayOf(5, 2))
            input.readUnsignedByte()
            val name = String(ByteArray(input.readUnsignedByte()).also { input.readFully(it) })
            val secret = String(ByteArray(input.readUnsignedByte()).also { input.readFully(it) })
            if (name != user || secret != password) {
                output.write(byteArrayOf(1, 1))
                return@serve
            }
            output.write(byteArrayOf(1, 0))
            input.readUnsignedByte()
            input.readUnsignedByte()
            input.readUnsignedByte()
            val host = when (input.readUnsignedByte()) {
                1 -> InetAddress.getByAddress(ByteArray(4).also { input.readFully(it) }).hostAddress
                3 -> String(ByteArray(input.readUnsignedByte()).also { input.readFully(it) })
                else -> InetAddress.getByAddress(ByteArray(16).also { input.readFully(it) }).hostAddress
            }
            val port = input.readUnsignedShort()
            Socket(host, port).use { target ->
                output.write(byteArrayOf(5, 0, 0, 1, 127, 0, 0, 1, 0, 0))
                upstream.carried.add(port)
                relay(client, target)
            }
        }
        return upstream
    }

    /** An HTTP proxy that serves CONNECT with Basic Proxy-Authorization; over TLS for HTTPS. */
    fun httpUpstream(user: String, password: String, tls: Boolean = false): Upstream {
        val upstream = Upstream(listener(tls))
        val expected = "Basic " + Base64.getEncoder().encodeToString("$user:$password".toByteArray())
        serve(upstream.server, "test-http-upstream") { client ->
            val head = readHead(client.getInputStream())
            val target = head.substringAfter("CONNECT ").substringBefore(" ")
            if (!head.lines().any { it.equals("Proxy-Authorization: $expected", ignoreCase = true) }) {
                client.getOutputStream().write("HTTP/1.1 407 Proxy Authentication Required\r\nContent-Length: 0\r\n\r\n".toByteArray())
                return@serve
            }
            Socket(target.substringBeforeLast(':'), target.substringAfterLast(':').toInt()).use { remote ->
                client.getOutputStream().write("HTTP/1.1 200 Connection Established\r\n\r\n".toByteArray())
                upstream.carried.add(remote.port)
                relay(client, remote)
            }
        }
        return upstream
    }

    /**
     * An HTTP/2 CONNECT proxy (RFC 9113 §8.5) over TLS with ALPN h2. The engine's HPACK encoder
     * writes strings raw (never Huffman), so the :authority and the Basic credentials are read as
     * text from the header block; a block without the credentials is answered with :status 407.
     */
    fun h2ConnectUpstream(user: String, password: String): Upstream {
        val server = TestCertificates.serverContext("127.0.0.1").serverSocketFactory.createServerSocket(0, 50, loopback) as SSLServerSocket
        server.sslParameters = server.sslParameters.apply { applicationProtocols = arrayOf("h2") }
        val upstream = Upstream(server)
        val expected = "Basic " + Base64.getEncoder().encodeToString("$user:$password".toByteArray())
        serve(server, "test-h2-connect-upstream") { client ->
            val input = DataInputStream(client.getInputStream())
            val output = client.getOutputStream()
            fun frame(type: Int, flags: Int, stream: Int, payload: ByteArray = ByteArray(0)) = synchronized(output) {
                output.write(ByteBuffer.allocate(9 + payload.size).put((payload.size ushr 16).toByte()).putShort(payload.size.toShort())
                    .put(type.toByte()).put(flags.toByte()).putInt(stream).put(payload).array())
                output.flush()
            }
            input.readFully(ByteArray(24))
            frame(4, 0, 0)
            val tunnels = HashMap<Int, Socket>()
            val ended = HashSet<Int>()
            while (true) {
                val length = (input.readUnsignedByte() shl 16) or input.readUnsignedShort()
                val type = input.readUnsignedByte()
                val flags = input.readUnsignedByte()
                val stream = input.readInt() and 0x7fffffff
                val payload = ByteArray(length).also { input.readFully(it) }
                when (type) {
                    0 -> if (stream in ended) frame(3, 0, stream, ByteBuffer.allocate(4).putInt(5).array()) // STREAM_CLOSED
                    else tunnels[stream]?.let { remote -> // DATA
                        remote.getOutputStream().write(payload)
                        if (length > 0) {
                            frame(8, 0, 0, ByteBuffer.allocate(4).putInt(length).array())
                            frame(8, 0, stream, ByteBuffer.allocate(4).putInt(length).array())
                        }
                        if (flags and 1 != 0) remote.shutdownOutput()
                    }
                    1 -> { // HEADERS: one CONNECT
                        val block = String(payload, Charsets.ISO_8859_1)
                        val authority = Regex("127\\.0\\.0\\.1:(\\d+)").find(block)
                        if (authority == null || !block.contains(expected)) {
                            frame(1, 5, stream, byteArrayOf(0x48, 3) + "407".toByteArray())
                            continue
                        }
                        val target = authority.groupValues[1].toInt()
                        val remote = Socket(loopback, target)
                        tunnels[stream] = remote
                        upstream.carried.add(target)
                        frame(1, 4, stream, byteArrayOf(0x88.toByte()))
                        // A CONNECT that ends its stream with the HEADERS sends nothing more.
                        if (flags and 1 != 0) ended.add(stream)
                        thread(isDaemon = true) {
                            val buffer = ByteArray(16384)
                            while (true) {
                                val count = runCatching { remote.getInputStream().read(buffer) }.getOrDefault(-1)
                                if (count < 0) break
                                runCatching { frame(0, 0, stream, buffer.copyOf(count)) }
                            }
                            runCatching { frame(0, 1, stream) }
                        }
                    }
                    3 -> tunnels.remove(stream)?.close() // RST_STREAM
                    4 -> if (flags and 1 == 0) frame(4, 1, 0) // SETTINGS
                    6 -> if (flags and 1 == 0) frame(6, 1, 0, payload) // PING
                    7 -> break // GOAWAY
                }
            }
            tunnels.values.forEach { it.close() }
        }
        return upstream
    }

    /** A SOCKS5 CONNECT through the engine; returns the socket and the reply code. */
    fun socks5Connect(socksPort: Int, host: String, port: Int): Pair<Socket, Int> {
        val socket = Socket(loopback, socksPort).apply { soTimeout = 10_000 }
        val output = socket.getOutputStream()
        val input = DataInputStream(socket.getInputStream())
        output.write(byteArrayOf(5, 1, 0))
        check(input.readUnsignedByte() == 5 && input.readUnsignedByte() == 0)
        output.write(byteArrayOf(5, 1, 0, 3, host.length.toByte()) + host.toByteArray() + byteArrayOf((port shr 8).toByte(), port.toByte()))
        // A connection the engine ends before its reply (REJECT, a failed upstream) gives -1.
        if (input.read() < 0) return socket to -1
        val reply = input.readUnsignedByte()
        input.readUnsignedByte()
        // A reply carries the bound address; only the IPv4 form is answered on loopback.
        if (input.readUnsignedByte() == 1) input.readFully(ByteArray(6))
        return socket to reply
    }

    /** An HTTP CONNECT through the engine; returns the socket and the status line. */
    fun httpConnect(httpPort: Int, host: String, port: Int): Pair<Socket, String> {
        val socket = Socket(loopback, httpPort).apply { soTimeout = 10_000 }
        socket.getOutputStream().write("CONNECT $host:$port HTTP/1.1\r\nHost: $host:$port\r\n\r\n".toByteArray())
        return socket to readHead(socket.getInputStream()).substringBefore("\r\n")
    }

    /** A plain HTTP request through the engine's HTTP proxy; returns the whole answer. */
    fun httpGet(httpPort: Int, url: String, extraHeaders: String = ""): String {
        Socket(loopback, httpPort).use { socket ->
            socket.soTimeout = 10_000
            val hostPort = url.substringAfter("://").substringBefore('/')
            socket.getOutputStream().write(
                "GET $url HTTP/1.1\r\nHost: $hostPort\r\n${extraHeaders}Connection: close\r\n\r\n".toByteArray(),
            )
            return String(socket.getInputStream().readBytes())
        }
    }

    fun echoOnce(socket: Socket, text: String): String {
        val output: OutputStream = socket.getOutputStream()
        output.write(text.toByteArray())
        output.flush()
        val buffer = ByteArray(text.length)
        DataInputStream(socket.getInputStream()).readFully(buffer)
        return String(buffer)
    }
}
