package com.CalreZa.KLNEKit.AdapterSocket.Tailscale

import com.CalreZa.KLNEKit.AdapterSocket.WireGuard.BoringTun.crypto.SecureBuffer
import com.CalreZa.KLNEKit.AdapterSocket.WireGuard.BoringTun.noise.NoiseTunnel
import com.CalreZa.KLNEKit.AdapterSocket.WireGuard.BoringTun.noise.TunnelResult
import com.CalreZa.KLNEKit.AdapterSocket.WireGuard.LoopbackIPForwarder
import com.CalreZa.KLNEKit.Controller.KLControllerServer
import com.CalreZa.KLNEKit.DNS.KLDNSManager
import com.CalreZa.KLNEKit.Manager.KLRunManager
import com.CalreZa.KLNEKit.Manager.KLTailscaleRuntimeManager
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

/**
 * The Tailscale policy, started by KLRunManager with a [Tailscale] section whose control server is
 * the loopback stand-in (stubs/tailscale): the node registers, takes its netmap, reaches the peer
 * through the stand-in DERP relay, answers the peer's MagicDNS name, and sends other traffic
 * through the peer as its exit node.
 */
class KLTailscalePolicyTest {
    /** The tailnet peer: a DERP client of its own, the tree's NoiseTunnel, and a loopback forwarder. */
    class Peer(derpPort: Int) {
        val nodeKey = KLTailscaleKey.generate(KLTailscaleKeyType.Node)
        val discoKey = KLTailscaleKey.generate(KLTailscaleKeyType.Disco)
        private val derp = KLTailscaleDERPClient("127.0.0.1", derpPort, false, nodeKey)
        private val lock = Any()
        private var tunnel: NoiseTunnel? = null
        private var engineKey: ByteArray? = null
        private val forwarder = LoopbackIPForwarder { packet -> sendToEngine(packet) }
        val packets: Int get() = forwarder.packets

        init {
            derp.setPacketHandler { source, packet -> receive(source, packet) }
            derp.connect()
        }

        private fun receive(source: ByteArray, packet: ByteArray) {
            if (KLTailscaleDisco.isDiscoPacket(packet)) return
            val ip = ArrayList<ByteArray>()
            synchronized(lock) {
                val t = tunnel ?: NoiseTunnel(
                    SecureBuffer.copy(nodeKey.privateRaw), nodeKey.publicRaw, source, null, 0, 9u, null, null,
                ).also { tunnel = it; engineKey = source }
                val buffer = ByteArray(65600)
                var result = t.decapsulate(null, packet, buffer)
                while (true) {
                    when (result) {
                        is TunnelResult.WriteToNetwork -> derp.sendPacket(source, result.data)
                        is TunnelResult.WriteToTunnelV4 -> ip.add(result.data)
                        else -> Unit
                    }
                    if (result !is TunnelResult.WriteToNetwork) break
                    result = t.decapsulate(null, ByteArray(0), buffer)
                }
            }
            ip.forEach { forwarder.onPacket(it) }
        }

        private fun sendToEngine(packet: ByteArray) = synchronized(lock) {
            val result = tunnel?.encapsulate(packet, ByteArray(65600))
            if (result is TunnelResult.WriteToNetwork) derp.sendPacket(engineKey!!, result.data)
        }

        fun close() = derp.close()
    }

    companion object {
        private val loopback = InetAddress.getByName("127.0.0.1")
        private val derp = TailscaleDERPStandIn()
        private val peer = Peer(derp.port)
        private val control = TailscaleControlStandIn(
            derp.port,
            listOf(
                mapOf(
                    "ID" to 2, "StableID" to "peer", "Name" to "peer.tail.example.",
                    "Key" to peer.nodeKey.publicPrefixedHex, "DiscoKey" to peer.discoKey.publicPrefixedHex,
                    "Addresses" to listOf("100.64.0.2/32"), "AllowedIPs" to listOf("100.64.0.2/32", "0.0.0.0/0", "::/0"),
                    "Endpoints" to emptyList<String>(), "HomeDERP" to 1, "Online" to true,
                ),
            ),
        )
        private val tcpEcho = ProxyingTestSupport.newEcho()
        private val exitEcho = ProxyingTestSupport.newEcho()
        private val udpEcho = ProxyingTestSupport.udpEcho.localPort
        private lateinit var ports: ProxyingTestSupport.Ports

        @BeforeClass @JvmStatic
        fun start() {
            ports = ProxyingTestSupport.startEngine(
                rule = """
                    IP-CIDR,100.64.0.0/10,TAILSCALE,no-resolve
                    IP-CIDR,198.51.100.0/24,TAILSCALE,no-resolve
                    FINAL,DIRECT
                """.trimIndent(),
                extra = """
                    [Tailscale]
                    control-server = ${control.url}
                    auth-key = tskey-auth-test
                    hostname = klnekit-test
                    exit-node = peer
                """.trimIndent(),
            )
        }

        @AfterClass @JvmStatic
        fun stop() {
            KLRunManager.stop()
            peer.close()
            control.close()
            derp.close()
        }

        /** An A query to the engine's DNS listener; returns the first answer's address. */
        private fun resolve(name: String): String? {
            val port = KLDNSManager.lastStartedDNSPort
            val question = name.split('.').flatMap { listOf(it.length.toByte()) + it.toByteArray().toList() } + listOf(0.toByte())
            val query = byteArrayOf(0x12, 0x34, 1, 0, 0, 1, 0, 0, 0, 0, 0, 0) + question.toByteArray() + byteArrayOf(0, 1, 0, 1)
            DatagramSocket().use { socket ->
                socket.soTimeout = 5_000
                socket.send(DatagramPacket(query, query.size, loopback, port))
                val answer = DatagramPacket(ByteArray(512), 512)
                socket.receive(answer)
                val data = answer.data.copyOf(answer.length)
                if (((data[6].toInt() and 0xFF) shl 8 or (data[7].toInt() and 0xFF)) == 0) return null
                // The answer's RDATA is its last four bytes for a single A record.
                return InetAddress.getByAddress(data.copyOfRange(data.size - 4, data.size)).hostAddress
            }
        }
    }

    private fun tcpEchoThrough(host: String, port: Int, text: String) {
        val (socket, reply) = ProxyingTestSupport.socks5Connect(ports.socks, host, port)
        socket.use {
            assertEquals(0, reply)
            assertEquals(text, ProxyingTestSupport.echoOnce(it, text))
        }
    }

    @Test
    fun registersTakesTheNetmapAndReachesThePeerThroughDERP() {
        // The first connection starts the engine and waits for its netmap.
        tcpEchoThrough("100.64.0.2", tcpEcho, "tailnet tcp")
        assertEquals(1, control.registeredNodeKeys.size)
        val engine = KLTailscaleRuntimeManager.INSTANCE.activeEngine()!!
        assertEquals(KLTailscaleEngineState.Running, engine.state)
        assertEquals(listOf("peer"), engine.nodeSummaries().map { it.hostName })
        val status = KLControllerServer.handleInProcessAPI("GET", "/api/tailscale", ByteArray(0)).body as Map<*, *>
        assertEquals("running", (status["data"] as Map<*, *>)["state"])
        assertEquals(listOf("peer"), ((status["data"] as Map<*, *>)["peers"] as List<*>).map { (it as Map<*, *>)["hostName"] })
        assertTrue(derp.relayed > 0 && peer.packets > 0)

        Socket(loopback, ports.socks).use { control ->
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
                val header = byteArrayOf(0, 0, 0, 1, 100, 64, 0, 2, (udpEcho shr 8).toByte(), udpEcho.toByte())
                val payload = "tailnet udp".toByteArray()
                client.send(DatagramPacket(header + payload, header.size + payload.size, relayHost, relayPort))
                val answer = DatagramPacket(ByteArray(2048), 2048)
                client.receive(answer)
                assertEquals("tailnet udp", String(answer.data.copyOfRange(10, answer.length)))
            }
        }
    }

    @Test
    fun answersMagicDNSNamesAndUsesTheExitNode() {
        tcpEchoThrough("100.64.0.2", tcpEcho, "warm up")
        assertEquals("100.64.0.2", resolve("peer.tail.example"))
        // 198.51.100.7 is outside the tailnet; the exit node peer carries it.
        tcpEchoThrough("198.51.100.7", exitEcho, "via exit node")
        assertTrue(KLRunManager.updateTailscaleExitNode("peer.tail.example"))
        assertEquals("peer.tail.example", KLTailscaleRuntimeManager.INSTANCE.activeFactory()!!.currentExitNode)
    }
}
