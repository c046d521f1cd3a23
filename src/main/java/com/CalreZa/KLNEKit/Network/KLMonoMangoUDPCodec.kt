/*
 * Builds and parses the encrypted UDP datagrams of a proxy session. Each datagram starts with a
 * 16-byte header made of an 8-byte session ID and an 8-byte packet ID, and this header is
 * encrypted as one AES block. The body is AES-GCM sealed with a per-session subkey, and its nonce
 * is header bytes 4 to 15. Client packets use keys.headerKey, and opening client packets add a
 * second block that hides the user ID. Server packets use keys.replyHeaderKey. Receiving takes two
 * steps: openServerHeader decrypts only the header, then openServerPacket needs that header and
 * the session's subkey to open the body.
 */
package com.CalreZa.KLNEKit.Network

import com.CalreZa.KLNEKit.AdapterSocket.Shadowsocks2022.KLSS2022Crypto
import java.io.ByteArrayOutputStream
import java.io.IOException
import kotlin.experimental.xor

object KLMonoMangoUDPCodec {
    // A UDP packet has two separately keyed seals. The header block covers the
    // session and packet identifiers; the body seal carries the address and payload.
    // Client headers and server reply headers are encrypted with different keys.
    fun sealClientPacket(
        packet: KLMonoMangoUDPPacket,
        keys: KLMonoMangoUDPKeys,
        subkey: ByteArray,
    ): ByteArray? {
        // The plaintext header is needed twice: it is encrypted as the outer block, and bytes 4 to
        // 15 of it form the body nonce. A session ID that is not 8 bytes gives null.
        val header = separateHeader(packet) ?: return null
        val address = KLMonoMangoWire.encodeAddress(packet.host, packet.port) ?: return null
        // The padding length must fit the two-byte big-endian length field.
        if (packet.paddingLength !in 0..65535) return null
        val plain =
            ByteArrayOutputStream().run {
                // Plaintext layout: a type byte (0 when opening, 2 otherwise), an 8-byte timestamp
                // only when opening, the padding length, that many zero bytes, the encoded
                // address, then the payload.
                write(if (packet.opening) 0 else 2)
                if (packet.opening) KLMonoMangoWire.appendUInt64(this, packet.timestamp)
                KLMonoMangoWire.appendUInt16(this, packet.paddingLength)
                write(ByteArray(packet.paddingLength))
                write(address)
                write(packet.payload)
                toByteArray()
            }
        val body = sealBody(plain, header, subkey) ?: return null
        val protectedHeader =
            KLSS2022Crypto.aesBlockEncrypt(header, keys.headerKey)?.takeIf { it.size == 16 } ?: return null
        return ByteArrayOutputStream().run {
            write(protectedHeader)
            if (packet.opening) {
                // The opening block is the first 16 bytes of keys.userID XORed with the plaintext
                // header, encrypted under the same header key. Because run is inline, the return
                // null on the next line leaves sealClientPacket itself.
                val hidden =
                    ByteArray(16) { index -> keys.userID[index] xor header[index] }
                write(KLSS2022Crypto.aesBlockEncrypt(hidden, keys.headerKey)?.takeIf { it.size == 16 } ?: return null)
            }
            write(body)
            toByteArray()
        }
    }

    /**
     * Needed because ByteArrayOutputStream.write(ByteArray) comes from OutputStream, which
     * declares IOException.
     */
    @Throws(IOException::class)
    fun sealServerPacket(
        packet: KLMonoMangoUDPPacket,
        keys: KLMonoMangoUDPKeys,
        subkey: ByteArray,
    ): ByteArray? {
        val header = separateHeader(packet) ?: return null
        val address = KLMonoMangoWire.encodeAddress(packet.host, packet.port) ?: return null
        // Opening replies must echo an 8-byte client session ID. Checking it here keeps the !!
        // below from failing.
        if (packet.opening && packet.clientSessionID?.size != 8) return null
        val plain =
            ByteArrayOutputStream().run {
                // The layout mirrors the client packet with types 1 and 3. Opening replies put the
                // client session ID after the timestamp, and no user-ID block is written.
                write(if (packet.opening) 1 else 3)
                if (packet.opening) {
                    KLMonoMangoWire.appendUInt64(this, packet.timestamp)
                    write(packet.clientSessionID!!)
                }
                KLMonoMangoWire.appendUInt16(this, packet.paddingLength)
                write(ByteArray(packet.paddingLength))
                write(address)
                write(packet.payload)
                toByteArray()
            }
        val body = sealBody(plain, header, subkey) ?: return null
        val protectedHeader =
            KLSS2022Crypto.aesBlockEncrypt(header, keys.replyHeaderKey)?.takeIf { it.size == 16 } ?: return null
        return protectedHeader + body
    }

    fun openServerHeader(datagram: ByteArray, keys: KLMonoMangoUDPKeys): KLMonoMangoUDPPacket? {
        // Anything shorter than 33 bytes cannot hold the 16-byte header plus a sealed body.
        if (datagram.size < 33) return null
        val encrypted = datagram.copyOfRange(0, 16)
        val header = KLSS2022Crypto.aesBlockDecrypt(encrypted, keys.replyHeaderKey) ?: return null
        if (header.size != 16) return null
        val packetID = KLMonoMangoWire.readUInt64(header, 8)
        return KLMonoMangoUDPPacket().apply {
            sessionID = header.copyOfRange(0, 8)
            // The top bit is split from the ID. For example, 0x8000000000000005 gives opening =
            // true and packetID 5.
            opening = (packetID and Long.MIN_VALUE) != 0L
            this.packetID = packetID and Long.MAX_VALUE
        }
    }

    fun openServerPacket(
        datagram: ByteArray,
        header: KLMonoMangoUDPPacket,
        subkey: ByteArray,
    ): KLMonoMangoUDPPacket? {
        // The nonce is rebuilt from the parsed header with the opening bit set again, so it
        // matches the bytes that were sealed.
        val headerBytes = separateHeader(header) ?: return null
        if (datagram.size <= 32) return null
        val plain = KLMonoMangoWire.aes128GCMOpen(datagram.copyOfRange(16, datagram.size), subkey, headerBytes.copyOfRange(4, 16))
            ?: return null
        if (plain.isEmpty()) return null
        val responseType = plain[0].toInt() and 0xff
        val offset: Int
        val clientSessionID: ByteArray?
        if (header.opening) {
            // An opening reply needs at least 19 bytes: type, 8-byte timestamp, 8-byte client
            // session ID and 2-byte padding length. The type byte must agree with the header's
            // opening bit.
            if (responseType != 1 || plain.size < 19) return null
            clientSessionID = plain.copyOfRange(9, 17)
            offset = 17
        } else {
            if (responseType != 3) return null
            clientSessionID = null
            offset = 1
        }
        if (plain.size < offset + 2) return null
        val paddingLength = KLMonoMangoWire.readUInt16(plain, offset)
        val addressOffset = offset + 2 + paddingLength
        // This only checks that the padding fits; parseAddress does its own bounds checks for the
        // address and port.
        if (plain.size < addressOffset) return null
        val address = KLMonoMangoWire.parseAddress(plain, addressOffset) ?: return null
        return KLMonoMangoUDPPacket().apply {
            sessionID = header.sessionID
            packetID = header.packetID
            opening = header.opening
            // For opening replies the timestamp sits in plaintext bytes 1 to 8.
            timestamp = if (header.opening) KLMonoMangoWire.readUInt64(plain, 1) else 0L
            this.clientSessionID = clientSessionID
            this.paddingLength = paddingLength
            host = address.host
            port = address.port
            payload = plain.copyOfRange(address.nextOffset, plain.size)
        }
    }

    /**
     * Adds one header block (16) or, when opening, two blocks plus the timestamp (40). The 3
     * covers the type byte and padding length, and 16 more is added at the end; the address bytes
     * are not counted. Example: opening, padding 0, payload 100 gives 40 + 3 + 0 + 100 + 16 = 159.
     */
    fun clientPacketLength(
        opening: Boolean,
        paddingLength: Int,
        payloadLength: Int,
    ): Int = (if (opening) 40 else 16) + 3 + paddingLength + payloadLength + 16

    fun clientPadding(
        opening: Boolean,
        port: Int,
        paddingLength: Int,
        payloadLength: Int,
        draw: ((Int) -> Int)? = null,
    ): Int {
        val packetLength = clientPacketLength(opening, paddingLength, payloadLength)
        // Room is the space left under 1472 bytes, clamped so it is never negative.
        val room = (1472 - packetLength).takeIf { it > 0 } ?: 0
        return if (port == 53) {
            // DNS payloads are padded up to a multiple of 128 bytes while it fits.
            var padded = ((payloadLength + 127) / 128) * 128
            // Example: a 100-byte payload rounds up to 128, giving 28 bytes of padding if room is
            // at least 28. With a room of 10 the loop steps down to 0 and no padding is added. A
            // payload that is already a multiple of 128 gets 0.
            while (padded > payloadLength && padded - payloadLength > room) {
                padded -= 128
            }
            if (padded > payloadLength) padded - payloadLength else 0
        } else if (opening) {
            // Opening packets to other ports get a random padding from 0 to room inclusive; later
            // packets get none.
            KLMonoMangoWire.draw(draw, room)
        } else {
            0
        }
    }

    private fun separateHeader(packet: KLMonoMangoUDPPacket): ByteArray? {
        // The packet ID's top bit is cleared first, so only the opening flag decides whether that
        // bit is set.
        if (packet.sessionID.size != 8) return null
        // The top bit of the packet ID marks a session's opening packet.
        val packetID = packet.packetID and Long.MAX_VALUE
        return packet.sessionID +
            KLSS2022Crypto.uint64BE(if (packet.opening) packetID or Long.MIN_VALUE else packetID)
    }

    private fun sealBody(
        plain: ByteArray,
        header: ByteArray,
        key: ByteArray,
    ): ByteArray? = KLMonoMangoWire.aes128GCMSeal(plain, key, header.copyOfRange(4, 16))
}
