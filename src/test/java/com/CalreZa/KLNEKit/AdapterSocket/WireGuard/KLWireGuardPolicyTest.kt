package com.CalreZa.KLNEKit.AdapterSocket.WireGuard

import com.CalreZa.KLNEKit.AdapterSocket.WireGuard.BoringTun.amnezia.AmneziaConfig
import com.CalreZa.KLNEKit.Manager.KLRunManager
import com.CalreZa.KLNEKit.ProxyServer.ProxyingTestSupport
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import java.io.DataInputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.Socket
import kotlin.concurrent.thread

/**
 * The WireGuard and AmneziaWG policies, started by KLRunManager: a client's TCP (SOCKS5 CONNECT)
 * and UDP (SOCKS5 UDP ASSOCIATE) traffic to the peer's tunnel address reaches loopback echo
 * servers through a WireGuard peer on loopback; TCP runs through the lwIP bridge.
 */
class KLWireGuardPolicyTest {
    companion object {
        private val loopback = InetAddress.getByName("127.0.0.1")
        private val amnezia = AmneziaConfig.create(
            3, 40, 70, intArrayOf(15, 20, 0, 0),
            listOf("1234567", "2345678", "3456789", "4567890"), emptyList(),
        )!!
        private val wgPeer = WireGuardTestPeer()
        private val awgPeer = WireGuardTestPeer(amnezia)
        private val wgTcpEcho = ProxyingTestSupport.newEcho()
        private val awgTcpEcho = ProxyingTestSupport.newEcho()
        private val wgUdpEcho = udpEcho()
        private val awgUdpEcho = udpEcho()
        private lateinit var ports: ProxyingTestSupport.Ports

        private fun udpEcho(): Int {
            val socket = DatagramSocket(0, loopback)
            thread(isDaemon = true) {
                while (true) {
                    val packet = DatagramPacket(ByteArray(2048), 2048)
                    runCatching { socket.receive(packet) }.getOrNull() ?: break
                    socket.send(DatagramPacket(packet.data.copyOf(packet.length), packet.length, packet.socketAddress))
                }
            }
            return socket.localPort
        }

        @BeforeClass @JvmStatic
        fun start() {
            ports = ProxyingTestSupport.startEngine(
                proxy = """
                    wg = wireguard, section-name = wg0
                    awg = amneziawg, section-name = awg0
                """.trimIndent(),
                rule = """
                    DST-PORT,$wgTcpEcho,wg
                    DST-PORT,$wgUdpEcho,wg
                    DST-PORT,$awgTcpEcho,awg
                    DST-PORT,$awgUdpEcho,awg
                    FINAL,DIRECT
                """.trimIndent(),
                extra = """
                    [WireGuard wg0]
                    private-key = ${wgPeer.clientPrivateKeyBase64}
                    self-ip = 10.0.0.2
                    peer = (public-key = ${wgPeer.publicKeyBase64}, endpoint = 127.0.0.1:${wgPeer.port})

                    [AmneziaWG awg0]
                    private-key = ${awgPeer.clientPrivateKeyBase64}
                    self-ip = 10.0.0.2
                    jc = 3
                    jmin = 40
                    jmax = 70
                    s1 = 15
                    s2 = 20
                    h1 = 1234567
                    h2 = 2345678
                    h3 = 3456789
                    h4 = 4567890
                    peer = (public-key = ${awgPeer.publicKeyBase64}, endpoint = 127.0.0.1:${awgPeer.port})
                """.trimIndent(),
            )
        }

        @AfterClass @JvmStatic
        fun stop() {
            KLRunManager.stop()
            wgPeer.close()
            awgPeer.close()
        }

        private fun socksUdpEcho(socksPort: Int, host: String, port: Int, text: String): String {
            Socket(loopback, socksPort).use { control ->
                control.soTimeout = 20_000
                val input = DataInputStream(control.getInputStream())
                val output = control.getOutputStream()
                output.write(byteArrayOf(5, 1, 0))
                input.readUnsignedByte(); input.readUnsignedByte()
                output.write(byteArrayOf(5, 3, 0, 1, 0, 0, 0, 0, 0, 0))
                input.readUnsignedByte(); input.readUnsignedByte(); input.readUnsignedByte(); input.readUnsignedByte()
                val relayHost = InetAddress.getByAddress(ByteArray(4).also { input.readFully(it) })
                val relayPort = input.readUnsignedShort()
                DatagramSocket(0, loopback).use { client ->
                    client.soTimeout = 20_000
                    val address = InetAddress.getByName(host).address
                    val header = byteArrayOf(0, 0, 0, 1) + address + byteArrayOf((port shr 8).toByte(), port.toByte())
                    val payload = text.toByteArray()
                    val answer = DatagramPacket(ByteArray(2048), 2048)
                    // The first datagram may wait for the handshake; resend until an answer comes.
                    repeat(5) {
                        client.send(DatagramPacket(header + payload, header.size + payload.size, relayHost, relayPort))
                        if (runCatching { client.soTimeout = 4_000; client.receive(answer) }.isSuccess) {
                            val data = answer.data.copyOf(answer.length)
                            return String(data.copyOfRange(10, data.size))
                        }
                    }
                    return ""
                }
            }
        }
    }

    private fun tcpEcho(peer: WireGuardTestPeer, echoPort: Int, text: String) {
        val (socket, reply) = ProxyingTestSupport.socks5Connect(ports.socks, peer.tunnelAddress, echoPort)
        socket.use {
            assertEquals(0, reply)
            assertEquals(text, ProxyingTestSupport.echoOnce(it, text))
        }
    }

    @Test
    fun wireGuardCarriesTcpAndUdpToThePeer() {
        tcpEcho(wgPeer, wgTcpEcho, "over wireguard")
        assertEquals("wg datagram", socksUdpEcho(ports.socks, wgPeer.tunnelAddress, wgUdpEcho, "wg datagram"))
        assertTrue(wgPeer.decryptedPackets > 0)
    }

    @Test
    fun amneziaWGCarriesTcpAndUdpWithObfuscatedHeaders() {
        tcpEcho(awgPeer, awgTcpEcho, "over amneziawg")
        assertEquals("awg datagram", socksUdpEcho(ports.socks, awgPeer.tunnelAddress, awgUdpEcho, "awg datagram"))
        assertTrue(awgPeer.decryptedPackets > 0)
    }
}
