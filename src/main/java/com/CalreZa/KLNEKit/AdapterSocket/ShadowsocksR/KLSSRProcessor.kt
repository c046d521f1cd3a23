package com.CalreZa.KLNEKit.AdapterSocket.ShadowsocksR

import com.CalreZa.KLNEKit.Shadowsocks.Crypt.KLSSCrypt
import com.CalreZa.KLNEKit.Shadowsocks.Crypt.KLSSTableCrypt
import com.CalreZa.KLNEKit.Shadowsocks.KLSSEncrypt
import com.CalreZa.KLNEKit.Utils.KLNetworkUtils

import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64

import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

import org.bouncycastle.crypto.CipherParameters
import org.bouncycastle.crypto.StreamCipher
import org.bouncycastle.crypto.engines.AESEngine
import org.bouncycastle.crypto.engines.BlowfishEngine
import org.bouncycastle.crypto.engines.CAST5Engine
import org.bouncycastle.crypto.engines.CamelliaEngine
import org.bouncycastle.crypto.engines.ChaCha7539Engine
import org.bouncycastle.crypto.engines.ChaChaEngine
import org.bouncycastle.crypto.engines.DESEngine
import org.bouncycastle.crypto.engines.IDEAEngine
import org.bouncycastle.crypto.engines.RC2Engine
import org.bouncycastle.crypto.engines.RC4Engine
import org.bouncycastle.crypto.engines.SEEDEngine
import org.bouncycastle.crypto.engines.Salsa20Engine
import org.bouncycastle.crypto.modes.CFBBlockCipher
import org.bouncycastle.crypto.modes.SICBlockCipher
import org.bouncycastle.crypto.params.KeyParameter
import org.bouncycastle.crypto.params.ParametersWithIV

/**
 * method and password are used only to derive the normalized method, key, table cipher and AEAD
 * crypt below, so they are not kept as properties.
 */
class KLSSRProcessor(
    private val serverHost: String,
    private val serverPort: Int,
    method: String,
    password: String,
    private val protocol: String,
    private val protocolParam: String,
    private val obfs: String,
    private val obfsParam: String,
    private val secureRandom: SecureRandom = SecureRandom()
) {
    /**
     * Lower-casing here means the method, protocol and obfs lookups below compare only against
     * lower-case names.
     */
    private val normalizedMethod = method.lowercase()
    /**
     * A blank protocol means "origin", which sends data without any protocol framing.
     */
    private val normalizedProtocol = protocol.lowercase().ifBlank { "origin" }
    private val normalizedObfs = obfs.lowercase().ifBlank { "plain" }
        .let { if (it in SIMPLE_OBFS) "plain" else it }

    /**
     * Key length depends on the method: for example, aes-256-cfb needs 32 bytes, so two MD5 rounds
     * are chained.
     */
    private val key = evpBytesToKey(password.toByteArray(Charsets.UTF_8), keyLength(normalizedMethod))
    /**
     * The table cipher exists only for the "table" method; every other method leaves it null.
     */
    private val tableCipher = if (normalizedMethod == "table") {
        KLSSTableCrypt(normalizedMethod, password)
    } else {
        null
    }
    /**
     * The local IV is drawn once and prefixed to the first encrypted chunk only. Both the ciphers
     * and auth_chain receive it, so it must stay fixed for the whole connection.
     */
    private val iv = randomBytes(ivLength(normalizedMethod))
    /**
     * Only the first 4 of these 8 bytes are ever written into auth headers.
     */
    private val localClientId = randomBytes(8)
    /**
     * Derived from protocolParam and the key, so it depends on the properties initialized above.
     */
    private val authAesUser = authAesUserKey()
    /**
     * Kept to 24 bits and incremented before each auth header is built, so the first value
     * actually sent is the random start plus one.
     */
    private var connectionId = randomInt() and 0x00ff_ffff
    /**
     * packId and recvId are mixed into the per-packet HMAC keys of auth_aes128. Both start at 1
     * and advance once per packet, so they stay in step with the peer only if no packet is
     * skipped.
     */
    private var packId = 1
    private var recvId = 1

    private val aeadCrypt: KLSSCrypt? = if (normalizedMethod in AEAD_METHODS) {
        KLSSEncrypt.get(normalizedMethod, password)
            ?: throw IllegalArgumentException("Unsupported SSR AEAD method: $method")
    } else {
        null
    }

    /**
     * Created lazily on first use. The decrypt side cannot exist until the server's IV has fully
     * arrived.
     */
    private var encryptCipher: StreamCipher? = null
    private var decryptCipher: StreamCipher? = null
    /**
     * Holds the server IV bytes received so far, while they are shorter than the IV length.
     */
    private var decryptIV = ByteArray(0)
    /**
     * Records whether the local IV has already been prefixed to outbound data.
     */
    private var encryptInitialized = false
    /**
     * Separate cached Mac objects for each direction, reinitialized with a fresh key on every use.
     */
    private var packMac: Mac? = null
    private var unpackMac: Mac? = null
    /**
     * Holds the tail of inbound protocol frames that are not yet complete, across decrypt calls.
     */
    private var protocolDecodeBuffer = ByteArray(0)
    private var httpRecvHead = ByteArray(0)
    /**
     * The previous chunk length, used by authAesRandLength to decide on padding.
     */
    private var lastDataLength = 0
    /**
     * Generated once and used both as the ClientHello session id and as part of every TLS-obfs
     * HMAC key, so it must not change after the hello is sent.
     */
    private val tlsClientId by lazy { randomTlsClientId() }
    /**
     * Status 0 means no hello has been sent, 1 means the hello was sent, and 8 means the server
     * reply was verified and application records flow freely.
     */
    private var tlsHandshakeStatus = 0
    /**
     * Holds application records framed before the handshake completes. They are released together
     * with the Finished message.
     */
    private var tlsSendBuffer = ByteArray(0)
    private var tlsRecvBuffer = ByteArray(0)
    /**
     * Holds handshake bytes produced while decoding. They are drained by consumePendingOutbound.
     */
    private var pendingOutbound = ByteArray(0)
    /**
     * Auth-chain protocols hand their framing to a separate object, but only when no AEAD method
     * is in use. The object receives the same key and local IV as the cipher.
     */
    private val authChain = if (aeadCrypt == null && KLSSRAuthChain.isAuthChain(normalizedProtocol)) {
        KLSSRAuthChain(
            normalizedProtocol,
            protocolParam,
            key,
            iv,
            secureRandom
        )
    } else {
        null
    }

    /**
     * Each flag marks a one-time header: the HTTP reply head received, the HTTP request head sent,
     * and the protocol auth packet sent.
     */
    private var recvObfsHeader = false
    private var sentObfsHeader = false
    private var sentHeader = false
    /**
     * Readable from outside so callers can tell whether the target address has already been sent.
     */
    var sentTargetHeader: Boolean = false
        private set

    /**
     * These checks run after all the property initializers above. They throw
     * IllegalArgumentException for any name outside the supported sets.
     */
    init {
        require(normalizedMethod in SUPPORTED_METHODS) { "Unsupported SSR method: $method" }
        require(normalizedProtocol in SUPPORTED_PROTOCOLS) { "Unsupported SSR protocol: $protocol" }
        require(normalizedObfs in SUPPORTED_OBFS) { "Unsupported SSR obfs: $obfs" }
    }

    /**
     * On the first call only, the SOCKS5-style target header is prepended, so targetHost and port
     * are ignored on later calls. In the non-AEAD path, headSize is measured on the payload that
     * includes this header, so the HTTP obfs and the first protocol packet both cover at least the
     * target address.
     */
    fun encrypt(data: ByteArray, targetHost: String, port: Int): ByteArray {
        val payload = if (sentTargetHeader) {
            data
        } else {
            sentTargetHeader = true
            KLNetworkUtils.socks5PacketHeader(targetHost, port) + data
        }
        val encrypted = aeadCrypt?.let {
            // An empty payload is passed through unencrypted in the AEAD path.
            if (payload.isEmpty()) payload else it.encrypt(payload)
        } ?: clientEncode(encryptCipher(clientPreEncrypt(payload)), headSize(payload))
        return encrypted
    }

    /**
     * Returns null when no complete plaintext is available yet, for example because the data was
     * only part of an HTTP head, IV or frame. The caller keeps feeding later bytes into the same
     * instance.
     */
    fun decrypt(data: ByteArray): ByteArray? {
        aeadCrypt?.let {
            // AEAD output is returned as is, and an empty result is mapped to null.
            return it.decrypt(data).takeIf { chunk -> chunk.isNotEmpty() }
        }
        val decoded = clientDecode(data)
        if (decoded.isEmpty()) return null
        val decrypted = decryptCipher(decoded) ?: return null
        return clientPostDecrypt(decrypted).takeIf { it.isNotEmpty() }
    }

    /**
     * Hands over the queued bytes and clears the queue, so each byte is returned once. It is meant
     * to be checked after decrypt, because the TLS handshake queues its Finished message there.
     */
    fun consumePendingOutbound(): ByteArray? {
        val data = pendingOutbound
        if (data.isEmpty()) return null
        pendingOutbound = ByteArray(0)
        return data
    }

    /**
     * TLS obfs applies to every chunk. HTTP obfs changes only the first non-empty call; all later
     * data passes through unchanged.
     */
    private fun clientEncode(data: ByteArray, headLen: Int): ByteArray {
        if (normalizedObfs == "tls1.2_ticket_auth") return tlsClientEncode(data)
        if (normalizedObfs !in setOf("http_simple", "http_post") || sentObfsHeader) return data

        sentObfsHeader = true
        // The first headLen plus 0 to 63 random bytes are hidden in the request path, capped at
        // the data size. For example, headLen 7 and a random 20 give 27 bytes, which become an
        // 81-character "%xx" path. The remaining 27 bytes onward follow the blank line.
        val dataLength = minOf(data.size, headLen + (randomLong() and 0x3f).toInt())
        val hexData = data.copyOfRange(0, dataLength).joinToString("") { byte -> "%" + "%02x".format(byte.toInt() and 0xff) }
        // The Host value is the part of obfsParam (or the server host) before any ',' or '#'. The
        // port is appended unless it is 80, so "a.com,b.com" on port 8388 gives "a.com:8388".
        val hostHeader = obfsParam.ifBlank { serverHost }
            .substringBefore(",")
            .substringBefore("#")
            .let { host -> if (serverPort == 80) host else "$host:$serverPort" }
        val method = if (normalizedObfs == "http_post") "POST" else "GET"
        val request = buildString {
            append(method)
            append(" /")
            append(hexData)
            append(" HTTP/1.1\r\n")
            append("Host: ").append(hostHeader).append("\r\n")
            append("User-Agent: Mozilla/5.0\r\n")
            append("Accept: */*\r\n")
            append("Connection: keep-alive\r\n")
            append("\r\n")
        }.toByteArray(Charsets.UTF_8)
        return request + data.copyOfRange(dataLength, data.size)
    }

    /**
     * Bytes are gathered until the first CRLFCRLF, the HTTP head is dropped, and everything after
     * it is returned. After that, data passes through untouched.
     */
    private fun clientDecode(data: ByteArray): ByteArray {
        if (normalizedObfs == "tls1.2_ticket_auth") return tlsClientDecode(data)
        if (normalizedObfs !in setOf("http_simple", "http_post") || recvObfsHeader) return data
        if (data.isEmpty()) return data
        val input = if (httpRecvHead.isEmpty()) data else httpRecvHead + data
        val end = input.indexOf(HTTP_HEAD_END)
        if (end < 0) {
            // A head that never ends would otherwise grow without limit. Above 16 KiB without a
            // terminator, decoding fails with IllegalStateException.
            if (input.size > HTTP_MAX_REPLY_HEAD) {
                throw IllegalStateException("SSR obfs reply head exceeds $HTTP_MAX_REPLY_HEAD bytes")
            }
            // Returning an empty array makes decrypt report null until the rest of the head
            // arrives.
            httpRecvHead = input
            return ByteArray(0)
        }
        httpRecvHead = ByteArray(0)
        recvObfsHeader = true
        return input.copyOfRange(end + HTTP_HEAD_END.size, input.size)
    }

    /**
     * The first non-empty chunk starts with one auth packet and is then split into data packets of
     * at most 2000 bytes. For example, 5000 bytes under auth_sha1_v4 with an IPv4 target header
     * give an auth packet of 7 bytes followed by packets of 2000, 2000 and 993 bytes.
     */
    private fun clientPreEncrypt(data: ByteArray): ByteArray {
        authChain?.let { return it.preEncrypt(data) }
        if (normalizedProtocol == "origin") return data
        val output = ByteArrayOutputStream()
        var offset = 0
        if (!sentHeader && data.isNotEmpty()) {
            // auth_aes128 puts up to 1200 bytes into the auth packet. Other protocols put in only
            // the target header.
            val packetSize = if (isAuthAesProtocol()) 1200 else headSize(data)
            val size = minOf(packetSize, data.size)
            output.write(packAuthData(data.copyOfRange(offset, size)))
            offset = size
            sentHeader = true
        }
        // The strict ">" leaves a remainder of exactly 2000 bytes to the final block below, so no
        // empty packet is ever emitted.
        while (data.size - offset > PACK_UNIT_SIZE) {
            val size = offset + PACK_UNIT_SIZE
            output.write(packData(data.copyOfRange(offset, size)))
            offset = size
        }
        if (offset < data.size) {
            output.write(packData(data.copyOfRange(offset, data.size)))
        }
        return output.toByteArray()
    }

    /**
     * Each frame starts with a 2-byte total length (little-endian for auth_aes128, big-endian
     * otherwise) and ends with a 4-byte check. The loop decodes as many complete frames as the
     * buffer holds, and keeps a partial frame for the next call.
     */
    private fun clientPostDecrypt(data: ByteArray): ByteArray {
        authChain?.let { return it.postDecrypt(data) ?: ByteArray(0) }
        if (normalizedProtocol == "origin") return data
        protocolDecodeBuffer += data
        var output = ByteArrayOutputStream()
        // At least 5 bytes are needed before the header fields below can be read.
        while (protocolDecodeBuffer.size > 4) {
            val length = if (isAuthAesProtocol()) {
                val lo = protocolDecodeBuffer[0].toInt() and 0xff
                val hi = protocolDecodeBuffer[1].toInt() and 0xff
                (hi shl 8) or lo
            } else {
                val hi = protocolDecodeBuffer[0].toInt() and 0xff
                val lo = protocolDecodeBuffer[1].toInt() and 0xff
                (hi shl 8) or lo
            }
            // A length outside 7 to 8191 clears the buffer and returns empty, which also drops
            // frames already decoded in this call.
            if (length >= 8192 || length < 7) {
                protocolDecodeBuffer = ByteArray(0)
                return ByteArray(0)
            }
            if (length > protocolDecodeBuffer.size) break

            val packet = protocolDecodeBuffer.copyOfRange(0, length)
            var pos = 2
            // auth_sha1_v4 protects its length bytes with the low 16 bits of their CRC32, stored
            // little-endian at offsets 2 and 3.
            if (normalizedProtocol == AUTH_SHA1_V4_SALT) {
                val expectedCrc = crc32(packet.copyOfRange(0, 2)) and 0xffff
                val packetCrc = (packet[2].toInt() and 0xff) or ((packet[3].toInt() and 0xff) shl 8)
                if (expectedCrc != packetCrc) {
                    protocolDecodeBuffer = ByteArray(0)
                    return ByteArray(0)
                }
            }
            // The Adler-32 of everything before the trailer must equal the trailer read as
            // little-endian.
            if (!isAuthAesProtocol()) {
                val dataLength = length - 4
                val adler = readUInt32LE(packet, dataLength)
                if (adler32(packet.copyOfRange(0, dataLength)) != adler) {
                    protocolDecodeBuffer = ByteArray(0)
                    return ByteArray(0)
                }
                // pos becomes the payload start, counting the header and padding. Under
                // auth_sha1_v4, a byte value of 10 at offset 4 gives 14, which matches
                // headerOffset in packAuthSha1V4Data.
                pos = when (normalizedProtocol) {
                    "auth_sha1" -> (packet[2].toInt() and 0xff) + 2
                    "auth_sha1_v2" -> {
                        val value = packet[2].toInt() and 0xff
                        // The value 255 marks a 16-bit big-endian padding length in the next two
                        // bytes.
                        if (value < 255) value + 2 else (((packet[3].toInt() and 0xff) shl 8) or (packet[4].toInt() and 0xff)) + 2
                    }
                    else -> {
                        var value = packet[4].toInt() and 0xff
                        if (value >= 255) value = ((packet[5].toInt() and 0xff) shl 8) or (packet[6].toInt() and 0xff)
                        value + 4
                    }
                }
            } else {
                // The key is the user key followed by the little-endian receive counter, so frames
                // must be checked in arrival order.
                val keyWithCounter = authAesUser.userKey + uint32LE(recvId)
                val dataSizeToMac = unpackHmac(packet.copyOfRange(0, 2), keyWithCounter)
                val packetMac = unpackHmac(packet.copyOfRange(0, length - 4), keyWithCounter)
                // The first two MAC bytes of the length must match bytes 2 and 3, and the first
                // four MAC bytes of the frame must match the trailer.
                if (dataSizeToMac[0] != packet[2] || dataSizeToMac[1] != packet[3] || !packetMac.copyOfRange(0, 4).contentEquals(packet.copyOfRange(length - 4, length))) {
                    protocolDecodeBuffer = ByteArray(0)
                    return ByteArray(0)
                }
                // The counter advances only after a frame passes, keeping it aligned with the
                // server's count.
                recvId++
                pos = (packet[4].toInt() and 0xff).let { value ->
                    if (value < 255) value else ((packet[6].toInt() and 0xff) shl 8) or (packet[5].toInt() and 0xff)
                }
                pos += 4
            }
            // Guards the write below against an offset past the trailer taken from a corrupt
            // padding length.
            if (pos < 0 || pos > length - 4) {
                protocolDecodeBuffer = ByteArray(0)
                return ByteArray(0)
            }
            output.write(packet, pos, length - pos - 4) // last 4 bytes are the checksum
            // Only the consumed frame is removed, so a following partial frame stays buffered.
            protocolDecodeBuffer = protocolDecodeBuffer.copyOfRange(length, protocolDecodeBuffer.size)
        }
        return output.toByteArray()
    }

    /**
     * Routes each protocol to its own packing routine; auth_sha1_v4 is served by the else branch.
     */
    private fun packData(data: ByteArray): ByteArray {
        return when (normalizedProtocol) {
            "auth_aes128_sha1", "auth_aes128_md5" -> packAuthAes128Data(data)
            AUTH_SHA1_V2_SALT -> packAuthSha1V2Data(data)
            "auth_sha1" -> packAuthSha1Data(data)
            else -> packAuthSha1V4Data(data)
        }
    }

    /**
     * Same routing as packData, but for the single auth packet that starts the stream.
     */
    private fun packAuthData(data: ByteArray): ByteArray {
        return when (normalizedProtocol) {
            "auth_aes128_sha1", "auth_aes128_md5" -> packAuthAes128AuthData(data)
            AUTH_SHA1_V2_SALT -> packAuthSha1V2AuthData(data)
            "auth_sha1" -> packAuthSha1AuthData(data)
            else -> packAuthSha1V4AuthData(data)
        }
    }

    /**
     * The layout is: 1 random byte, a 6-byte HMAC of it, a 24-byte auth block, random padding from
     * offset 31, the data, and a 4-byte HMAC under the user key. For example, 100 data bytes with
     * 300 padding bytes put the data at offset 331 and give 435 bytes in total.
     */
    private fun packAuthAes128AuthData(data: ByteArray): ByteArray {
        // Padding is 0 to 511 bytes for data over 400 bytes, and 0 to 1023 bytes otherwise.
        val randLength = (if (data.size > 400) {
            randomLong() and 0x01ff
        } else {
            randomLong() and 1023
        }).toInt()
        val dataOffset = randLength + 31
        val result = ByteArray(data.size + dataOffset + 4)
        val authData = ByteArray(24)
        val aesKey = iv + key
        // The auth block holds the timestamp, client id, connection id, total size and padding
        // size, all little-endian.
        connectionId = (connectionId + 1) and 0x00ff_ffff
        writeUInt32LE(
            authData,
            0,
            (System.currentTimeMillis() / 1000L).toInt()
        )
        localClientId.copyInto(authData, 4, 0, 4)
        writeUInt32LE(authData, 8, connectionId)
        authData[12] = (result.size and 0xff).toByte()
        authData[13] = ((result.size ushr 8) and 0xff).toByte()
        authData[14] = (randLength and 0xff).toByte()
        authData[15] = ((randLength ushr 8) and 0xff).toByte()

        // The 16-byte key for encrypting the check head comes from the Base64 of the user key
        // followed by the protocol name.
        val passwordSalt = Base64.getEncoder().encodeToString(authAesUser.userKey)
            .toByteArray(Charsets.US_ASCII) + normalizedProtocol.toByteArray(Charsets.US_ASCII)
        val checkHeadKey = evpBytesToKey(passwordSalt, 16)
        // The block is encrypted from a copy before the overwrites below. The uid and ciphertext
        // then replace the plaintext, and a 4-byte HMAC of those 20 bytes closes the 24-byte
        // block.
        val checkHead = aes128CbcEncrypt(authData.copyOfRange(0, 16), checkHeadKey)
        authData.blit(0, authAesUser.uid, 0, 4)
        authData.blit(4, checkHead, 0, 16)
        authData.blit(20, packHmac(authData.copyOfRange(0, 20), aesKey), 0, 4)
        result[0] = randomBytes(1)[0]
        result.blit(1, packHmac(result.copyOfRange(0, 1), aesKey), 0, 6)
        result.blit(7, authData, 0, authData.size)
        randomBytes(randLength).copyInto(result, 31)
        data.copyInto(result, dataOffset, 0, data.size)
        result.blit(result.size - 4, packHmac(result.copyOfRange(0, result.size - 4), authAesUser.userKey), 0, 4)
        return result
    }

    /**
     * The layout is: 2-byte little-endian total length, 2 bytes of its HMAC, padding that begins
     * with its own length marker, the data, and a 4-byte HMAC. Both HMACs use the user key plus
     * packId. For example, 100 data bytes with a raw value of 9 give 10 padding bytes, data at
     * offset 14, and 118 bytes in total.
     */
    private fun packAuthAes128Data(data: ByteArray): ByteArray {
        val rawLength = authAesRandLength(data.size)
        // The +1 guarantees at least one padding byte, which holds the length marker written
        // below. When 3 marker bytes are needed, randLength is at least 128, so they still fit.
        val randLength = rawLength + 1
        val dataOffset = randLength + 2 + 2
        val result = ByteArray(data.size + dataOffset + 4)
        val customKey = authAesUser.userKey + uint32LE(packId)
        result[0] = (result.size and 0xff).toByte()
        result[1] = ((result.size ushr 8) and 0xff).toByte()
        result.blit(2, packHmac(result.copyOfRange(0, 2), customKey), 0, 2)
        randomBytes(randLength).copyInto(result, 4)
        writeRandLengthLE(result, 4, randLength)
        data.copyInto(result, dataOffset, 0, data.size)
        // The counter is advanced before the trailer HMAC, but that HMAC reuses customKey, which
        // was already built with the old value.
        packId++
        result.blit(result.size - 4, packHmac(result.copyOfRange(0, result.size - 4), customKey), 0, 4)
        return result
    }

    /**
     * The layout is: big-endian length, 1 to 16 padding bytes with their count at offset 2, the
     * data, and an Adler-32 trailer. For example, 50 data bytes with 5 padding bytes put the
     * trailer at offset 57 and give 61 bytes in total.
     */
    private fun packAuthSha1Data(data: ByteArray): ByteArray {
        val randLength = ((randomLong() and 15) + 1).toInt()
        val headerOffset = randLength + 2
        val trailerOffset = headerOffset + data.size
        val result = ByteArray(trailerOffset + 4)
        result[0] = ((result.size ushr 8) and 0xff).toByte()
        result[1] = (result.size and 0xff).toByte()
        result[2] = randLength.toByte()
        data.copyInto(result, headerOffset, 0, data.size)
        writeUInt32LE(result, trailerOffset, adler32(result.copyOfRange(0, trailerOffset)))
        return result
    }

    /**
     * The packet starts with the CRC32 of the key, then the big-endian total size and the padding
     * count. After the padding come 12 bytes of timestamp, client id and connection id, then the
     * data. A 10-byte HMAC-SHA1 under IV plus key, computed over all earlier bytes, closes the
     * packet.
     */
    private fun packAuthSha1AuthData(data: ByteArray): ByteArray {
        val randLength = ((randomLong() and 127) + 1).toInt()
        val headerOffset = randLength + 6
        val trailerOffset = headerOffset + data.size
        val result = ByteArray(trailerOffset + 10 + 12)
        writeUInt32LE(result, 0, crc32(key))
        result[4] = ((result.size ushr 8) and 0xff).toByte()
        result[5] = (result.size and 0xff).toByte()
        result[6] = randLength.toByte()
        writeAuthMetaAndPayload(result, headerOffset, data)
        result.blit(trailerOffset + 12, hmacSha1(result.copyOfRange(0, trailerOffset + 12), iv + key), 0, HMAC_SHA1_LEN)
        return result
    }

    /**
     * Like auth_sha1 data packets, except the padding size comes from randomRandLength and may
     * need a 3-byte marker.
     */
    private fun packAuthSha1V2Data(data: ByteArray): ByteArray {
        val randLength = randomRandLength(data.size)
        val headerOffset = randLength + 2
        val trailerOffset = headerOffset + data.size
        val result = ByteArray(trailerOffset + 4)
        result[0] = ((result.size ushr 8) and 0xff).toByte()
        result[1] = (result.size and 0xff).toByte()
        writeRandLength(result, 2, randLength)
        data.copyInto(result, headerOffset, 0, data.size)
        writeUInt32LE(result, trailerOffset, adler32(result.copyOfRange(0, trailerOffset)))
        return result
    }

    /**
     * Differs from auth_sha1 in that the leading CRC32 covers the protocol name followed by the
     * key.
     */
    private fun packAuthSha1V2AuthData(data: ByteArray): ByteArray {
        val randLength = randomRandLength(data.size)
        val headerOffset = randLength + 6
        val trailerOffset = headerOffset + data.size
        val result = ByteArray(trailerOffset + 10 + 12)
        val hmacKey = AUTH_SHA1_V2_SALT.toByteArray(Charsets.US_ASCII) + key
        writeUInt32LE(result, 0, crc32(hmacKey))
        result[4] = ((result.size ushr 8) and 0xff).toByte()
        result[5] = (result.size and 0xff).toByte()
        writeRandLength(result, 6, randLength)
        writeAuthMetaAndPayload(result, headerOffset, data)
        result.blit(trailerOffset + 12, hmacSha1(result.copyOfRange(0, trailerOffset + 12), iv + key), 0, HMAC_SHA1_LEN)
        return result
    }

    /**
     * Bytes 2 and 3 carry the low 16 bits of the CRC32 of the two length bytes, which
     * clientPostDecrypt verifies on inbound frames.
     */
    private fun packAuthSha1V4Data(data: ByteArray): ByteArray {
        val randLength = randomRandLength(data.size)
        val headerOffset = randLength + 4
        val trailerOffset = headerOffset + data.size
        val result = ByteArray(trailerOffset + 4)
        result[0] = ((result.size ushr 8) and 0xff).toByte()
        result[1] = (result.size and 0xff).toByte()
        val expectedCrc = crc32(result.copyOfRange(0, 2)) and 0xffff
        result[2] = (expectedCrc and 0xff).toByte()
        result[3] = ((expectedCrc ushr 8) and 0xff).toByte()
        writeRandLength(result, 4, randLength)
        data.copyInto(result, headerOffset, 0, data.size)
        writeUInt32LE(result, trailerOffset, adler32(result.copyOfRange(0, trailerOffset)))
        return result
    }

    /**
     * The length comes first here. The CRC32 at offsets 2 to 5 covers the length bytes, the
     * protocol name and the key, so it must be computed after the length is written.
     */
    private fun packAuthSha1V4AuthData(data: ByteArray): ByteArray {
        val randLength = randomRandLength(data.size)
        val headerOffset = randLength + 6
        val trailerOffset = headerOffset + data.size
        val result = ByteArray(trailerOffset + 10 + 12)
        result[0] = ((result.size ushr 8) and 0xff).toByte()
        result[1] = (result.size and 0xff).toByte()
        val hmacKey = byteArrayOfInts(result[0].toInt(), result[1].toInt())
            .plus(AUTH_SHA1_V4_SALT.toByteArray(Charsets.US_ASCII)) + key
        writeUInt32LE(result, 2, crc32(hmacKey))
        writeRandLength(result, 6, randLength)
        writeAuthMetaAndPayload(result, headerOffset, data)
        result.blit(trailerOffset + 12, hmacSha1(result.copyOfRange(0, trailerOffset + 12), iv + key), 0, HMAC_SHA1_LEN)
        return result
    }

    /**
     * The cached Mac is reused while the algorithm name matches, and init with the new key resets
     * it before each use.
     */
    private fun packHmac(data: ByteArray, hmacKey: ByteArray): ByteArray {
        val algorithm = authHashAlgorithm()
        val mac = packMac?.takeIf { it.algorithm == algorithm } ?: Mac.getInstance(algorithm).also { packMac = it }
        mac.init(SecretKeySpec(hmacKey, algorithm))
        return mac.doFinal(data)
    }

    private fun unpackHmac(data: ByteArray, hmacKey: ByteArray): ByteArray {
        val algorithm = authHashAlgorithm()
        val mac = unpackMac?.takeIf { it.algorithm == algorithm } ?: Mac.getInstance(algorithm).also { unpackMac = it }
        mac.init(SecretKeySpec(hmacKey, algorithm))
        return mac.doFinal(data)
    }

    /**
     * Only auth_aes128_md5 uses MD5; every other protocol that reaches here uses SHA-1.
     */
    private fun authHashAlgorithm(): String {
        return if (normalizedProtocol == "auth_aes128_md5") "HmacMD5" else "HmacSHA1"
    }

    /**
     * The stored length is updated before the early return, so one large chunk also suppresses
     * padding on the chunk after it. For example, 500 bytes following a small chunk get 0 to 511
     * padding bytes.
     */
    private fun authAesRandLength(dataLength: Int): Int {
        val lastLength = lastDataLength
        lastDataLength = dataLength
        if (dataLength > 1300 || lastLength > 1300 || dataLength >= 4096) return 0
        return when {
            dataLength > 1100 -> (randomLong() and 127).toInt()
            dataLength > 900 -> (randomLong() and 255).toInt()
            dataLength > 400 -> (randomLong() and 511).toInt()
            else -> (randomLong() and 1023).toInt()
        }
    }

    private fun randomTlsClientId(): ByteArray {
        return randomBytes(32)
    }

    /**
     * A reply shorter than 43 bytes, or one with the wrong HMAC, is dropped without buffering and
     * the status is left unchanged. Only a later call with a full valid reply completes the
     * handshake.
     */
    private fun tlsClientDecode(data: ByteArray): ByteArray {
        if (tlsHandshakeStatus == 8) return tlsDecodeApplicationData(data)
        if (data.size < 43) return ByteArray(0)

        // The server proves knowledge of the key by placing, at offsets 33 to 42, the first 10
        // bytes of an HMAC over offsets 11 to 32, keyed with the key plus tlsClientId.
        val clientHashExpected = hmacSha1(data.copyOfRange(11, 33), key + tlsClientId).copyOfRange(0, 10)
        val clientHashActual = data.copyOfRange(33, 43)
        if (!clientHashExpected.contentEquals(clientHashActual)) return ByteArray(0)

        // Application data held back during the handshake is queued right after the Finished
        // message, preserving send order.
        pendingOutbound += tlsChangeCipherSpecAndFinished() + tlsSendBuffer
        tlsSendBuffer = ByteArray(0)
        tlsHandshakeStatus = 8

        var pos = 0
        // Records are skipped by their 2-byte length at offset 3 until the first application-data
        // record (type 0x17). That record and the rest of the data are decoded.
        while (pos + 5 <= data.size && (data[pos].toInt() and 0xff) != 0x17) {
            pos += (((data[pos + 3].toInt() and 0xff) shl 8) or (data[pos + 4].toInt() and 0xff)) + 5
        }
        return if (pos < data.size && (data[pos].toInt() and 0xff) == 0x17) {
            tlsDecodeApplicationData(data.copyOfRange(pos, data.size))
        } else {
            ByteArray(0)
        }
    }

    /**
     * Until the handshake completes, data is framed and held back. Only the first call returns the
     * ClientHello; later calls return empty until the handshake completes.
     */
    private fun tlsClientEncode(data: ByteArray): ByteArray {
        if (tlsHandshakeStatus == 8) return tlsEncodeApplicationData(data)
        if (data.isNotEmpty()) {
            tlsSendBuffer += tlsEncodeApplicationData(data)
        }
        if (tlsHandshakeStatus == 0) {
            tlsHandshakeStatus = 1
            return tlsClientHello()
        }
        return ByteArray(0)
    }

    /**
     * Only type 0x17 records are accepted. Any other type clears the buffer and returns empty,
     * while a partial record waits for more data.
     */
    private fun tlsDecodeApplicationData(data: ByteArray): ByteArray {
        tlsRecvBuffer += data
        val output = ByteArrayOutputStream()
        while (tlsRecvBuffer.size >= 5) {
            val type = tlsRecvBuffer[0].toInt() and 0xff
            if (type != 0x17) {
                tlsRecvBuffer = ByteArray(0)
                return ByteArray(0)
            }
            val length = ((tlsRecvBuffer[3].toInt() and 0xff) shl 8) or (tlsRecvBuffer[4].toInt() and 0xff)
            if (tlsRecvBuffer.size < 5 + length) break
            output.write(tlsRecvBuffer, 5, length)
            tlsRecvBuffer = tlsRecvBuffer.copyOfRange(5 + length, tlsRecvBuffer.size)
        }
        return output.toByteArray()
    }

    /**
     * Data is split into records of at most 2048 bytes, each with a 5-byte header. For example,
     * 5000 bytes become records of 2048, 2048 and 904 bytes.
     */
    private fun tlsEncodeApplicationData(data: ByteArray): ByteArray {
        if (data.isEmpty()) return data
        val output = ByteArrayOutputStream()
        var offset = 0
        while (offset < data.size) {
            val length = minOf(0x800, data.size - offset)
            output.write(0x17)
            output.write(0x03)
            output.write(0x03)
            output.write((length ushr 8) and 0xff)
            output.write(length and 0xff)
            output.write(data, offset, length)
            offset += length
        }
        return output.toByteArray()
    }

    /**
     * Builds a ClientHello record: the 32-byte authenticated value goes where the client random
     * sits, and tlsClientId is the 32-byte session id. It is followed by fixed cipher suites and
     * extensions, plus an SNI and a session ticket of random size.
     */
    private fun tlsClientHello(): ByteArray {
        val ciphersuite = byteArrayOfInts(
            0x00, 0x1c, 0xc0, 0x2b, 0xc0, 0x2f, 0xcc, 0xa9,
            0xcc, 0xa8, 0xcc, 0x14, 0xcc, 0x13, 0xc0, 0x0a,
            0xc0, 0x14, 0xc0, 0x09, 0xc0, 0x13, 0x00, 0x9c,
            0x00, 0x35, 0x00, 0x2f, 0x00, 0x0a, 0x01, 0x00
        )
        val extensionsHeader = byteArrayOfInts(
            0xff, 0x01, 0x00, 0x01, 0x00
        )
        val ticketHeader = byteArrayOfInts(
            0x00, 0x23, 0x00, 0xd0
        )
        val extensions = byteArrayOfInts(
            0x00, 0x0d, 0x00, 0x16, 0x00, 0x14,
            0x06, 0x01, 0x06, 0x03, 0x05, 0x01, 0x05, 0x03,
            0x04, 0x01, 0x04, 0x03, 0x03, 0x01, 0x03, 0x03,
            0x02, 0x01, 0x02, 0x03,
            0x00, 0x05, 0x00, 0x05, 0x01, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x12, 0x00, 0x00,
            0x75, 0x50, 0x00, 0x00,
            0x00, 0x0b, 0x00, 0x02, 0x01, 0x00,
            0x00, 0x0a, 0x00, 0x06, 0x00, 0x04, 0x00, 0x17, 0x00, 0x18
        )

        // The SNI comes from the first ',' or '#' separated entry of obfsParam, or from
        // serverHost. A name ending in a digit, such as an IP address, yields an empty name.
        val serverName = (if (obfsParam.isBlank()) serverHost else obfsParam)
            .split(',', '#')
            .firstOrNull()
            .orEmpty()
            .let { host -> if (host.lastOrNull()?.isDigit() == true) "" else host }
            .toByteArray(Charsets.UTF_8)

        val stream = ByteArrayOutputStream()
        stream.write(extensionsHeader)
        stream.write(0)
        stream.write(0)
        // The SNI extension carries three nested lengths: name plus 5, name plus 3, and the name
        // length, with a zero name-type byte between the second and the third.
        stream.write(((serverName.size + 5) ushr 8) and 0xff)
        stream.write((serverName.size + 5) and 0xff)
        stream.write(((serverName.size + 3) ushr 8) and 0xff)
        stream.write((serverName.size + 3) and 0xff)
        stream.write(0)
        stream.write((serverName.size ushr 8) and 0xff)
        stream.write(serverName.size and 0xff)
        stream.write(serverName)
        stream.write(ticketHeader)
        // The shift keeps the value non-negative before the remainder, so the ticket size is an
        // even number from 64 to 390. For example, a remainder of 10 gives 84.
        val ticketLength = (((randomLong() ushr 1) % 164) * 2 + 64).toInt()
        // the last two bytes written so far carry the ticket length
        val extensionBase = stream.toByteArray()
        extensionBase[extensionBase.size - 2] = ((ticketLength ushr 8) and 0xff).toByte()
        extensionBase[extensionBase.size - 1] = (ticketLength and 0xff).toByte()
        stream.reset()
        stream.write(extensionBase)
        stream.write(randomBytes(ticketLength))
        stream.write(extensions)

        val bodyStream = ByteArrayOutputStream()
        bodyStream.write(0x03)
        bodyStream.write(0x03)
        bodyStream.write(tlsPackAuthData())
        bodyStream.write(32)
        bodyStream.write(tlsClientId)
        bodyStream.write(ciphersuite)
        val extBytes = stream.toByteArray()
        bodyStream.write((extBytes.size ushr 8) and 0xff)
        bodyStream.write(extBytes.size and 0xff)
        bodyStream.write(extBytes)
        val body = bodyStream.toByteArray()

        val handshakeStream = ByteArrayOutputStream()
        handshakeStream.write(0x01)
        handshakeStream.write((body.size ushr 16) and 0xff)
        handshakeStream.write((body.size ushr 8) and 0xff)
        handshakeStream.write(body.size and 0xff)
        handshakeStream.write(body)
        val handshake = handshakeStream.toByteArray()

        val recordStream = ByteArrayOutputStream()
        recordStream.write(0x16)
        recordStream.write(0x03)
        recordStream.write(0x01)
        recordStream.write((handshake.size ushr 8) and 0xff)
        recordStream.write(handshake.size and 0xff)
        recordStream.write(handshake)
        return recordStream.toByteArray()
    }

    /**
     * Builds a fixed 11-byte prefix followed by 22 random bytes, then appends the first 10 bytes
     * of an HMAC over those 33 bytes, for 43 bytes in total.
     */
    private fun tlsChangeCipherSpecAndFinished(): ByteArray {
        val stream = ByteArrayOutputStream()
        stream.write(byteArrayOfInts(0x14, 0x03, 0x03, 0x00, 0x01, 0x01, 0x16, 0x03, 0x03, 0x00, 0x20))
        stream.write(randomBytes(22))
        val finished = stream.toByteArray()
        stream.reset()
        stream.write(finished)
        stream.write(hmacSha1(finished, key + tlsClientId).copyOfRange(0, 10))
        return stream.toByteArray()
    }

    /**
     * The 32-byte value is: 4-byte big-endian Unix seconds, 18 random bytes, and a 10-byte HMAC of
     * the first 22 bytes under the key plus tlsClientId.
     */
    private fun tlsPackAuthData(): ByteArray {
        val string = ByteArray(32)
        writeUInt32BE(string, 0, (System.currentTimeMillis() / 1000L).toInt())
        randomBytes(18).copyInto(string, 4)
        hmacSha1(string.copyOfRange(0, 22), key + tlsClientId).copyInto(string, 22, 0, 10)
        return string
    }

    /**
     * Values with the top bit set come back as negative Ints, which is acceptable because callers
     * only compare or mask the bits.
     */
    private fun readUInt32LE(data: ByteArray, offset: Int): Int {
        return (data[offset].toInt() and 0xff) or
            ((data[offset + 1].toInt() and 0xff) shl 8) or
            ((data[offset + 2].toInt() and 0xff) shl 16) or
            ((data[offset + 3].toInt() and 0xff) shl 24)
    }

    private fun isAuthAesProtocol(): Boolean {
        return normalizedProtocol == "auth_aes128_md5" || normalizedProtocol == "auth_aes128_sha1"
    }

    private fun writeUInt32LE(data: ByteArray, offset: Int, value: Int) {
        data[offset] = (value and 0xff).toByte()
        data[offset + 1] = ((value ushr 8) and 0xff).toByte()
        data[offset + 2] = ((value ushr 16) and 0xff).toByte()
        data[offset + 3] = ((value ushr 24) and 0xff).toByte()
    }

    private fun writeUInt32BE(data: ByteArray, offset: Int, value: Int) {
        data[offset] = ((value ushr 24) and 0xff).toByte()
        data[offset + 1] = ((value ushr 16) and 0xff).toByte()
        data[offset + 2] = ((value ushr 8) and 0xff).toByte()
        data[offset + 3] = (value and 0xff).toByte()
    }

    /**
     * Writes the 12-byte timestamp, client id and connection id block, then the data right after
     * it. The connection id is advanced first, so each auth packet carries a new id.
     */
    private fun writeAuthMetaAndPayload(result: ByteArray, offset: Int, data: ByteArray) {
        connectionId = (connectionId + 1) and 0x00ff_ffff
        writeUInt32LE(result, offset, (System.currentTimeMillis() / 1000L).toInt())
        localClientId.copyInto(result, offset + 4, 0, 4)
        writeUInt32LE(result, offset + 8, connectionId)
        data.copyInto(result, offset + 12, 0, data.size)
    }

    /**
     * Values below 128 fit in one byte. Larger values use a 0xff marker followed by a 16-bit
     * big-endian length, and the padding region is then at least 128 bytes, so all 3 bytes fit
     * inside it.
     */
    private fun writeRandLength(result: ByteArray, offset: Int, randLength: Int) {
        if (randLength < 128) {
            result[offset] = randLength.toByte()
        } else {
            result[offset] = 0xff.toByte()
            result[offset + 1] = ((randLength ushr 8) and 0xff).toByte()
            result[offset + 2] = (randLength and 0xff).toByte()
        }
    }

    /**
     * Same encoding as writeRandLength, but with the 16-bit length little-endian, as auth_aes128
     * requires.
     */
    private fun writeRandLengthLE(result: ByteArray, offset: Int, randLength: Int) {
        if (randLength < 128) {
            result[offset] = randLength.toByte()
        } else {
            result[offset] = 0xff.toByte()
            result[offset + 1] = (randLength and 0xff).toByte()
            result[offset + 2] = ((randLength ushr 8) and 0xff).toByte()
        }
    }

    /**
     * Returns 1 for data over 1300 bytes, 1 to 128 for data over 400 bytes, and 1 to 1024
     * otherwise.
     */
    private fun randomRandLength(dataLength: Int): Int {
        val randLength = if (dataLength > 1300) {
            0L
        } else if (dataLength > 400) {
            randomLong() and 127
        } else {
            randomLong() and 1023
        }
        return (randLength + 1).toInt()
    }

    private fun byteArrayOfInts(vararg values: Int): ByteArray {
        return ByteArray(values.size) { values[it].toByte() }
    }

    /**
     * protocolParam "uid:password" is split at the first colon. A uid that fails to parse becomes
     * 0, and the user key is the MD5 or SHA-1 digest of the password. For example, "123:abc" gives
     * uid bytes 7B 00 00 00. Without a colon, the uid is random and the derived key is used as the
     * user key.
     */
    private fun authAesUserKey(): AuthAesUser {
        val parts = protocolParam.split(":", limit = 2)
        return if (parts.size == 2) {
            val uid = parts[0].toLongOrNull()?.toInt() ?: 0
            val password = parts[1]
            val digestName = if (normalizedProtocol == "auth_aes128_md5") "MD5" else "SHA-1"
            AuthAesUser(
                uid = uint32LE(uid),
                userKey = MessageDigest.getInstance(digestName).digest(password.toByteArray(Charsets.UTF_8))
            )
        } else {
            AuthAesUser(uid = randomBytes(4), userKey = key)
        }
    }

    /**
     * Plain rc4 uses the key alone, and rc4-md5 variants use the MD5 of the key followed by the
     * IV. All other methods use the key together with the IV.
     */
    private fun cipherParameters(initializationVector: ByteArray): CipherParameters {
        return if (normalizedMethod == "rc4") {
            KeyParameter(key)
        } else if (normalizedMethod.startsWith("rc4-md5")) {
            KeyParameter(MessageDigest.getInstance("MD5").digest(key + initializationVector))
        } else {
            ParametersWithIV(KeyParameter(key), initializationVector)
        }
    }

    /**
     * The engine's key size follows the derived key length, so camellia and AES sizes share a
     * single branch. The else branch covers the aes-*-cfb methods.
     */
    private fun createCipher(): StreamCipher {
        return when {
            normalizedMethod.endsWith("-ctr") -> SICBlockCipher.newInstance(AESEngine.newInstance())
            normalizedMethod == "rc4" || normalizedMethod.startsWith("rc4-md5") -> RC4Engine()
            normalizedMethod == "bf-cfb" -> CFBBlockCipher.newInstance(BlowfishEngine(), 64)
            normalizedMethod.startsWith("camellia-") -> CFBBlockCipher.newInstance(CamelliaEngine(), 128)
            normalizedMethod == "cast5-cfb" -> CFBBlockCipher.newInstance(CAST5Engine(), 64)
            normalizedMethod == "des-cfb" -> CFBBlockCipher.newInstance(DESEngine(), 64)
            normalizedMethod == "idea-cfb" -> CFBBlockCipher.newInstance(IDEAEngine(), 64)
            normalizedMethod == "rc2-cfb" -> CFBBlockCipher.newInstance(RC2Engine(), 64)
            normalizedMethod == "seed-cfb" -> CFBBlockCipher.newInstance(SEEDEngine(), 128)
            normalizedMethod == "chacha20" -> ChaChaEngine()
            normalizedMethod == "chacha20-ietf" -> ChaCha7539Engine()
            normalizedMethod == "salsa20" -> Salsa20Engine()
            else -> CFBBlockCipher.newInstance(AESEngine.newInstance(), 128)
        }
    }

    /**
     * The IV is prefixed only on the first call. For none and table, the IV length is 0, so only
     * the flag changes.
     */
    private fun encryptCipher(data: ByteArray): ByteArray {
        if (normalizedMethod == "none" || normalizedMethod == "table") {
            val encrypted = tableCipher?.encryptAll(data) ?: data
            if (encryptInitialized) return encrypted
            encryptInitialized = true
            return iv + encrypted
        }
        // The cipher is created on first use and then keeps its keystream position across calls,
        // so chunks must be encrypted in send order.
        val cipher = encryptCipher ?: createCipher().also {
            it.init(true, cipherParameters(iv))
            encryptCipher = it
        }
        val output = ByteArray(data.size)
        cipher.processBytes(data, 0, data.size, output, 0)
        if (encryptInitialized) return output
        encryptInitialized = true
        return iv + output
    }

    /**
     * For none and table, the IV length is 0, so the first non-empty chunk simply sets the marker.
     * An empty first chunk returns null.
     */
    private fun decryptCipher(data: ByteArray): ByteArray? {
        if (normalizedMethod == "none" || normalizedMethod == "table") {
            val length = ivLength(normalizedMethod)
            if (decryptCipher == null) {
                if (data.size <= length) return null
                // only marks that the leading IV has been consumed
                decryptCipher = RC4Engine()
                val payload = data.copyOfRange(length, data.size)
                return tableCipher?.decryptAll(payload) ?: payload
            }
            return tableCipher?.decryptAll(data) ?: data
        }
        // The server's IV is taken from the start of the stream. Until all of it has arrived its
        // bytes are kept and null is returned.
        val cipher = decryptCipher ?: run {
            // For example, with a 16-byte IV, a 10-byte first chunk is only stored. A following
            // 20-byte chunk makes 30 bytes: the first 16 become the IV, and the other 14 are
            // decrypted.
            val length = ivLength(normalizedMethod)
            val input = decryptIV + data
            if (input.size < length) {
                decryptIV = input
                return null
            }
            decryptIV = ByteArray(0)
            val newCipher = createCipher()
            newCipher.init(false, cipherParameters(input.copyOfRange(0, length)))
            decryptCipher = newCipher
            val output = ByteArray(input.size - length)
            newCipher.processBytes(input, length, output.size, output, 0)
            return output
        }
        val output = ByteArray(data.size)
        cipher.processBytes(data, 0, data.size, output, 0)
        return output
    }

    /**
     * Reads the address type from the low 3 bits of the first byte: IPv4 gives 7, IPv6 gives 19,
     * and a domain gives its length plus 4 (an 11-byte name gives 15). Empty or other data gives
     * 30.
     */
    private fun headSize(data: ByteArray): Int {
        val type = data.firstOrNull()?.toInt()?.and(0x07)
        return when (type) {
            1 -> 1 + 2 + 4
            4 -> 1 + 16 + 2
            3 -> 1 + 1 + (data.getOrNull(1)?.toInt()?.and(0xff) ?: 0) + 2
            else -> 30
        }
    }

    /**
     * Copies bytes one at a time; a range past either array's end throws
     * IndexOutOfBoundsException.
     */
    private fun ByteArray.blit(destinationOffset: Int, source: ByteArray, sourceOffset: Int, length: Int) {
        for (i in 0 until length) {
            this[destinationOffset + i] = source[sourceOffset + i]
        }
    }

    /**
     * A pattern longer than the array makes the range empty, so the result is -1.
     */
    private fun ByteArray.indexOf(pattern: ByteArray): Int {
        for (offset in 0..size - pattern.size) {
            var matched = true
            for (index in pattern.indices) {
                if (this[offset + index] != pattern[index]) {
                    matched = false
                    break
                }
            }
            if (matched) return offset
        }
        return -1
    }

    private fun randomInt(): Int {
        return readUInt32LE(randomBytes(4), 0)
    }

    private fun randomBytes(size: Int): ByteArray {
        return ByteArray(size).also { secureRandom.nextBytes(it) }
    }

    /**
     * Builds the value big-endian from 8 random bytes. It can be negative, so callers mask it or
     * shift it right without sign extension before use.
     */
    private fun randomLong(): Long {
        val data = randomBytes(8)
        var value = 0L
        for (i in 0 until 8) {
            value = (value shl 8) or (data[i].toLong() and 0xff)
        }
        return value
    }

    private fun hmacSha1(data: ByteArray, hmacKey: ByteArray): ByteArray {
        val mac = Mac.getInstance("HmacSHA1")
        mac.init(SecretKeySpec(hmacKey, "HmacSHA1"))
        return mac.doFinal(data)
    }

    private fun hmac(data: ByteArray, hmacKey: ByteArray, algorithm: String): ByteArray {
        val mac = Mac.getInstance(algorithm)
        mac.init(SecretKeySpec(hmacKey, algorithm))
        return mac.doFinal(data)
    }

    /**
     * Computes Adler-32 with modulus 65521. Empty input gives 1.
     */
    private fun adler32(data: ByteArray): Int {
        var a = 1
        var b = 0
        data.forEach {
            a = (a + (it.toInt() and 0xff)) % 65521
            b = (b + a) % 65521
        }
        return (b shl 16) + a
    }

    /**
     * Table-driven CRC32 that starts from all ones and inverts at the end. Empty input gives 0.
     */
    private fun crc32(data: ByteArray): Int {
        var crc = 0xffffffff.toInt()
        data.forEach {
            crc = (crc ushr 8) xor CRC_TABLE[(crc xor it.toInt()) and 0xff]
        }
        return crc.inv()
    }

    /**
     * Chains MD5(previous digest followed by data) until enough bytes exist, then truncates. For
     * example, 24 bytes take two rounds (32 bytes) cut to 24.
     */
    private fun evpBytesToKey(data: ByteArray, length: Int): ByteArray {
        var result = ByteArray(0)
        var previous = ByteArray(0)
        val digest = MessageDigest.getInstance("MD5")
        while (result.size < length) {
            previous = digest.digest(previous + data)
            result += previous
        }
        return result.copyOf(length)
    }

    /**
     * No padding is used with a zero IV, so the input must be a multiple of 16 bytes; callers pass
     * exactly 16.
     */
    private fun aes128CbcEncrypt(data: ByteArray, aesKey: ByteArray): ByteArray {
        val cipher = Cipher.getInstance("AES/CBC/NoPadding")
        cipher.init(
            Cipher.ENCRYPT_MODE,
            SecretKeySpec(aesKey, "AES"),
            IvParameterSpec(ByteArray(16))
        )
        return cipher.doFinal(data)
    }

    private fun uint32LE(value: Int): ByteArray {
        return ByteArray(4).also { writeUInt32LE(it, 0, value) }
    }

    /**
     * Every method not listed, including rc4, rc4-md5, bf-cfb and table, gets 16 bytes.
     */
    private fun keyLength(method: String): Int {
        return when (method) {
            "aes-256-cfb", "aes-256-ctr", "aes-256-gcm", "chacha20", "chacha20-ietf", "chacha20-ietf-poly1305", "xchacha20-ietf-poly1305", "camellia-256-cfb", "salsa20" -> 32
            "aes-192-cfb", "aes-192-ctr", "aes-192-gcm", "camellia-192-cfb" -> 24
            "des-cfb" -> 8
            else -> 16
        }
    }

    /**
     * These lengths decide both how many local IV bytes are sent and how many leading server bytes
     * are taken as the server's IV.
     */
    private fun ivLength(method: String): Int {
        return when (method) {
            "none", "table", "rc4" -> 0
            "rc4-md5-6" -> 6
            "aes-128-gcm", "aes-192-gcm", "aes-256-gcm", "chacha20-ietf", "chacha20-ietf-poly1305" -> 12
            "xchacha20-ietf-poly1305" -> 24
            "bf-cfb", "cast5-cfb", "des-cfb", "idea-cfb", "rc2-cfb", "chacha20", "salsa20" -> 8
            else -> 16
        }
    }

    /**
     * Holds the 4-byte uid written into auth_aes128 headers and the key used for its HMACs and
     * check head.
     */
    data class AuthAesUser(
        val uid: ByteArray,
        val userKey: ByteArray
    )

    companion object {
        /**
         * Methods in this set are handled entirely by the AEAD crypt obtained from KLSSEncrypt.
         */
        val AEAD_METHODS = setOf(
            "aes-128-gcm",
            "aes-192-gcm",
            "aes-256-gcm",
            "chacha20-ietf-poly1305",
            "xchacha20-ietf-poly1305",
            "aegis-128l",
            "aegis-256"
        )
        private val SUPPORTED_METHODS = setOf(
            "none",
            "table",
            "rc4",
            "aes-128-cfb",
            "aes-192-cfb",
            "aes-256-cfb",
            "aes-128-ctr",
            "aes-192-ctr",
            "aes-256-ctr",
            "rc4-md5",
            "rc4-md5-6",
            "bf-cfb",
            "camellia-128-cfb",
            "camellia-192-cfb",
            "camellia-256-cfb",
            "cast5-cfb",
            "des-cfb",
            "idea-cfb",
            "rc2-cfb",
            "seed-cfb",
            "chacha20",
            "chacha20-ietf",
            "salsa20"
        ) + AEAD_METHODS
        private val SUPPORTED_PROTOCOLS = setOf(
            "origin",
            "auth_sha1",
            AUTH_SHA1_V2_SALT,
            AUTH_SHA1_V4_SALT,
            "auth_aes128_md5",
            "auth_aes128_sha1"
        ) + KLSSRAuthChain.SUPPORTED_PROTOCOLS
        private val SUPPORTED_OBFS = setOf(
            "plain",
            "http_simple",
            "http_post",
            "tls1.2_ticket_auth"
        )
        /**
         * These aliases pass the support check but are reduced to "plain" by the constructor.
         */
        private val SIMPLE_OBFS = setOf("http", "tls")
        private const val AUTH_SHA1_V2_SALT = "auth_sha1_v2"
        private const val AUTH_SHA1_V4_SALT = "auth_sha1_v4"
        private const val BUFFER_SIZE = 4096
        /**
         * HMAC-SHA1 output is truncated to this many bytes in auth_sha1 family auth packets.
         */
        private const val HMAC_SHA1_LEN = 10
        /**
         * Largest payload put into one data packet by clientPreEncrypt.
         */
        private const val PACK_UNIT_SIZE = 2000
        private const val HTTP_MAX_REPLY_HEAD = 16 * 1024
        private val HTTP_HEAD_END = "\r\n\r\n".toByteArray(Charsets.UTF_8)
        /**
         * Precomputed lookup table for crc32, one entry per byte value.
         */
        private val CRC_TABLE = IntArray(256) { index ->
            var value = index
            repeat(8) {
                value = if ((value and 1) != 0) {
                    (value ushr 1) xor 0xedb88320.toInt()
                } else {
                    value ushr 1
                }
            }
            value
        }

        /**
         * Applies the same lower-casing and blank defaults as the constructor, so a true result
         * means construction will not fail on these three names.
         */
        fun isSupported(method: String, protocol: String, obfs: String): Boolean {
            return method.lowercase() in SUPPORTED_METHODS &&
                protocol.lowercase().ifBlank { "origin" } in SUPPORTED_PROTOCOLS &&
                (isSupportedObfs(obfs) || isSimpleObfs(obfs))
        }

        /**
         * Blank counts as supported because it defaults to "plain".
         */
        fun isSupportedObfs(obfs: String): Boolean {
            return obfs.lowercase().ifBlank { "plain" } in SUPPORTED_OBFS
        }

        fun isSimpleObfs(obfs: String): Boolean {
            return obfs.lowercase() in SIMPLE_OBFS
        }
    }
}
