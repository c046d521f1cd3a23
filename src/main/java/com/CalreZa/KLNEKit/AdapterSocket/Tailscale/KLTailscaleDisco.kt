/*
 * Builds and opens disco packets and converts each message class to and from its plaintext
 * payload. encode serializes with encodeInnerPayload, seals the bytes with KLTailscaleNaClBox
 * under a fresh nonce and prepends the magic, our derived public key and the nonce. decode checks
 * the header, filters the sender, opens the box and parses with decodeInnerPayload. Each private
 * writer has a reader with the same big-endian field order, so the two must change together.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Tailscale

import org.bouncycastle.crypto.params.X25519PrivateKeyParameters

/**
 * Derive the Disco public key from a private key.
 *
 * The key is read as 32 bytes starting at offset 0 of [privateKeyBytes].
 */
internal fun KLTailscaleDiscoKeyPub(privateKeyBytes: ByteArray): ByteArray {
    // Reads 32 bytes from offset 0 and returns the 32-byte X25519 public key that encode places in
    // each packet's sender field.
    val privateKey = X25519PrivateKeyParameters(privateKeyBytes, 0)
    val publicKey = privateKey.generatePublicKey()
    return publicKey.encoded
}

/**
 * Tailscale's disco (peer discovery) wire format. A packet is the 6-byte magic "TS💬", the sender's
 * 32-byte disco public key, a 24-byte nonce and a NaCl box of the payload. The payload is a type
 * byte, a version byte (0) and the message body; integers are big-endian and addresses are 16-byte
 * (IPv4 mapped into IPv6) followed by a 2-byte port.
 */
object KLTailscaleDisco {
    val MAGIC: ByteArray = byteArrayOf(0x54, 0x53, 0xF0.toByte(), 0x9F.toByte(), 0x92.toByte(), 0xAC.toByte())
    private const val KEY_LENGTH = 32
    private const val NONCE_LENGTH = 24
    private const val HEADER_LENGTH = 6 + KEY_LENGTH + NONCE_LENGTH
    private const val TX_ID_LENGTH = 12
    private const val ADDR_PORT_LENGTH = 18

    fun isDiscoPacket(packet: ByteArray): Boolean {
        // The extra 16 bytes are the box's authentication tag, so at least 78 bytes are needed.
        // Only the magic is checked here; the key and nonce wait for decode.
        if (packet.size < HEADER_LENGTH + 16) return false
        for (i in MAGIC.indices) if (packet[i] != MAGIC[i]) return false
        return true
    }

    /** Seals [message] from [ourPrivateKey] to [peerPublicKey]. */
    fun encode(message: KLTailscaleDiscoMessage, ourPrivateKey: ByteArray, peerPublicKey: ByteArray): ByteArray {
        // Each packet gets a fresh random nonce, since a NaCl box nonce must not repeat under one
        // key pair; the nonce travels unencrypted.
        val nonce = KLTailscaleNaClBox.randomNonce()
        val sealed = KLTailscaleNaClBox.box(encodeInnerPayload(message), nonce, peerPublicKey, ourPrivateKey)
        // This order fixes the offsets decode uses: sender key at 6, nonce at 38, sealed box from
        // 62.
        return MAGIC + KLTailscaleDiscoKeyPub(ourPrivateKey) + nonce + sealed
    }

    /**
     * Opens a disco packet addressed to [ourPrivateKey]. A non-null [allowedSenderHexes] or
     * [expectedSender] limits whose packets are accepted. Null when it is no disco packet, the
     * box does not open or the payload does not parse.
     */
    fun decode(
        packet: ByteArray,
        ourPrivateKey: ByteArray,
        allowedSenderHexes: Set<String>? = null,
        expectedSender: ByteArray? = null,
    ): KLTailscaleDiscoDecoded? {
        if (!isDiscoPacket(packet)) return null
        val sender = packet.copyOfRange(6, 6 + KEY_LENGTH)
        // Both sender filters run before the box is opened, so rejected senders cost no
        // decryption.
        if (expectedSender != null && !expectedSender.contentEquals(sender)) return null
        // The sender is matched as lowercase hex, so set entries must be lowercase to match.
        if (allowedSenderHexes != null && KLTailscaleKey.encodeHex(sender).lowercase() !in allowedSenderHexes) return null
        val nonce = packet.copyOfRange(6 + KEY_LENGTH, HEADER_LENGTH)
        // An exception from open and a null result from it both end decoding with null.
        val plain = runCatching {
            KLTailscaleNaClBox.open(packet.copyOfRange(HEADER_LENGTH, packet.size), nonce, sender, ourPrivateKey)
        }.getOrNull() ?: return null
        val message = decodeInnerPayload(plain) ?: return null
        return KLTailscaleDiscoDecoded(message, sender)
    }

    fun encodeInnerPayload(message: KLTailscaleDiscoMessage): ByteArray {
        // The body after the type and version bytes has no length fields, so readers find where
        // lists end from the end of the buffer.
        val out = java.io.ByteArrayOutputStream()
        out.write(message.type)
        out.write(0)
        when (message) {
            is KLTailscaleDiscoPing -> {
                // txID must hold at least 12 bytes, of which only the first 12 are written; the
                // reader finds nodeKey by length alone.
                out.write(message.txID, 0, TX_ID_LENGTH)
                message.nodeKey?.let { out.write(it, 0, KEY_LENGTH) }
            }
            is KLTailscaleDiscoPong -> {
                out.write(message.txID, 0, TX_ID_LENGTH)
                writeAddrPort(out, message.srcIP, message.srcPort)
            }
            is KLTailscaleDiscoCallMeMaybe -> message.endpoints.forEach { writeAddrPort(out, it.ip, it.port) }
            is KLTailscaleDiscoBindUDPRelayEndpoint -> {
                writeInt(out, message.vni)
                writeInt(out, message.generation)
                // copyOf zero-pads or cuts the key and challenge to 32 bytes, so this body is
                // always 4 + 4 + 32 + 32 = 72 bytes.
                out.write(message.remoteKey.copyOf(KEY_LENGTH), 0, KEY_LENGTH)
                out.write(message.challenge.copyOf(KLTailscaleDiscoBindUDPRelayEndpoint.CHALLENGE_LENGTH), 0, KLTailscaleDiscoBindUDPRelayEndpoint.CHALLENGE_LENGTH)
            }
            is KLTailscaleDiscoCallMeMaybeVia -> writeRelayEndpoint(out, message.endpoint)
            is KLTailscaleDiscoAllocateUDPRelayEndpointRequest -> {
                // Exactly two client keys are written, and a missing one becomes 32 zero bytes.
                for (i in 0 until 2) out.write((message.clientDisco.getOrNull(i) ?: ByteArray(KEY_LENGTH)).copyOf(KEY_LENGTH), 0, KEY_LENGTH)
                writeInt(out, message.generation)
            }
            is KLTailscaleDiscoAllocateUDPRelayEndpointResponse -> {
                writeInt(out, message.generation)
                // The relay endpoint must come last because its address list runs to the end of
                // the body.
                writeRelayEndpoint(out, message.endpoint)
            }
        }
        return out.toByteArray()
    }

    /** Parses a payload (type, version, body); null for unknown types or short bodies. */
    fun decodeInnerPayload(payload: ByteArray): KLTailscaleDiscoMessage? {
        if (payload.size < 2) return null
        // Reading starts at the body, index 2, and the version byte is not checked. ByteBuffer
        // reads big-endian by default, matching the writers.
        val body = java.nio.ByteBuffer.wrap(payload, 2, payload.size - 2)
        // A body too short for its fixed fields makes a read throw, which becomes null; extra
        // trailing bytes are ignored.
        return runCatching {
            when (payload[0].toInt() and 0xFF) {
                1 -> {
                    val txID = ByteArray(TX_ID_LENGTH).also { body.get(it) }
                    // The node key is read only when at least 32 bytes follow the txID; otherwise
                    // it is null.
                    val nodeKey = if (body.remaining() >= KEY_LENGTH) ByteArray(KEY_LENGTH).also { body.get(it) } else null
                    KLTailscaleDiscoPing(txID, nodeKey)
                }
                2 -> {
                    val txID = ByteArray(TX_ID_LENGTH).also { body.get(it) }
                    val ip = ByteArray(16).also { body.get(it) }
                    // Masking makes the port unsigned: bytes C3 50 read as short -15536 and become
                    // 50000.
                    KLTailscaleDiscoPong(txID, ip, body.short.toInt() and 0xFFFF)
                }
                3 -> {
                    val endpoints = ArrayList<KLTailscaleDiscoEndpoint>()
                    while (body.remaining() >= ADDR_PORT_LENGTH) endpoints += readAddrPort(body)
                    KLTailscaleDiscoCallMeMaybe(endpoints)
                }
                // Types 4, 5 and 6 share one layout, so the type byte is kept in the message to
                // tell them apart.
                KLTailscaleDiscoBindUDPRelayEndpoint.TYPE_BIND,
                KLTailscaleDiscoBindUDPRelayEndpoint.TYPE_CHALLENGE,
                KLTailscaleDiscoBindUDPRelayEndpoint.TYPE_ANSWER -> KLTailscaleDiscoBindUDPRelayEndpoint(
                    type = payload[0].toInt() and 0xFF,
                    vni = body.int,
                    generation = body.int,
                    remoteKey = ByteArray(KEY_LENGTH).also { body.get(it) },
                    challenge = ByteArray(KLTailscaleDiscoBindUDPRelayEndpoint.CHALLENGE_LENGTH).also { body.get(it) },
                )
                7 -> KLTailscaleDiscoCallMeMaybeVia(readRelayEndpoint(body))
                8 -> {
                    val clients = List(2) { ByteArray(KEY_LENGTH).also { body.get(it) } }
                    KLTailscaleDiscoAllocateUDPRelayEndpointRequest(clients, body.int)
                }
                9 -> {
                    val generation = body.int
                    KLTailscaleDiscoAllocateUDPRelayEndpointResponse(generation, readRelayEndpoint(body))
                }
                else -> null
            }
        }.getOrNull()
    }

    private fun writeInt(out: java.io.ByteArrayOutputStream, value: Int) {
        // ByteArrayOutputStream.write keeps only the low 8 bits, so 0x01020304 is written as 01 02
        // 03 04.
        out.write(value ushr 24); out.write(value ushr 16); out.write(value ushr 8); out.write(value)
    }

    private fun writeLong(out: java.io.ByteArrayOutputStream, value: Long) {
        writeInt(out, (value ushr 32).toInt()); writeInt(out, value.toInt())
    }

    /** Writes a 16-byte address (IPv4 is mapped into IPv6) and a 2-byte port. */
    private fun writeAddrPort(out: java.io.ByteArrayOutputStream, ip: ByteArray, port: Int) {
        // A 4-byte address becomes ten zero bytes, FF FF and then the address (::ffff:a.b.c.d).
        // Other sizes are zero-padded or cut to 16 bytes.
        val ip16 = if (ip.size == 4) ByteArray(10) + byteArrayOf(-1, -1) + ip else ip.copyOf(16)
        out.write(ip16, 0, 16)
        // Port 41641 (0xA2A9) is written as A2 A9.
        out.write(port ushr 8); out.write(port)
    }

    private fun readAddrPort(body: java.nio.ByteBuffer): KLTailscaleDiscoEndpoint {
        val ip = ByteArray(16).also { body.get(it) }
        return KLTailscaleDiscoEndpoint(ip, body.short.toInt() and 0xFFFF)
    }

    private fun writeRelayEndpoint(out: java.io.ByteArrayOutputStream, endpoint: KLTailscaleDiscoUDPRelayEndpoint) {
        // The fixed part is 32 + 64 + 8 + 4 + 8 + 8 = 124 bytes, followed by 18 bytes per address.
        out.write(endpoint.serverDisco.copyOf(KEY_LENGTH), 0, KEY_LENGTH)
        for (i in 0 until 2) out.write((endpoint.clientDisco.getOrNull(i) ?: ByteArray(KEY_LENGTH)).copyOf(KEY_LENGTH), 0, KEY_LENGTH)
        writeLong(out, endpoint.lamportID)
        writeInt(out, endpoint.vni)
        // Lifetimes are seconds here and nanoseconds on the wire: 1.5 becomes 1500000000, and
        // toLong drops any fraction of a nanosecond.
        writeLong(out, (endpoint.bindLifetimeSeconds * 1e9).toLong())
        writeLong(out, (endpoint.steadyStateLifetimeSeconds * 1e9).toLong())
        endpoint.addrPorts.forEach { writeAddrPort(out, it.ip, it.port) }
    }

    private fun readRelayEndpoint(body: java.nio.ByteBuffer): KLTailscaleDiscoUDPRelayEndpoint {
        val server = ByteArray(KEY_LENGTH).also { body.get(it) }
        val clients = List(2) { ByteArray(KEY_LENGTH).also { body.get(it) } }
        val lamportID = body.long
        val vni = body.int
        val bindLifetime = body.long / 1e9
        val steadyLifetime = body.long / 1e9
        val addrPorts = ArrayList<KLTailscaleDiscoEndpoint>()
        while (body.remaining() >= ADDR_PORT_LENGTH) addrPorts += readAddrPort(body)
        return KLTailscaleDiscoUDPRelayEndpoint(server, clients, lamportID, vni, bindLifetime, steadyLifetime, addrPorts)
    }
}
