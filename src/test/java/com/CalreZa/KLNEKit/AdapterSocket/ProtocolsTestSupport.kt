package com.CalreZa.KLNEKit.AdapterSocket

import java.io.DataInputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.Socket
import kotlin.concurrent.thread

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
}
