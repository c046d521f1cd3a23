package com.CalreZa.KLNEKit.AdapterSocket

import com.CalreZa.KLNEKit.ProxyServer.ProxyingTestSupport
import java.io.DataInputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals

/** Helpers the protocol tests share beside proxying's ProxyingTestSupport. */
internal object ProtocolsTestSupport {
    private val loopback = InetAddress.getByName("127.0.0.1")

    /** A UDP echo of its own, so that a rule can send its datagrams through one policy. */
    fun newUDPEcho(): DatagramSocket = DatagramSocket(0, loopback).also { socket ->
        thread(isDaemon = true, name = "test-protocols-udp-echo") {
            val buffer = ByteArray(65535)
            while (true) {
                val packet = DatagramPacket(buffer, buffer.size)
                runCatching { socket.receive(packet) }.getOrNull() ?: break
                socket.send(DatagramPacket(packet.data.copyOf(packet.length), packet.length, packet.socketAddress))
            }
        }
    }

    /**
     * One datagram through the engine's SOCKS5 UDP relay (UDP ASSOCIATE on [socksPort]) to
     * 127.0.0.1:[target]; returns the answer's payload.
     */
    fun udpExchange(socksPort: Int, target: Int, text: String): String {
        Socket(loopback, socksPort).use { control ->
            control.soTimeout = 10_000
            val input = DataInputStream(control.getInputStream())
            val output = control.getOutputStream()
            output.write(byteArrayOf(5, 1, 0))
            input.readFully(ByteArray(2))
            output.write(byteArrayOf(5, 3, 0, 1, 0, 0, 0, 0, 0, 0))
            check(input.readUnsignedByte() == 5)
            check(input.readUnsignedByte() == 0) { "UDP ASSOCIATE refused" }
            input.readUnsignedByte()
            input.readUnsignedByte()
            val relayHost = InetAddress.getByAddress(ByteArray(4).also { input.readFully(it) })
            val relayPort = input.readUnsignedShort()
            DatagramSocket(0, loopback).use { client ->
                client.soTimeout = 10_000
                val header = byteArrayOf(0, 0, 0, 1, 127, 0, 0, 1, (target shr 8).toByte(), target.toByte())
                val payload = text.toByteArray()
                client.send(DatagramPacket(header + payload, header.size + payload.size, relayHost, relayPort))
                val answer = DatagramPacket(ByteArray(2048), 2048)
                client.receive(answer)
                return String(answer.data, 10, answer.length - 10)
            }
        }
    }

    /**
     * A mux peer behind a protocol server: it reads one [layout] of frames, as the engine's framers
     * write them (RawSocket/Mux: KLXTLSMuxFramer for VLESS, KLSMUXFramer for VMess, the generic one
     * for the rest), counts the streams opened, echoes each stream's DATA on that stream and answers
     * FIN with FIN.
     */
    class MuxEcho(private val layout: Layout) {
        enum class Layout { XTLS, SMUX, Generic }

        private val server = ServerSocket(0, 50, loopback)
        val port: Int get() = server.localPort
        val connections = AtomicInteger()
        val streams = AtomicInteger()

        init {
            thread(isDaemon = true, name = "test-mux-echo") {
                while (true) {
                    val client = runCatching { server.accept() }.getOrNull() ?: break
                    thread(isDaemon = true) { client.use { runCatching { serve(it) } } }
                }
            }
        }

        private fun serve(socket: Socket) {
            connections.incrementAndGet()
            val input = DataInputStream(socket.getInputStream())
            val output = socket.getOutputStream()
            while (true) {
                // Normalised type: 1 SYN, 2 DATA, 3 FIN, 0 anything else.
                val (type, stream, payload) = when (layout) {
                    Layout.XTLS -> {
                        val length = input.readUnsignedShort()
                        val stream = input.readUnsignedByte()
                        val type = when (input.readUnsignedByte()) { 1, 2 -> 2; 3 -> 1; 5 -> 3; else -> 0 }
                        Triple(type, stream, ByteArray(length - 2).also { input.readFully(it) })
                    }
                    Layout.SMUX -> {
                        val type = input.readUnsignedByte().takeIf { it in 1..3 } ?: 0
                        val stream = input.readUnsignedShort()
                        Triple(type, stream, ByteArray(input.readUnsignedShort()).also { input.readFully(it) })
                    }
                    Layout.Generic -> {
                        val length = input.readUnsignedShort()
                        val type = input.readUnsignedByte().takeIf { it in 1..3 } ?: 0
                        val stream = input.readUnsignedShort()
                        Triple(type, stream, ByteArray(length - 3).also { input.readFully(it) })
                    }
                }
                when (type) {
                    1 -> streams.incrementAndGet()
                    2, 3 -> output.write(frame(type, stream, if (type == 2) payload else ByteArray(0)))
                }
                output.flush()
            }
        }

        private fun frame(type: Int, stream: Int, payload: ByteArray): ByteArray = when (layout) {
            Layout.XTLS -> byteArrayOf(((payload.size + 2) shr 8).toByte(), (payload.size + 2).toByte(), stream.toByte(), if (type == 2) 2 else 5)
            Layout.SMUX -> byteArrayOf(type.toByte(), (stream shr 8).toByte(), stream.toByte(), (payload.size shr 8).toByte(), payload.size.toByte())
            Layout.Generic -> byteArrayOf(((payload.size + 3) shr 8).toByte(), (payload.size + 3).toByte(), type.toByte(), (stream shr 8).toByte(), stream.toByte())
        } + payload
    }

    /**
     * Two SOCKS5 connections at once through a mux policy to [echo]: both carry data, and the second
     * rides the first one's pooled connection as a stream of its own.
     */
    fun twoMuxedConnections(socksPort: Int, echo: MuxEcho) {
        val (a, firstReply) = ProxyingTestSupport.socks5Connect(socksPort, "127.0.0.1", echo.port)
        a.use {
            assertEquals(0, firstReply)
            assertEquals("first stream", ProxyingTestSupport.echoOnce(a, "first stream"))
            val (b, secondReply) = ProxyingTestSupport.socks5Connect(socksPort, "127.0.0.1", echo.port)
            b.use {
                assertEquals(0, secondReply)
                assertEquals("second stream", ProxyingTestSupport.echoOnce(b, "second stream"))
                assertEquals("first again", ProxyingTestSupport.echoOnce(a, "first again"))
            }
        }
    }
}
