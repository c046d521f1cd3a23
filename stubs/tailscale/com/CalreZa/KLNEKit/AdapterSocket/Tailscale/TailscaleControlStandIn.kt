package com.CalreZa.KLNEKit.AdapterSocket.Tailscale

import com.google.gson.Gson
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.time.Instant
import java.util.Base64
import kotlin.concurrent.thread

/**
 * STAND-IN, not the real thing: a plain Tailscale control server on loopback for tests. The real
 * coordination server commands other machines and is not rebuilt; this one only lets the engine's
 * control client run its protocol against this machine. It serves `GET /key`, upgrades
 * `POST /ts2021` to a Noise session (the tree's own [FakeTailscaleControlServer] responder), and
 * answers HTTP/2 requests inside it: `/machine/register` authorizes every node and `/machine/map`
 * streams one netmap naming the node itself, the [peers] it was given and a one-region DERP map
 * pointing at [derpPort] on loopback.
 */
class TailscaleControlStandIn(
    private val derpPort: Int,
    private val peers: List<Map<String, Any?>>,
    private val tailnetDomain: String = "tail.example",
) {
    private val server = ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))
    private val noiseKey = FakeTailscaleControlServer().machineKeyPair
    val url: String get() = "http://127.0.0.1:${server.localPort}"

    /** Node keys (hex) of the nodes that registered, in order. */
    val registeredNodeKeys: MutableList<String> = java.util.concurrent.CopyOnWriteArrayList()

    init {
        thread(isDaemon = true, name = "tailscale-control-stand-in") {
            while (true) {
                val client = runCatching { server.accept() }.getOrNull() ?: break
                thread(isDaemon = true) { client.use { runCatching { serve(it) } } }
            }
        }
    }

    fun close() = server.close()

    private fun serve(socket: Socket) {
        val input = socket.getInputStream()
        val output = socket.getOutputStream()
        val head = readHead(input)
        val requestLine = head.substringBefore("\r\n")
        if (requestLine.startsWith("GET ") && requestLine.contains("/key")) {
            val body = Gson().toJson(mapOf("publicKey" to noiseKey.publicPrefixedHex)).toByteArray()
            output.write("HTTP/1.1 200 OK\r\nContent-Type: application/json\r\nContent-Length: ${body.size}\r\nConnection: close\r\n\r\n".toByteArray() + body)
            output.flush()
            return
        }
        val handshake = head.lines().firstOrNull { it.startsWith("X-Tailscale-Handshake:", ignoreCase = true) }
            ?.substringAfter(':')?.trim() ?: return
        val responder = KLTailscaleNoise.responder(noiseKey.privateRaw, FakeTailscaleControlServer.CAP_VER)
        val message2 = responder.readMessage1AndWriteMessage2(Base64.getDecoder().decode(handshake))
        // The early-noise frame: magic FF FF FF 'T' 'S', a big-endian length, then JSON.
        val early = "{}".toByteArray()
        val earlyFrame = byteArrayOf(-1, -1, -1, 'T'.code.toByte(), 'S'.code.toByte(), 0, 0, 0, early.size.toByte()) + early
        output.write("HTTP/1.1 101 Switching Protocols\r\nUpgrade: tailscale-control-protocol\r\nConnection: upgrade\r\n\r\n".toByteArray())
        output.write(message2)
        output.write(responder.encrypt(earlyFrame))
        output.flush()
        H2Session(responder, output).run(input)
    }

    /** The server side of HTTP/2 inside the Noise session; one request per stream. */
    private inner class H2Session(private val noise: KLTailscaleNoise, private val output: OutputStream) {
        private val plain = ByteArrayOutputStream()
        private val headers = HashMap<Int, Map<String, String>>()
        private val bodies = HashMap<Int, ByteArrayOutputStream>()
        private var prefaceSeen = false

        fun run(input: InputStream) {
            send(4, 0, 0, ByteArray(0))
            val buffer = ByteArray(16384)
            while (true) {
                val n = input.read(buffer)
                if (n < 0) return
                val decrypted = noise.decrypt(buffer.copyOf(n)) ?: continue
                plain.write(decrypted)
                drain()
            }
        }

        private fun drain() {
            var data = plain.toByteArray()
            if (!prefaceSeen) {
                if (data.size < 24) return
                data = data.copyOfRange(24, data.size)
                prefaceSeen = true
            }
            var offset = 0
            while (offset + 9 <= data.size) {
                val length = ((data[offset].toInt() and 0xFF) shl 16) or ((data[offset + 1].toInt() and 0xFF) shl 8) or (data[offset + 2].toInt() and 0xFF)
                if (offset + 9 + length > data.size) break
                val type = data[offset + 3].toInt() and 0xFF
                val flags = data[offset + 4].toInt() and 0xFF
                val stream = ((data[offset + 5].toInt() and 0x7F) shl 24) or ((data[offset + 6].toInt() and 0xFF) shl 16) or
                    ((data[offset + 7].toInt() and 0xFF) shl 8) or (data[offset + 8].toInt() and 0xFF)
                frame(type, flags, stream, data.copyOfRange(offset + 9, offset + 9 + length))
                offset += 9 + length
            }
            plain.reset()
            plain.write(data, offset, data.size - offset)
        }

        private fun frame(type: Int, flags: Int, stream: Int, payload: ByteArray) {
            when (type) {
                1 -> {
                    headers[stream] = KLTailscaleHpack.decode(payload)
                    if (flags and 0x01 != 0) respond(stream)
                }
                0 -> {
                    bodies.getOrPut(stream) { ByteArrayOutputStream() }.write(payload)
                    if (flags and 0x01 != 0) respond(stream)
                }
                4 -> if (flags and 0x01 == 0) send(4, 0x01, 0, ByteArray(0))
                6 -> if (flags and 0x01 == 0) send(6, 0x01, 0, payload)
            }
        }

        @Suppress("UNCHECKED_CAST")
        private fun respond(stream: Int) {
            val path = headers[stream]?.get(":path").orEmpty()
            val request = runCatching {
                Gson().fromJson(String(bodies[stream]?.toByteArray() ?: ByteArray(0)), Map::class.java) as Map<String, Any?>
            }.getOrNull().orEmpty()
            send(1, 0x04, stream, KLTailscaleHpack.encode(listOf(":status" to "200", "content-type" to "application/json")))
            when {
                path.endsWith("/machine/register") -> {
                    (request["NodeKey"] as? String)?.substringAfter(':')?.let { registeredNodeKeys.add(it) }
                    send(0, 0x01, stream, Gson().toJson(mapOf("MachineAuthorized" to true, "User" to mapOf("ID" to 1))).toByteArray())
                }
                path.endsWith("/machine/map") && request["Stream"] == true -> {
                    val json = Gson().toJson(netmap(request["NodeKey"] as? String ?: "")).toByteArray()
                    val length = byteArrayOf(json.size.toByte(), (json.size ushr 8).toByte(), (json.size ushr 16).toByte(), (json.size ushr 24).toByte())
                    // The stream stays open, as the real server keeps it for later updates.
                    send(0, 0, stream, length + json)
                }
                else -> send(0, 0x01, stream, ByteArray(0))
            }
        }

        private fun netmap(nodeKey: String): Map<String, Any?> = mapOf(
            "Node" to mapOf(
                "ID" to 1, "StableID" to "self", "Name" to "self.$tailnetDomain.", "Key" to nodeKey,
                "Addresses" to listOf("100.64.0.1/32"), "HomeDERP" to 1, "Online" to true,
            ),
            "Peers" to peers,
            "DERPMap" to mapOf(
                "Regions" to mapOf(
                    "1" to mapOf(
                        "RegionID" to 1, "RegionCode" to "loop", "RegionName" to "loopback",
                        "Nodes" to listOf(
                            mapOf(
                                "Name" to "1a", "RegionID" to 1, "HostName" to "127.0.0.1", "IPv4" to "127.0.0.1",
                                "DERPPort" to derpPort, "InsecureForTests" to true,
                            ),
                        ),
                    ),
                ),
            ),
            "DNSConfig" to mapOf("Domains" to listOf(tailnetDomain)),
            "PacketFilter" to listOf(mapOf("SrcIPs" to listOf("*"), "DstPorts" to listOf(mapOf("IP" to "*", "Ports" to mapOf("First" to 0, "Last" to 65535))))),
            "ControlTime" to Instant.now().toString(),
        )

        private fun send(type: Int, flags: Int, stream: Int, payload: ByteArray) = synchronized(output) {
            val frame = ByteArray(9 + payload.size)
            frame[0] = (payload.size ushr 16).toByte(); frame[1] = (payload.size ushr 8).toByte(); frame[2] = payload.size.toByte()
            frame[3] = type.toByte(); frame[4] = flags.toByte()
            frame[5] = (stream ushr 24).toByte(); frame[6] = (stream ushr 16).toByte(); frame[7] = (stream ushr 8).toByte(); frame[8] = stream.toByte()
            payload.copyInto(frame, 9)
            output.write(noise.encrypt(frame))
            output.flush()
        }
    }

    private fun readHead(input: InputStream): String {
        val head = StringBuilder()
        while (!head.endsWith("\r\n\r\n")) {
            val byte = input.read()
            if (byte < 0) break
            head.append(byte.toChar())
        }
        return head.toString()
    }
}

/**
 * STAND-IN, not the real thing: a plain DERP relay on loopback for tests (no TLS; the stand-in
 * control server marks its node InsecureForTests). It answers the `/derp` upgrade, runs the
 * ServerKey / ClientInfo / ServerInfo handshake with a NaCl box, forwards SendPacket frames to
 * the connected client with that node key as RecvPacket frames, and answers pings.
 */
class TailscaleDERPStandIn {
    private val server = ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))
    private val key = KLTailscaleKey.generate(KLTailscaleKeyType.Node)
    private val clients = java.util.concurrent.ConcurrentHashMap<String, OutputStream>()
    val port: Int get() = server.localPort

    /** Packets relayed between clients. */
    @Volatile var relayed = 0

    init {
        thread(isDaemon = true, name = "tailscale-derp-stand-in") {
            while (true) {
                val client = runCatching { server.accept() }.getOrNull() ?: break
                thread(isDaemon = true) { client.use { runCatching { serve(it) } } }
            }
        }
    }

    fun close() = server.close()

    private fun serve(socket: Socket) {
        val input = DataInputStream(socket.getInputStream())
        val output = socket.getOutputStream()
        val head = StringBuilder()
        while (!head.endsWith("\r\n\r\n")) head.append(input.read().takeIf { it >= 0 }?.toChar() ?: return)
        output.write("HTTP/1.1 101 Switching Protocols\r\nUpgrade: DERP\r\nConnection: Upgrade\r\n\r\n".toByteArray())
        val magic = byteArrayOf('D'.code.toByte(), 'E'.code.toByte(), 'R'.code.toByte(), 'P'.code.toByte(), 0xF0.toByte(), 0x9F.toByte(), 0x94.toByte(), 0x91.toByte())
        output.write(KLTailscaleDERPFrameCodec.encode(1, magic + key.publicRaw))
        output.flush()
        val (type, info) = KLTailscaleDERPFrameCodec.decode(input)
        if (type != 2 || info.size < 56) return
        val clientKey = info.copyOfRange(0, 32)
        KLTailscaleNaClBox.open(info.copyOfRange(56, info.size), info.copyOfRange(32, 56), clientKey, key.privateRaw) ?: return
        val nonce = KLTailscaleNaClBox.randomNonce()
        write(output, 3, nonce + KLTailscaleNaClBox.box("{}".toByteArray(), nonce, clientKey, key.privateRaw))
        val clientHex = KLTailscaleKey.encodeHex(clientKey)
        clients[clientHex] = output
        try {
            while (true) {
                val (frameType, payload) = KLTailscaleDERPFrameCodec.decode(input)
                when (frameType) {
                    4 -> if (payload.size >= 32) {
                        val target = clients[KLTailscaleKey.encodeHex(payload.copyOfRange(0, 32))] ?: continue
                        relayed++
                        write(target, 5, clientKey + payload.copyOfRange(32, payload.size))
                    }
                    18 -> write(output, 19, payload)
                }
            }
        } finally {
            clients.remove(clientHex, output)
        }
    }

    private fun write(output: OutputStream, type: Int, payload: ByteArray) = synchronized(output) {
        output.write(KLTailscaleDERPFrameCodec.encode(type, payload))
        output.flush()
    }
}
