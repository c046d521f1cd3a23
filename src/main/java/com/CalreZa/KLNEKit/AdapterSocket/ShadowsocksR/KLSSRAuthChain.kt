/*
 * Wraps outgoing bytes in authenticated, stream-encrypted packets and unwraps incoming ones, for
 * the auth_chain and auth_akarin variants picked by the protocol name. The first preEncrypt call
 * sends an authentication header first. Building that header resolves the user, seeds
 * lastClientHash and lastServerHash, and creates both stream ciphers; until then postDecrypt
 * returns null. In every packet, the two length bytes are masked with bytes of the running hash. A
 * xorshift128+ generator seeded from that hash picks the padding size, and an HMAC-MD5 tag is
 * appended that becomes the next hash. Because this chained state lives in one instance, calls
 * must follow stream order on that instance.
 */
package com.CalreZa.KLNEKit.AdapterSocket.ShadowsocksR

import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.bouncycastle.crypto.StreamCipher
import org.bouncycastle.crypto.engines.ChaChaEngine
import org.bouncycastle.crypto.engines.RC4Engine
import org.bouncycastle.crypto.params.KeyParameter
import org.bouncycastle.crypto.params.ParametersWithIV

/**
 * tcpMss is mutable because the first packet received from the server replaces it. overhead is
 * added to payload lengths when choosing padding, and it is also written into the header block.
 */
class KLSSRAuthChain(
    private val protocol: String,
    private val protocolParam: String,
    private val serverKey: ByteArray,
    private val serverIV: ByteArray,
    private val secureRandom: SecureRandom = SecureRandom(),
    private var tcpMss: Int = 1452,
    private val overhead: Int = 4
) {
    /**
     * uid is four bytes that are XOR-masked into the header; userKey keys the per-packet HMACs and
     * is the base of the cipher keys.
     */
    data class AuthUser(val uid: ByteArray, val userKey: ByteArray)

    /**
     * Returns the generator together with the padding length, so the caller can draw the padding
     * start position from the same sequence.
     */
    data class RandResult(val length: Int, val random: Shift128Plus)

    class Shift128Plus(private var v0: Long, private var v1: Long) {
        companion object {
            fun fromKey(key: ByteArray): Shift128Plus {
                // copyOf(16) pads short keys with zeros and cuts long ones, so any key length
                // gives a full 128-bit seed.
                val k = key.copyOf(16)
                return Shift128Plus(readLongLE(k, 0), readLongLE(k, 8))
            }

            fun fromLastHash(lastHash: ByteArray, length: Int, rounds: Int = 4): Shift128Plus {
                val seed = lastHash.copyOf(16)
                // The first two seed bytes are replaced by the length in little-endian order; for
                // example, length 300 (0x012C) puts 0x2C in seed[0] and 0x01 in seed[1]. Because
                // of this, each packet length gives a different sequence.
                seed[0] = (length and 0xff).toByte()
                seed[1] = ((length ushr 8) and 0xff).toByte()
                val rng = Shift128Plus(readLongLE(seed, 0), readLongLE(seed, 8))
                // Discarded warm-up outputs; the tcpRand methods use the default of 4, while the
                // akarin methods pass 0.
                repeat(rounds) { rng.next() }
                return rng
            }

            private fun readLongLE(data: ByteArray, offset: Int): Long {
                var value = 0L
                repeat(8) { index ->
                    value = value or ((data[offset + index].toLong() and 0xffL) shl (index * 8))
                }
                return value
            }
        }

        // xorshift128+ step
        fun next(): Long {
            var x = v0
            val y = v1
            v0 = y
            x = x xor (x shl 23)
            v1 = (x ushr 17) xor (x xor y) xor (y ushr 26)
            // Long addition wraps on overflow, which the unsigned modulo below then interprets as
            // an unsigned 64-bit value.
            return v1 + y
        }

        fun nextModulo(max: Long): Int = nextModuloLong(max).toInt()

        /**
         * remainderUnsigned keeps the result in 0 until max even when the top bit is set; a max of
         * zero throws ArithmeticException.
         */
        fun nextModuloLong(max: Long): Long = java.lang.Long.remainderUnsigned(next(), max)
    }

    companion object {
        /**
         * Starting send and receive MSS for akarin padding, used until the server's first packet
         * supplies the real value.
         */
        private const val AKARIN_ANNOUNCED_MSS = 1024
        private const val AKARIN_SEND_BACK_COMMAND = 0xFF00
        private val AKARIN_PROTOCOLS = setOf("auth_akarin_rand", "auth_akarin_spec_a")

        val SUPPORTED_PROTOCOLS: Set<String> = setOf(
            "auth_chain_a",
            "auth_chain_b",
            "auth_chain_c",
            "auth_chain_d",
            "auth_chain_e",
            "auth_chain_f"
        ) + AKARIN_PROTOCOLS

        /**
         * Lowercasing makes the check case-insensitive, which matches the lowercased salt used for
         * dispatch.
         */
        fun isAuthChain(protocol: String): Boolean = protocol.lowercase() in SUPPORTED_PROTOCOLS

        private fun uint32LE(value: Int): ByteArray = byteArrayOf(
            (value and 0xff).toByte(),
            ((value ushr 8) and 0xff).toByte(),
            ((value ushr 16) and 0xff).toByte(),
            ((value ushr 24) and 0xff).toByte()
        )

        private fun writeUInt32LE(target: ByteArray, offset: Int, value: Int) {
            target[offset] = (value and 0xff).toByte()
            target[offset + 1] = ((value ushr 8) and 0xff).toByte()
            target[offset + 2] = ((value ushr 16) and 0xff).toByte()
            target[offset + 3] = ((value ushr 24) and 0xff).toByte()
        }

        /**
         * Chains MD5 rounds, each hashing the previous digest followed by the password. For keyLen
         * 32, this gives D1 = MD5(pw) and D2 = MD5(D1 + pw), and the result is D1 + D2 cut to
         * length.
         */
        private fun evpBytesToKey(password: ByteArray, keyLen: Int): ByteArray {
            val md5 = MessageDigest.getInstance("MD5")
            var result = byteArrayOf()
            var digest = byteArrayOf()
            while (result.size < keyLen) {
                digest = md5.digest(digest + password)
                result += digest
            }
            return result.copyOf(keyLen)
        }

        private fun hmacMd5(data: ByteArray, key: ByteArray): ByteArray =
            Mac.getInstance("HmacMD5").apply {
                init(SecretKeySpec(key, "HmacMD5"))
            }.doFinal(data)

        /**
         * The IV is all zeros and there is no padding, so the input must be a whole number of
         * 16-byte blocks; it is only called with a single 16-byte block.
         */
        private fun aes128CbcEncrypt(data: ByteArray, key: ByteArray): ByteArray {
            val cipher = Cipher.getInstance("AES/CBC/NoPadding")
            cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), IvParameterSpec(ByteArray(16)))
            return cipher.doFinal(data)
        }

        /**
         * Each call moves the cipher's keystream forward, so the peers must process bytes in the
         * same order for the streams to stay aligned.
         */
        private fun process(cipher: org.bouncycastle.crypto.StreamCipher, data: ByteArray): ByteArray {
            val output = ByteArray(data.size)
            cipher.processBytes(data, 0, data.size, output, 0)
            return output
        }

        private fun base64(data: ByteArray): String = Base64.getEncoder().encodeToString(data)
    }

    /**
     * The lowercased protocol name selects the padding scheme and is also mixed into the header
     * AES key.
     */
    private val salt = protocol.lowercase()
    private val isAkarin = salt in AKARIN_PROTOCOLS
    private val localClientId = secureRandom.randomBytes(4)
    /**
     * The connection id is kept to 24 bits; packAuthData increments it before writing it.
     */
    private var connectionId = randomInt() and 0x00ffffff
    /**
     * Both counters start at 1 and are appended to userKey as the HMAC key of each packet; recvId
     * == 1 marks the first server packet.
     */
    private var packId = 1
    private var recvId = 1
    /**
     * Both hashes stay zero until packAuthData sets them; postDecrypt cannot run before then
     * because user is still null.
     */
    private var lastClientHash = ByteArray(16)
    private var lastServerHash = ByteArray(16)
    private var recvBuffer = ByteArray(0)
    private var hasSentHeader = false
    private var user: AuthUser? = null
    private var clientCipher: org.bouncycastle.crypto.StreamCipher? = null
    private var serverCipher: org.bouncycastle.crypto.StreamCipher? = null
    /**
     * Size tables are derived once from serverKey, and at most one of these three is non-null for
     * a given salt.
     */
    private val chainBData = if (salt == "auth_chain_b") ChainBData.fromKey(serverKey) else null
    private val akarinSpecData = if (salt == "auth_akarin_spec_a") ChainBData.fromKey(serverKey) else null
    private val chainListData = when (salt) {
        "auth_chain_c" -> ChainListData.forC(serverKey)
        "auth_chain_d", "auth_chain_e" -> ChainListData.forD(serverKey)
        "auth_chain_f" -> ChainListData.forF(serverKey, protocolParam)
        else -> null
    }
    private var akarinSendBackCommand = 0
    private var akarinSendMss = AKARIN_ANNOUNCED_MSS
    private var akarinRecvMss = AKARIN_ANNOUNCED_MSS

    /**
     * Two sorted lists of target packet sizes; every entry is below 1440 because of the final %
     * 1440.
     */
    data class ChainBData(val dataSizeList: IntArray, val dataSizeList2: IntArray) {
        companion object {
            fun fromKey(key: ByteArray): ChainBData {
                val rng = Shift128Plus.fromKey(key)
                // list1 gets 4 to 11 entries and list2 gets 8 to 23. Each entry is a value drawn
                // below 2340, then taken % 2040 and % 1440; for example, 2100 becomes 60.
                val list1 = IntArray(4 + rng.nextModulo(8)) { rng.nextModulo(2340) % 2040 % 1440 }.sorted()
                val list2 = IntArray(8 + rng.nextModulo(16)) { rng.nextModulo(2340) % 2040 % 1440 }.sorted()
                return ChainBData(list1.toIntArray(), list2.toIntArray())
            }
        }
    }

    data class ChainListData(val dataSizeList: IntArray) {
        companion object {
            fun forC(key: ByteArray): ChainListData {
                val rng = Shift128Plus.fromKey(key)
                // 12 to 35 sorted entries, each below 1440.
                val list = IntArray(12 + rng.nextModulo(24)) { rng.nextModulo(2340) % 2040 % 1440 }
                return ChainListData(list.sorted().toIntArray())
            }

            fun forD(key: ByteArray): ChainListData {
                val rng = Shift128Plus.fromKey(key)
                val list = ArrayList<Int>()
                list.addAll(IntArray(12 + rng.nextModulo(24)) { rng.nextModulo(2340) % 2040 % 1440 }.asList())
                list.sort()
                // Keeps adding entries until the largest is at least 1300 or the list has 64
                // entries; sorting after each add keeps last() as the maximum.
                while (list.last() < 1300 && list.size < 64) {
                    list.add(rng.nextModulo(2340) % 2040 % 1440)
                    list.sort()
                }
                return ChainListData(list.toIntArray())
            }

            fun forF(key: ByteArray, protocolParam: String): ChainListData {
                val interval = keyChangeInterval(protocolParam)
                // Whole seconds divided by the interval, so the table changes at every interval
                // boundary and both peers must fall in the same window.
                val timeKey = System.currentTimeMillis() / 1000 / interval
                return forD(xorFirstEightBytes(key, timeKey))
            }

            /**
             * Reads the number between the first '#' and the next '#' or the end of the string;
             * "7:k#3600" gives 3600. A missing, non-numeric or non-positive value falls back to
             * 86400.
             */
            private fun keyChangeInterval(protocolParam: String): Long {
                return protocolParam.indexOf('#').takeIf { it >= 0 && it + 1 < protocolParam.length }
                    ?.let { start ->
                        val end = protocolParam.indexOf('#', startIndex = start + 1).takeIf { it >= 0 }
                            ?: protocolParam.length
                        protocolParam.substring(start + 1, end).toLongOrNull()?.takeIf { it > 0 }
                    }
                    ?: 86_400L
            }

            /**
             * XORs timeKey in big-endian order into the first eight key bytes, so index 0 receives
             * the most significant byte; shorter keys receive only as many bytes as they have.
             */
            private fun xorFirstEightBytes(key: ByteArray, timeKey: Long): ByteArray {
                val result = key.copyOf()
                repeat(minOf(8, result.size)) { index ->
                    val shift = (7 - index) * 8
                    result[index] = (result[index].toInt() xor ((timeKey ushr shift) and 0xffL).toInt()).toByte()
                }
                return result
            }
        }
    }

    /**
     * The first call sends up to 1200 bytes inside the header packet and cuts the rest into chunks
     * of tcpMss - overhead. With 3000 bytes and the defaults (chunk 1448), this gives a 1200-byte
     * header packet, then 1448 and 352.
     */
    fun preEncrypt(data: ByteArray): ByteArray {
        if (data.isEmpty()) return data
        val output = ByteArrayOutputStream()
        var offset = 0
        if (!hasSentHeader) {
            val firstLen = minOf(1200, data.size)
            output.write(packAuthData(data.copyOfRange(0, firstLen)))
            offset = firstLen
            hasSentHeader = true
        }

        // coerceAtLeast(1) keeps the loop moving even if the server-announced tcpMss is not larger
        // than overhead.
        val chunkSize = (tcpMss - overhead).coerceAtLeast(1)
        // The strict comparison sends a remainder of exactly chunkSize through the final write, so
        // no empty packet is produced.
        while (data.size - offset > chunkSize) {
            output.write(packData(data.copyOfRange(offset, offset + chunkSize)))
            offset += chunkSize
        }
        if (offset < data.size) {
            output.write(packData(data.copyOfRange(offset, data.size)))
        }
        return output.toByteArray()
    }

    /**
     * Each packet is 2 masked length bytes, rawLen bytes of data plus padding, and a 2-byte tag,
     * so packLen + 4 bytes in all. Partial packets stay in recvBuffer between calls, and null
     * means there is nothing to return.
     */
    fun postDecrypt(data: ByteArray): ByteArray? {
        if (data.isEmpty()) return null
        val authUser = user ?: return null
        recvBuffer += data
        // The key is userKey followed by four bytes that are rewritten with recvId for each
        // packet.
        val key = ByteArray(authUser.userKey.size + 4)
        System.arraycopy(authUser.userKey, 0, key, 0, authUser.userKey.size)
        val output = ByteArrayOutputStream()

        while (recvBuffer.size > 4) {
            writeUInt32LE(key, authUser.userKey.size, recvId)
            // Unmasks the length with bytes 14 and 15 of the previous server hash, so
            // lastServerHash may only change after this packet is accepted.
            val rawLen = ((recvBuffer[0].toInt() xor lastServerHash[14].toInt()) and 0xff) or
                (((recvBuffer[1].toInt() xor lastServerHash[15].toInt()) and 0xff) shl 8)
            // Repeats the sender's padding choice from the same hash and length, because padding
            // sizes are never sent on the wire.
            val randLen = recvRand(rawLen, lastServerHash)
            val packLen = rawLen + randLen.length
            // An impossible length clears the buffer; payload already decoded in this call is not
            // returned.
            if (packLen >= 4096) {
                recvBuffer = ByteArray(0)
                return null
            }
            if (packLen + 4 > recvBuffer.size) break

            // The tag covers the length bytes and the body. Only two bytes are compared, but the
            // full 16-byte HMAC becomes the next lastServerHash.
            val serverHash = hmacMd5(recvBuffer.copyOfRange(0, packLen + 2), key)
            val expectedHash = serverHash.copyOfRange(0, 2)
            val actualHash = recvBuffer.copyOfRange(packLen + 2, packLen + 4)
            if (!expectedHash.contentEquals(actualHash)) {
                recvBuffer = ByteArray(0)
                return null
            }

            // Akarin packets carry data right after the length, while the other variants place it
            // at a pseudo-random offset inside the padding.
            val posBase = if (isAkarin || rawLen <= 0 || randLen.length <= 0) {
                2
            } else {
                2 + randStartPosition(randLen.length, randLen.random)
            }
            var payload = process(serverRc4(), recvBuffer.copyOfRange(posBase, posBase + rawLen))
            // The first server payload starts with a little-endian 2-byte MSS, which replaces
            // tcpMss for later chunking. For akarin, it also queues the send-back command for the
            // next outgoing packet.
            if (recvId == 1) {
                if (payload.size < 2) return null
                tcpMss = (payload[0].toInt() and 0xff) or ((payload[1].toInt() and 0xff) shl 8)
                payload = payload.copyOfRange(2, payload.size)
                if (isAkarin) {
                    akarinRecvMss = tcpMss
                    akarinSendBackCommand = AKARIN_SEND_BACK_COMMAND
                }
            }
            output.write(payload)
            lastServerHash = serverHash
            recvId += 1
            // Drops only the consumed packet, leaving any following bytes for the next loop pass
            // or call.
            recvBuffer = recvBuffer.copyOfRange(packLen + 4, recvBuffer.size)
        }
        return output.toByteArray().takeIf { it.isNotEmpty() }
    }

    /**
     * protocolParam "uid:key" gives a numeric uid, cut to 32 bits, and the UTF-8 bytes of
     * everything after the first colon as the key. A non-numeric uid becomes 0. Without a key, a
     * random uid and serverKey are used. The result is cached for the whole connection.
     */
    private fun resolveUser(): AuthUser {
        user?.let { return it }

        val parts = protocolParam.split(":", limit = 2)
        val resolved = if (parts.size == 2 && parts[1].isNotEmpty()) {
            AuthUser(uint32LE(parts[0].toLongOrNull()?.toInt() ?: 0), parts[1].toByteArray(Charsets.UTF_8))
        } else {
            AuthUser(secureRandom.randomBytes(4), serverKey)
        }
        user = resolved
        return resolved
    }

    /**
     * Header layout: 4 random bytes, 8 bytes of HMAC(random, iv + key), a 4-byte masked uid, a
     * 16-byte AES block, 4 bytes of HMAC(encrypted, userKey), and then the first ordinary data
     * packet.
     */
    private fun packAuthData(data: ByteArray): ByteArray {
        val authUser = resolveUser()
        // Wraps from 0xffffff back to 0 because of the 24-bit mask.
        connectionId = (++connectionId) and 0x00ffffff
        val arr = ByteArrayOutputStream()
        val macKey = serverIV + serverKey
        val randomData = secureRandom.randomBytes(4)
        arr.write(randomData)
        lastClientHash = hmacMd5(randomData, macKey)
        arr.write(lastClientHash.copyOfRange(0, 8))

        val encodedData = ByteArray(16)
        // The 16-byte block holds a seconds timestamp, the client id, the connection id and
        // overhead; bytes 14 and 15 are set only for akarin and otherwise stay zero.
        writeUInt32LE(encodedData, 0, (System.currentTimeMillis() / 1000).toInt())
        System.arraycopy(localClientId, 0, encodedData, 4, 4)
        writeUInt32LE(encodedData, 8, connectionId)
        encodedData[12] = (overhead and 0xff).toByte()
        encodedData[13] = ((overhead ushr 8) and 0xff).toByte()
        if (isAkarin) {
            akarinSendMss = AKARIN_ANNOUNCED_MSS
            akarinRecvMss = AKARIN_ANNOUNCED_MSS
            encodedData[14] = 0
            encodedData[15] = 4
        }

        val uidXor = ByteArray(4)
        for (index in 0 until 4) {
            uidXor[index] = (authUser.uid[index].toInt() xor lastClientHash[8 + index].toInt()).toByte()
        }
        // The AES key is derived from base64(userKey) followed by the salt, so the header decrypts
        // only under the matching protocol name.
        val keyMaterial = evpBytesToKey((base64(authUser.userKey) + salt).toByteArray(Charsets.US_ASCII), 16)
        val encrypted = uidXor + aes128CbcEncrypt(encodedData, keyMaterial)
        // The peer can compute the same value, so this becomes the mask and padding seed for the
        // server's first reply.
        lastServerHash = hmacMd5(encrypted, authUser.userKey)
        arr.write(encrypted)
        arr.write(lastServerHash.copyOfRange(0, 4))

        // Must run after both hashes are set, because akarin uses them as nonces, and before
        // packData needs clientRc4.
        initRc4(authUser)
        arr.write(packData(data))
        return arr.toByteArray()
    }

    private fun initRc4(user: AuthUser) {
        val keyMaterial = (base64(user.userKey) + base64(lastClientHash)).toByteArray(Charsets.US_ASCII)
        if (isAkarin) {
            // Both directions share one 32-byte key and differ only in their 8-byte nonces, taken
            // from the client and server hashes.
            val key = evpBytesToKey(keyMaterial, 32)
            clientCipher = ChaChaEngine().apply {
                init(true, ParametersWithIV(KeyParameter(key), lastClientHash.copyOfRange(0, 8)))
            }
            serverCipher = ChaChaEngine().apply {
                init(false, ParametersWithIV(KeyParameter(key), lastServerHash.copyOfRange(0, 8)))
            }
        } else {
            val key = evpBytesToKey(keyMaterial, 16)
            // The RC4 instances share a key but keep separate keystream positions, one for sending
            // and one for receiving.
            clientCipher = RC4Engine().apply { init(true, KeyParameter(key)) }
            serverCipher = RC4Engine().apply { init(false, KeyParameter(key)) }
        }
    }

    /**
     * Layout: 2 masked length bytes, or, when a command is pending, 2 masked command bytes then 2
     * masked length bytes. Then comes padding split around the ciphertext, and finally a 2-byte
     * tag.
     */
    private fun packData(data: ByteArray): ByteArray {
        val authUser = resolveUser()
        val commandSize = if (akarinSendBackCommand != 0) 2 else 0
        val commandToSend = akarinSendBackCommand
        // The command is sent only once; after it goes out, sending switches to the MSS the server
        // announced.
        if (commandToSend != 0) {
            akarinSendMss = akarinRecvMss
            akarinSendBackCommand = 0
        }
        // Padding size is computed from the previous client hash before it is replaced below,
        // exactly as the receiver will recompute it.
        val result = sendRand(data.size + commandSize, lastClientHash)
        val randomSize = result.length
        val random = secureRandom.randomBytes(randomSize)
        // Akarin places all padding after the ciphertext.
        val posBase = if (isAkarin) {
            0
        } else if (data.isNotEmpty() && randomSize > 0) {
            randStartPosition(randomSize, result.random)
        } else {
            0
        }
        val cipherData = process(clientRc4(), data)

        // outLen leaves out the 2-byte tag, which goes into the extra space at the end of packed.
        val outLen = 2 + commandSize + randomSize + cipherData.size
        val packed = ByteArray(outLen + 2)
        if (commandToSend != 0) {
            packed[0] = ((lastClientHash[14].toInt() and 0xff) xor (commandToSend and 0xff)).toByte()
            packed[1] = ((((commandToSend ushr 8) and 0xff)) xor (lastClientHash[15].toInt() and 0xff)).toByte()
            packed[2] = (((data.size and 0xff)) xor (lastClientHash[12].toInt() and 0xff)).toByte()
            packed[3] = ((((data.size ushr 8) and 0xff)) xor (lastClientHash[13].toInt() and 0xff)).toByte()
        } else {
            packed[0] = ((data.size and 0xff) xor (lastClientHash[14].toInt() and 0xff)).toByte()
            packed[1] = ((((data.size ushr 8) and 0xff)) xor (lastClientHash[15].toInt() and 0xff)).toByte()
        }
        var index = 2 + commandSize
        // random[0, posBase) goes before the ciphertext and the rest after it; for example, 10
        // padding bytes with posBase 3 give 3 bytes, the ciphertext, then 7 bytes.
        System.arraycopy(random, 0, packed, index, posBase)
        index += posBase
        System.arraycopy(cipherData, 0, packed, index, cipherData.size)
        index += cipherData.size
        System.arraycopy(random, posBase, packed, index, randomSize - posBase)

        // The key uses packId before it is incremented, so the first packet is tagged with counter
        // 1.
        val key = authUser.userKey + uint32LE(packId)
        packId += 1
        lastClientHash = hmacMd5(packed.copyOfRange(0, outLen), key)
        System.arraycopy(lastClientHash, 0, packed, outLen, 2)
        return packed
    }

    /**
     * Unknown salts fall back to the A scheme; e and f share one rule.
     */
    private fun sendRand(rawLength: Int, lastHash: ByteArray): RandResult =
        if (isAkarin) akarinSendRand(rawLength, lastHash) else when (salt) {
            "auth_chain_b" -> tcpRandB(rawLength, lastHash)
            "auth_chain_c" -> tcpRandC(rawLength, lastHash)
            "auth_chain_d" -> tcpRandD(rawLength, lastHash)
            "auth_chain_e", "auth_chain_f" -> tcpRandE(rawLength, lastHash)
            else -> tcpRandA(rawLength, lastHash)
        }

    /**
     * Only akarin tracks a separate receive MSS; all other variants pad both directions the same
     * way.
     */
    private fun recvRand(rawLength: Int, lastHash: ByteArray): RandResult =
        if (isAkarin) akarinRecvRand(rawLength, lastHash) else sendRand(rawLength, lastHash)

    private fun akarinSendRand(dataLength: Int, lastHash: ByteArray): RandResult =
        if (salt == "auth_akarin_spec_a") {
            akarinSpecRand(dataLength, lastHash, akarinSendMss)
        } else {
            akarinRand(dataLength, lastHash, akarinSendMss)
        }

    private fun akarinRecvRand(dataLength: Int, lastHash: ByteArray): RandResult =
        if (salt == "auth_akarin_spec_a") {
            akarinSpecRand(dataLength, lastHash, akarinRecvMss)
        } else {
            akarinRand(dataLength, lastHash, akarinRecvMss)
        }

    /**
     * With mss 1024 and overhead 4, dataLength 100 gives nextModulo(920), or 0..919. The last
     * inner branch always gets a positive bound, because oversize and exact-fit lengths are
     * handled first.
     */
    private fun akarinRand(dataLength: Int, lastHash: ByteArray, mss: Int): RandResult {
        val rng = Shift128Plus.fromLastHash(lastHash, dataLength, 0)
        val length = when {
            dataLength + overhead > mss -> rng.nextModulo(521)
            dataLength < 1440 && dataLength + overhead != mss -> when {
                dataLength > 1300 -> rng.nextModulo(31)
                dataLength > 900 -> rng.nextModulo(127)
                dataLength > 400 -> rng.nextModulo(521)
                else -> rng.nextModulo((mss - dataLength - overhead).toLong())
            }
            else -> 0
        }
        return RandResult(length, rng)
    }

    private fun akarinSpecRand(dataLength: Int, lastHash: ByteArray, mss: Int): RandResult {
        val rng = Shift128Plus.fromLastHash(lastHash, dataLength, 0)
        if (dataLength + overhead > mss) return RandResult(rng.nextModulo(521), rng)
        if (dataLength >= 1440 || dataLength + overhead == mss) return RandResult(0, rng)

        val data = akarinSpecData ?: return RandResult(fallbackRandLength(dataLength, rng), rng)
        val targetSize = overhead + dataLength
        // Starts at the first table entry not below the target and adds a random offset; if that
        // stays inside the list, padding fills up to that entry.
        var pos = findPos(data.dataSizeList, targetSize) + rng.nextModulo(data.dataSizeList.size.toLong())
        if (pos < data.dataSizeList.size) return RandResult(data.dataSizeList[pos] - targetSize, rng)

        val startPos = findPos(data.dataSizeList2, targetSize)
        pos = startPos + rng.nextModulo(data.dataSizeList2.size.toLong())
        if (pos < data.dataSizeList2.size) return RandResult(data.dataSizeList2[pos] - targetSize, rng)
        // Past list2, padding is zero unless the random offset was the largest possible one, in
        // which case the fallback bands decide.
        if (pos < startPos + data.dataSizeList2.size - 1) return RandResult(0, rng)
        return RandResult(fallbackRandLength(dataLength, rng), rng)
    }

    /**
     * Draws again from the generator used for the length, so the offset depends on the same seed;
     * the result lies in 0 until length.
     */
    private fun randStartPosition(length: Int, rng: Shift128Plus): Int {
        return if (length <= 0) 0 else (rng.nextModuloLong(8589934609L) % length).toInt()
    }

    /**
     * Uses only the fallback size bands, with no table.
     */
    private fun tcpRandA(dataLength: Int, lastHash: ByteArray): RandResult {
        val rng = Shift128Plus.fromLastHash(lastHash, dataLength)
        return RandResult(fallbackRandLength(dataLength, rng), rng)
    }

    private fun tcpRandB(dataLength: Int, lastHash: ByteArray): RandResult {
        val rng = Shift128Plus.fromLastHash(lastHash, dataLength)
        if (dataLength >= 1440) return RandResult(0, rng)

        val data = chainBData ?: return RandResult(fallbackRandLength(dataLength, rng), rng)
        val targetSize = overhead + dataLength
        var pos = findPos(data.dataSizeList, targetSize) + rng.nextModulo(data.dataSizeList.size.toLong())
        if (pos < data.dataSizeList.size) return RandResult(data.dataSizeList[pos] - targetSize, rng)

        val startPos = findPos(data.dataSizeList2, targetSize)
        pos = startPos + rng.nextModulo(data.dataSizeList2.size.toLong())
        if (pos < data.dataSizeList2.size) return RandResult(data.dataSizeList2[pos] - targetSize, rng)
        if (pos < startPos + data.dataSizeList2.size - 1) return RandResult(0, rng)
        return RandResult(fallbackRandLength(dataLength, rng), rng)
    }

    /**
     * Chooses uniformly among entries not below the target. For [100, 500, 1300] and target 404,
     * findPos gives 1 and nextModulo(2) picks index 1 or 2, so padding is 96 or 896.
     */
    private fun tcpRandC(dataLength: Int, lastHash: ByteArray): RandResult {
        val rng = Shift128Plus.fromLastHash(lastHash, dataLength)
        val list = chainListData?.dataSizeList ?: return RandResult(fallbackRandLength(dataLength, rng), rng)
        val targetSize = overhead + dataLength
        if (targetSize >= list.last()) return RandResult(fallbackRandLength(dataLength, rng), rng)
        val pos = findPos(list, targetSize) + rng.nextModulo((list.size - findPos(list, targetSize)).toLong())
        return RandResult(list[pos] - targetSize, rng)
    }

    /**
     * Like C, except that a target at or above the largest entry gets zero padding. Each path
     * builds a new generator from the same seed, so the returned state matches.
     */
    private fun tcpRandD(dataLength: Int, lastHash: ByteArray): RandResult {
        val list = chainListData?.dataSizeList ?: return Shift128Plus.fromLastHash(lastHash, dataLength).let {
            RandResult(fallbackRandLength(dataLength, it), it)
        }
        val targetSize = overhead + dataLength
        if (targetSize >= list.last()) return RandResult(0, Shift128Plus.fromLastHash(lastHash, dataLength))
        val rng = Shift128Plus.fromLastHash(lastHash, dataLength)
        val pos = findPos(list, targetSize)
        val index = pos + rng.nextModulo((list.size - pos).toLong())
        return RandResult(list[index] - targetSize, rng)
    }

    /**
     * Always pads up to the smallest entry not below the target, without a random draw; the
     * generator is still returned for the start position.
     */
    private fun tcpRandE(dataLength: Int, lastHash: ByteArray): RandResult {
        val rng = Shift128Plus.fromLastHash(lastHash, dataLength)
        val list = chainListData?.dataSizeList ?: return RandResult(0, rng)
        val targetSize = overhead + dataLength
        if (targetSize >= list.last()) return RandResult(0, rng)
        val pos = findPos(list, targetSize)
        return RandResult(list[pos] - targetSize, rng)
    }

    /**
     * For example, dataLength 1000 gives nextModulo(127), so 0..126 bytes. Exactly 1440 still gets
     * up to 30 bytes; only lengths above it get none.
     */
    private fun fallbackRandLength(dataLength: Int, rng: Shift128Plus): Int = when {
        dataLength > 1440 -> 0
        dataLength > 1300 -> rng.nextModulo(31)
        dataLength > 900 -> rng.nextModulo(127)
        dataLength > 400 -> rng.nextModulo(521)
        else -> rng.nextModulo(1021)
    }

    // Lower-bound binary search; returns size when pos exceeds the last element.
    private fun findPos(sortedArr: IntArray, pos: Int): Int {
        // An empty table gives 0. For [100, 500, 1300], pos 500 gives 1 and pos 501 gives 2.
        if (sortedArr.isEmpty()) return 0
        if (pos > sortedArr.last()) return sortedArr.size
        var left = 0
        var right = sortedArr.size - 1
        while (left < right) {
            val mid = (left + right) / 2
            if (pos > sortedArr[mid]) left = mid + 1 else right = mid
        }
        return left
    }

    /**
     * Throws IllegalStateException if used before packAuthData has created the ciphers.
     */
    private fun serverRc4(): org.bouncycastle.crypto.StreamCipher =
        serverCipher ?: error("auth_chain server cipher is not initialized")

    private fun clientRc4(): org.bouncycastle.crypto.StreamCipher =
        clientCipher ?: error("auth_chain client cipher is not initialized")

    private fun SecureRandom.randomBytes(size: Int): ByteArray = ByteArray(size).also { nextBytes(it) }

    /**
     * Assembles four random bytes into an Int in little-endian order, so any 32-bit value is
     * possible.
     */
    private fun randomInt(): Int = ByteArray(4).also { secureRandom.nextBytes(it) }.let {
        (it[0].toInt() and 0xff) or
            ((it[1].toInt() and 0xff) shl 8) or
            ((it[2].toInt() and 0xff) shl 16) or
            ((it[3].toInt() and 0xff) shl 24)
    }
}
