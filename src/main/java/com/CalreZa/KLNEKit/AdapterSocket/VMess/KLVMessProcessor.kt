/*
 * Produces the client side of a VMess stream. It writes a request header carrying a random body
 * key and IV, a verify byte, the chosen security and the destination. It then sends
 * length-prefixed body chunks that are sealed with AES-128-GCM or ChaCha20-Poly1305,
 * stream-encrypted with AES-128-CFB, or sent plain. The constructor fixes per-connection material,
 * and the response key and IV are derived from the request ones. Sending emits the header once and
 * then cuts data into chunks through bodyData. Receiving goes through decryptChunks, which first
 * checks the response header and then rebuilds chunks across calls using shared buffers, a pending
 * length and a nonce counter.
 */
package com.CalreZa.KLNEKit.AdapterSocket.VMess

import com.CalreZa.KLNEKit.Manager.KLLogLevel
import com.CalreZa.KLNEKit.Manager.KLLogManager
import com.CalreZa.KLNEKit.Manager.KLLogSection
import com.CalreZa.KLNEKit.Manager.KLTimeManager
import com.CalreZa.KLNEKit.Utils.KLNetworkUtils
import com.CalreZa.KLNEKit.Utils.KLUtils
import com.CalreZa.KLNEKit.Utils.decodeUUID

import java.io.ByteArrayOutputStream
import java.security.GeneralSecurityException
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Locale
import java.util.zip.CRC32

import org.bouncycastle.crypto.digests.MD5Digest
import org.bouncycastle.crypto.engines.AESEngine
import org.bouncycastle.crypto.macs.HMac
import org.bouncycastle.crypto.modes.CFBBlockCipher
import org.bouncycastle.crypto.modes.CFBModeCipher
import org.bouncycastle.crypto.params.KeyParameter
import org.bouncycastle.crypto.params.ParametersWithIV


/**
 * Holds stream state for one connection. Bytes sent must leave in the order encryptData returns
 * them, and received bytes must reach decryptChunks in arrival order, because the CFB keystreams
 * and the AEAD counters advance with each use.
 */
class KLVMessProcessor(
    uuid: String,
    method: KLVMessEncryptMethod,
    private val secureRandom: SecureRandom = SecureRandom(),
    private val useAEADHeader: Boolean = true,
) {
    private val method: KLVMessEncryptMethod
    private val uuidBytes: ByteArray
    /**
     * The random request key and IV are placed inside the command header. They seed body
     * encryption and are the source of the response key and IV.
     */
    private val requestIV = randomBytes(16)
    private val requestKey = randomBytes(16)
    private val responseIV: ByteArray
    private val responseKey: ByteArray
    /**
     * The server must echo this one random byte as the first byte of its response header, and
     * validateResponseHeader compares it.
     */
    private val responseVerify = randomBytes(1)
    /**
     * Holds received bytes only until the response header has been parsed. After that, new bytes
     * are moved straight into decryptBuffer.
     */
    private var encryptedBuffer = ByteArray(0)
    /**
     * Holds body bytes that have been CFB-decrypted, or left raw for other methods. They wait here
     * until a whole chunk (prefix plus body) is available.
     */
    private var decryptBuffer = ByteArray(0)
    private var headerSent = false
    private var headerRead = false
    /**
     * Zero means the next bytes in decryptBuffer are a 2-byte length prefix. A non-zero value is
     * the body length of a chunk whose prefix was already consumed, so a later call resumes at the
     * body.
     */
    private var pendingBodyLength = 0
    /**
     * Both CFB ciphers are created on first use and kept, so the keystream continues across chunks
     * and across calls instead of restarting at the IV.
     */
    private var encryptCipher: CFBModeCipher? = null
    private var decryptCipher: CFBModeCipher? = null
    /**
     * The 32-byte ChaCha key is derived on first use from the 16-byte key. A key of another size
     * would throw IllegalArgumentException at that point.
     */
    private val requestChachaCipher by lazy {
        chacha20Poly1305Cipher(requestKey)
    }
    private val responseChachaCipher by lazy {
        chacha20Poly1305Cipher(responseKey)
    }
    /**
     * Counts sealed chunks in each direction. Only the low 16 bits enter the nonce, for example
     * counter 258 puts bytes 1 and 2 into nonce positions 0 and 1.
     */
    private var encryptCounter = 0
    private var decryptCounter = 0
    /**
     * Set when a response header or AEAD chunk fails length or authentication checks. Nothing in
     * this class clears it, so callers read it to tell a fatal null apart from "need more data".
     */
    var fatalError = false
        private set

    init {
        // Auto is resolved to AES-128-GCM here. The resolved value is the one written into the
        // header and the one that drives chunk framing in both directions.
        val resolvedMethod =
            if (method == KLVMessEncryptMethod.Auto) KLVMessEncryptMethod.AES128GCM else method
        this.method = resolvedMethod
        uuidBytes = uuid.decodeUUID()
        // With the AEAD header, the response IV and key are the first 16 bytes of SHA-256 of the
        // request values. With the legacy header they are the 16-byte MD5 of the request values.
        responseIV =
            if (useAEADHeader) {
                sha256Digest(requestIV).copyOfRange(0, 16)
            } else {
                KLUtils.md5Digest(requestIV)
            }
        responseKey =
            if (useAEADHeader) {
                sha256Digest(requestKey).copyOfRange(0, 16)
            } else {
                KLUtils.md5Digest(requestKey)
            }
        // These checks throw IllegalArgumentException. The method check can only fail for an enum
        // member other than the four listed, since Auto was already resolved.
        require(uuidBytes.size == 16) { "VMess UUID must contain 16 bytes" }
        require(
            resolvedMethod == KLVMessEncryptMethod.None ||
                resolvedMethod == KLVMessEncryptMethod.AES128CFB ||
                resolvedMethod == KLVMessEncryptMethod.AES128GCM ||
                resolvedMethod == KLVMessEncryptMethod.CHACHA20POLY1305,
        ) {
            "Only VMess auto, none, aes-128-cfb, aes-128-gcm, and chacha20-poly1305 encryption are supported"
        }
    }

    /**
     * Returns the header on the first call only, and null once it has been produced here or by
     * encryptData. This lets a caller send the header before any payload.
     */
    fun requestHeader(
        toHost: String,
        port: Int,
        isTcp: Boolean = true,
    ): ByteArray? {
        if (headerSent) {
            return null
        }
        return takeRequestHeader(toHost, port, isTcp)
    }

    fun encryptData(
        data: ByteArray,
        toHost: String,
        port: Int,
        isTcp: Boolean = true,
    ): ByteArray {
        // An empty write returns immediately, so it neither emits the header nor advances any
        // counter or keystream.
        if (data.isEmpty()) {
            return data
        }
        val output = ByteArrayOutputStream()
        if (!headerSent) {
            output.write(takeRequestHeader(toHost, port, isTcp))
        }
        var offset = 0
        while (offset < data.size) {
            // Each chunk carries at most 16384 plain bytes, so 40000 bytes become chunks of 16384,
            // 16384 and 7232. Input that fits in one chunk is passed on without a copy.
            val length = minOf(MAX_PLAIN_CHUNK_LENGTH, data.size - offset)
            output.write(bodyData(if (offset == 0 && length == data.size) data else data.copyOfRange(offset, offset + length)))
            offset += length
        }
        return output.toByteArray()
    }

    /**
     * Returns null on empty input, while waiting for more bytes, and on errors. It returns a list
     * only when at least one whole chunk was recovered, and leftover bytes stay buffered for the
     * next call.
     */
    fun decryptChunks(data: ByteArray): List<ByteArray>? {
        if (data.isEmpty()) {
            return null
        }
        encryptedBuffer = encryptedBuffer + data
        // A CFB chunk length also counts the 4-byte FNV checksum that precedes the payload. AEAD
        // lengths already include the tag, which decryption removes, so their overhead is 0.
        val chunkOverhead = if (method == KLVMessEncryptMethod.AES128CFB) 4 else 0
        var cursor = 0
        if (!headerRead) {
            // The legacy response header is read from its first 4 bytes using a one-shot CFB
            // cipher. When byte 2 is 1, byte 3 adds that many header bytes, so bytes v,0,1,5 give
            // a data offset of 9.
            if (!useAEADHeader) {
                if (encryptedBuffer.size < 4) {
                    return null
                }
                val decryptedHeader =
                    aes128Cfb(
                        false,
                        encryptedBuffer.copyOfRange(0, 4),
                        responseKey,
                        responseIV,
                    )
                // A wrong verify byte on the legacy path returns null without setting fatalError,
                // and the buffered bytes are kept.
                if (!validateResponseHeader(decryptedHeader)) {
                    return null
                }
                val dataOffset = 4 + if ((decryptedHeader[2].toInt() and 0xFF) == 1) decryptedHeader[3].toInt() and 0xFF else 0
                if (encryptedBuffer.size < dataOffset) {
                    return null
                }
                // When only header bytes have arrived, they are still fed through decryptIncoming
                // so that the body keystream advances past them. The buffer is then emptied.
                if (encryptedBuffer.size == dataOffset) {
                    headerRead = true
                    decryptIncoming(encryptedBuffer)
                    encryptedBuffer = ByteArray(0)
                    return null
                }
                headerRead = true
                // The header bytes go through body decryption as well; reading starts after them.
                decryptBuffer = decryptBuffer + decryptIncoming(encryptedBuffer)
                encryptedBuffer = ByteArray(0)
                cursor = dataOffset
            } else {
                // The AEAD response begins with an 18-byte sealed length: a 2-byte value plus a
                // 16-byte tag.
                if (encryptedBuffer.size < AEAD_RESPONSE_HEADER_LENGTH_SIZE) {
                    return null
                }
                val headerLength =
                    decryptAEADResponseHeaderLength(
                        encryptedBuffer,
                    ) ?: return markFatalAndReturnNull("response length prefix")
                // The header ends after the length block, the payload and its tag. For example, a
                // header length of 4 gives a data offset of 18 + 4 + 16 = 38, and the code waits
                // until that many bytes are buffered.
                val dataOffset = AEAD_RESPONSE_HEADER_LENGTH_SIZE + headerLength + AEAD_TAG_LENGTH
                if (encryptedBuffer.size < dataOffset) {
                    return null
                }
                val decryptedHeader =
                    decryptAEADResponseHeader(
                        encryptedBuffer.copyOfRange(AEAD_RESPONSE_HEADER_LENGTH_SIZE, dataOffset),
                    ) ?: return markFatalAndReturnNull("response header payload")
                if (!validateResponseHeader(decryptedHeader)) {
                    return markFatalAndReturnNull("response header verify byte")
                }
                headerRead = true
                // Bytes after the AEAD response header belong to the body. They pass through
                // decryptIncoming, which only transforms them for CFB.
                val dataBuffer =
                    encryptedBuffer.copyOfRange(dataOffset, encryptedBuffer.size)
                decryptBuffer = decryptBuffer + decryptIncoming(dataBuffer)
                encryptedBuffer = ByteArray(0)
            }
        } else if (encryptedBuffer.isNotEmpty()) {
            // Once the header is parsed, every new byte is moved into decryptBuffer immediately
            // and encryptedBuffer stays empty.
            decryptBuffer = decryptBuffer + decryptIncoming(encryptedBuffer)
            encryptedBuffer = ByteArray(0)
        }

        val plainChunks = mutableListOf<ByteArray>()
        // Extracts as many complete chunks as are buffered, stopping at the first incomplete
        // prefix or body.
        while (true) {
            if (pendingBodyLength == 0) {
                if (decryptBuffer.size - cursor < 2) {
                    break
                }
                val chunkLength = KLUtils.byteToUint16(decryptBuffer.copyOfRange(cursor, cursor + 2))
                if (method == KLVMessEncryptMethod.AES128GCM || method == KLVMessEncryptMethod.CHACHA20POLY1305) {
                    // A valid AEAD chunk length lies between 16 and 16400. That covers a lone tag,
                    // meaning an empty payload, up to 16384 payload bytes plus the tag. Anything
                    // outside is fatal.
                    if (chunkLength !in AEAD_TAG_LENGTH..MAX_AEAD_CHUNK_LENGTH) {
                        val level = KLLogLevel.Warning
                        if (level.priority <= KLLogManager.fileLogLevel.priority &&
                            KLLogManager.logSection != KLLogSection.None.mask
                        ) {
                            KLLogManager.logFromCaller({ "VMess AEAD invalid chunk length: $chunkLength" }, level)
                        }
                        fatalError = true
                        return null
                    }
                } else if (chunkOverhead > 0 && chunkLength < chunkOverhead) {
                    val level = KLLogLevel.Warning
                    if (level.priority <= KLLogManager.fileLogLevel.priority &&
                        KLLogManager.logSection != KLLogSection.None.mask
                    ) {
                        KLLogManager.logFromCaller({ "VMess CFB invalid block length: $chunkLength" }, level)
                    }
                    // An impossible CFB length drops all buffered plaintext and returns null, but
                    // fatalError is not set.
                    decryptBuffer = ByteArray(0)
                    return null
                }
                pendingBodyLength = chunkLength - chunkOverhead
                if (chunkOverhead > 0) {
                    // If the prefix arrived but the 4 checksum bytes have not, pendingBodyLength
                    // is reset and the cursor is left alone. The next call then reads the same
                    // prefix again.
                    if (decryptBuffer.size - (cursor + 2) < chunkOverhead) {
                        pendingBodyLength = 0
                        break
                    }
                    cursor += 2 + chunkOverhead
                } else {
                    cursor += 2
                }
            }

            // For CFB, a chunk of length 4 leaves a zero body, and this break keeps
            // pendingBodyLength at 0 for the next prefix.
            val available = decryptBuffer.size - cursor
            if (available <= 0) {
                break
            }
            if (method == KLVMessEncryptMethod.AES128GCM || method == KLVMessEncryptMethod.CHACHA20POLY1305) {
                if (available < pendingBodyLength) {
                    break
                }
                val encryptedChunk =
                    decryptBuffer.copyOfRange(cursor, cursor + pendingBodyLength)
                // An AEAD chunk that fails to open is fatal. decryptCounter advances only after a
                // successful open, so it stays in step with the sender.
                val decryptedChunk = decryptChunk(encryptedChunk) ?: run {
                    fatalError = true
                    return null
                }
                plainChunks += decryptedChunk
                cursor += pendingBodyLength
                pendingBodyLength = 0
            } else {
                // CFB and plain chunks are released only when the whole body is present. Empty
                // bodies are not added, and for CFB the checksum bytes were already skipped with
                // the prefix.
                val consumed = minOf(pendingBodyLength, available)
                if (consumed < pendingBodyLength) {
                    break
                }
                if (consumed > 0) {
                    plainChunks += decryptBuffer.copyOfRange(cursor, cursor + consumed)
                }
                cursor += consumed
                pendingBodyLength = 0
            }
        }
        // Drops the consumed bytes so that a partial chunk remains at the start of decryptBuffer.
        // A prefix already consumed is remembered through pendingBodyLength.
        if (cursor > 0) {
            decryptBuffer = decryptBuffer.copyOfRange(cursor, decryptBuffer.size)
        }
        return plainChunks.ifEmpty { null }
    }

    /**
     * Joins all chunks from one call into a single array, returning null whenever the result would
     * be empty.
     */
    fun decryptData(data: ByteArray): ByteArray? {
        val chunks = decryptChunks(data) ?: return null
        return when (chunks.size) {
            0 -> null
            1 -> chunks[0].takeIf { it.isNotEmpty() }
            else -> {
                val output = ByteArrayOutputStream()
                chunks.forEach(output::write)
                val combined = output.toByteArray()
                if (combined.isNotEmpty()) combined else null
            }
        }
    }

    private fun takeRequestHeader(
        toHost: String,
        port: Int,
        isTcp: Boolean,
    ): ByteArray {
        // Marking the header as sent comes first, so requestHeader and encryptData never emit it
        // twice.
        headerSent = true
        // nextInt(61) yields 0 to 60, so the timestamp is offset by -30 to +30 seconds from the
        // current time.
        val timestamp = KLTimeManager.nowSeconds() + secureRandom.nextInt(61) - 30
        val command = commandData(toHost, port, isTcp)
        return if (useAEADHeader) {
            aeadHeader(command, timestamp)
        } else {
            val timestampBytes = uint64BE(timestamp)
            // The legacy header is a 16-byte HMAC-MD5 of the 8-byte timestamp, keyed by the UUID.
            // It is followed by the command, encrypted with AES-128-CFB.
            hmacHeader(timestampBytes) + legacyCommandData(command, timestampBytes)
        }
    }

    /**
     * The command contains, in order: a fixed byte 1, the 16-byte request IV and key, the verify
     * byte, a fixed byte 1, the security byte, a zero byte, 1 for TCP or 2 for UDP, then port and
     * address. A 4-byte FNV-1a checksum of everything before it is appended last.
     */
    private fun commandData(
        toHost: String,
        port: Int,
        isTcp: Boolean,
    ): ByteArray {
        val v2HostPort = v2HostPort(toHost, port)
        val output = ByteArrayOutputStream()
        output.write(1)
        output.write(requestIV)
        output.write(requestKey)
        output.write(responseVerify)
        output.write(1)
        output.write(method.security)
        output.write(0)
        output.write(if (isTcp) 1 else 2)
        output.write(v2HostPort)
        val command = output.toByteArray()
        // The stream still holds the command bytes, so the second toByteArray returns the command
        // followed by its checksum.
        output.write(fnv1a32(command))
        return output.toByteArray()
    }

    /**
     * Rewrites the SOCKS5-style address header into port-first order, taking the port from its
     * last 2 bytes. Type 1 gives a 4-byte address tagged 1, type 4 gives a 16-byte address tagged
     * 3, and anything else is a length-prefixed name tagged 2.
     */
    private fun v2HostPort(
        toHost: String,
        port: Int,
    ): ByteArray {
        val socksHeader = KLNetworkUtils.socks5PacketHeader(toHost, port)
        val output = ByteArrayOutputStream()
        output.write(socksHeader.copyOfRange(socksHeader.size - 2, socksHeader.size))
        return when (socksHeader[0].toInt() and 0xFF) {
            0x01 -> {
                output.write(1)
                output.write(socksHeader.copyOfRange(1, 5))
                output.toByteArray()
            }
            0x04 -> {
                output.write(3)
                output.write(socksHeader.copyOfRange(1, 17))
                output.toByteArray()
            }
            else -> {
                output.write(2)
                output.write(socksHeader[1].toInt() and 0xFF)
                output.write(socksHeader.copyOfRange(2, socksHeader.size - 2))
                output.toByteArray()
            }
        }
    }

    /**
     * The key is MD5 of the UUID bytes followed by KEY_SUFFIX. The IV is MD5 of the 8-byte
     * timestamp repeated four times, which is 32 bytes in total.
     */
    private fun legacyCommandData(
        command: ByteArray,
        timestampBytes: ByteArray,
    ): ByteArray {
        val keyOutput = ByteArrayOutputStream()
        keyOutput.write(uuidBytes)
        keyOutput.write(KEY_SUFFIX.toByteArray())
        val key = KLUtils.md5Digest(keyOutput.toByteArray())

        val ivOutput = ByteArrayOutputStream()
        repeat(4) {
            ivOutput.write(timestampBytes)
        }
        val iv = KLUtils.md5Digest(ivOutput.toByteArray())
        return aes128Cfb(true, command, key, iv)
    }

    /**
     * Derives the same key as the first step of legacyCommandData. The AEAD header derives all of
     * its sealing keys from it.
     */
    private fun commandKey(): ByteArray {
        val output = ByteArrayOutputStream()
        output.write(uuidBytes)
        output.write(KEY_SUFFIX.toByteArray())
        return KLUtils.md5Digest(output.toByteArray())
    }

    /**
     * The AEAD header is laid out as a 16-byte auth ID, an 18-byte sealed length, an 8-byte random
     * connection nonce, and the sealed command. The auth ID is the AAD for both seals, and each
     * key and nonce comes from kdf with a label, the auth ID and the connection nonce. If either
     * seal fails, an empty array is returned.
     */
    private fun aeadHeader(
        command: ByteArray,
        timestamp: Long,
    ): ByteArray {
        val key = commandKey()
        val authID = createAuthId(key, timestamp)
        val connectionNonce = randomBytes(8)
        val lengthPayload = KLUtils.byteFromUint16(command.size)
        val output = ByteArrayOutputStream()
        val payloadLengthKey = kdf(
            key,
            AEAD_HEADER_LENGTH_KEY,
            authID,
            connectionNonce,
        ).copyOfRange(0, 16)
        val payloadLengthNonce = kdf(
            key,
            AEAD_HEADER_LENGTH_IV,
            authID,
            connectionNonce,
        ).copyOfRange(0, 12)
        val payloadKey = kdf(
            key,
            AEAD_HEADER_PAYLOAD_KEY,
            authID,
            connectionNonce,
        ).copyOfRange(0, 16)
        val payloadNonce = kdf(
            key,
            AEAD_HEADER_PAYLOAD_IV,
            authID,
            connectionNonce,
        ).copyOfRange(0, 12)
        val encryptedLength =
            aesGcm(true, lengthPayload, payloadLengthKey, payloadLengthNonce, authID)
                ?: return ByteArray(0)
        val encryptedHeader =
            aesGcm(true, command, payloadKey, payloadNonce, authID)
                ?: return ByteArray(0)
        output.write(authID)
        output.write(encryptedLength)
        output.write(connectionNonce)
        output.write(encryptedHeader)
        return output.toByteArray()
    }

    /**
     * Builds 16 bytes: an 8-byte timestamp, 4 random bytes, and the CRC32 of those 12. They are
     * encrypted as one AES block under a key derived by kdf, which is why ECB with no padding fits
     * exactly.
     */
    private fun createAuthId(
        key: ByteArray,
        timestamp: Long,
    ): ByteArray {
        val prefix = uint64BE(timestamp) + randomBytes(4)
        val header =
            prefix +
                uint32BE(CRC32().apply { update(prefix) }.value)
        val cipher =
            javax.crypto.Cipher.getInstance("AES/ECB/NoPadding")
        cipher.init(
            javax.crypto.Cipher.ENCRYPT_MODE,
            javax.crypto.spec.SecretKeySpec(kdf(key, AEAD_AUTH_ID_ENCRYPTION_KEY).copyOfRange(0, 16), "AES"),
        )
        return cipher.doFinal(header)
    }

    /**
     * The response header payload is opened with a key and nonce derived from the response key and
     * IV, with no AAD.
     */
    private fun decryptAEADResponseHeader(data: ByteArray): ByteArray? =
        aesGcm(
            isEncrypt = false,
            data = data,
            key = kdf(responseKey, AEAD_RESPONSE_HEADER_PAYLOAD_KEY).copyOfRange(0, 16),
            nonce = kdf(responseIV, AEAD_RESPONSE_HEADER_PAYLOAD_IV).copyOfRange(0, 12),
        )

    /**
     * Opens the 18-byte prefix into a 2-byte header length. Returns null when it is too short or
     * fails authentication.
     */
    private fun decryptAEADResponseHeaderLength(data: ByteArray): Int? {
        if (data.size < AEAD_RESPONSE_HEADER_LENGTH_SIZE) {
            return null
        }
        val payloadLengthKey = kdf(responseKey, AEAD_RESPONSE_HEADER_LENGTH_KEY).copyOfRange(0, 16)
        val payloadLengthNonce = kdf(responseIV, AEAD_RESPONSE_HEADER_LENGTH_IV).copyOfRange(0, 12)
        val ciphertext = data.copyOfRange(0, AEAD_RESPONSE_HEADER_LENGTH_SIZE)
        val plaintext =
            aesGcm(false, ciphertext, payloadLengthKey, payloadLengthNonce) ?: return null
        return KLUtils.byteToUint16(plaintext)
    }

    /**
     * Builds a chain of nested HMACs. It starts with HMAC-SHA256 keyed by AEAD_KDF, and each path
     * item wraps the previous hash as the inner function. So kdf(k, A, B) is HMAC keyed by B, over
     * HMAC keyed by A, over HMAC-SHA256 keyed by the label, applied to k. Output is 32 bytes, and
     * callers cut it to 16 or 12.
     */
    private fun kdf(
        key: ByteArray,
        vararg path: Any,
    ): ByteArray {
        var hash: SimpleHash = HmacHash(Sha256Hash, AEAD_KDF.toByteArray())
        path.forEach { item ->
            val bytes =
                when (item) {
                    is String -> item.toByteArray()
                    is ByteArray -> item
                    else -> error("Unsupported VMess KDF path type")
                }
            hash = HmacHash(hash, bytes)
        }
        return hash.digest(key)
    }

    /**
     * Returns a 16-byte HMAC-MD5 keyed by the raw UUID bytes.
     */
    private fun hmacHeader(payload: ByteArray): ByteArray {
        val digest = HMac(MD5Digest())
        digest.init(KeyParameter(uuidBytes))
        digest.update(payload, 0, payload.size)
        val output = ByteArray(digest.macSize)
        digest.doFinal(output, 0)
        return output
    }

    /**
     * AEAD chunks get a prefix equal to the ciphertext size, so 100 plain bytes become prefix 116
     * followed by 116 bytes. A CFB chunk is prefix (size + 4), checksum and data, all passed
     * through the persistent keystream. A plain chunk is the prefix followed by raw data.
     */
    private fun bodyData(data: ByteArray): ByteArray {
        val output = ByteArrayOutputStream()
        when (method) {
            KLVMessEncryptMethod.AES128GCM -> {
                val ciphertext =
                    aes128Gcm(true, data, requestKey, requestIV, encryptCounter) ?: return ByteArray(0)
                encryptCounter += 1
                output.write(KLUtils.byteFromUint16(ciphertext.size))
                output.write(ciphertext)
            }

            KLVMessEncryptMethod.AES128CFB -> {
                output.write(KLUtils.byteFromUint16(data.size + 4))
                output.write(fnv1a32(data))
                output.write(data)
                return encryptBodyData(output.toByteArray())
            }

            KLVMessEncryptMethod.CHACHA20POLY1305 -> {
                val ciphertext =
                    chacha20Poly1305(true, data, requestIV, encryptCounter) ?: return ByteArray(0)
                encryptCounter += 1
                output.write(KLUtils.byteFromUint16(ciphertext.size))
                output.write(ciphertext)
            }

            else -> {
                output.write(KLUtils.byteFromUint16(data.size))
                output.write(data)
            }
        }
        return output.toByteArray()
    }

    /**
     * CFB decrypts the whole incoming stream, prefixes included. Each received byte must therefore
     * pass through here exactly once and in order, while other methods pass bytes through
     * untouched.
     */
    private fun decryptIncoming(data: ByteArray): ByteArray =
        when (method) {
            KLVMessEncryptMethod.AES128CFB -> decryptBodyData(data)
            else -> data
        }

    /**
     * Opens one AEAD chunk under the response key and counter-based nonce, advancing
     * decryptCounter only on success.
     */
    private fun decryptChunk(data: ByteArray): ByteArray? =
        when (method) {
            KLVMessEncryptMethod.AES128GCM -> aes128Gcm(false, data, responseKey, responseIV, decryptCounter)?.also {
                decryptCounter += 1
            }

            KLVMessEncryptMethod.CHACHA20POLY1305 -> chacha20Poly1305(false, data, responseIV, decryptCounter)?.also {
                decryptCounter += 1
            }
            else -> data
        }

    /**
     * Reuses one cipher so that the CFB keystream position carries over from chunk to chunk.
     */
    private fun encryptBodyData(data: ByteArray): ByteArray {
        val cipher =
            encryptCipher ?: CFBBlockCipher.newInstance(
                AESEngine.newInstance(),
                128,
            ).also {
                it.init(true, ParametersWithIV(KeyParameter(requestKey), requestIV))
                encryptCipher = it
            }
        val output = ByteArray(data.size)
        cipher.processBytes(data, 0, data.size, output, 0)
        return output
    }

    private fun decryptBodyData(data: ByteArray): ByteArray {
        val cipher =
            decryptCipher ?: CFBBlockCipher.newInstance(
                AESEngine.newInstance(),
                128,
            ).also {
                it.init(false, ParametersWithIV(KeyParameter(responseKey), responseIV))
                decryptCipher = it
            }
        val output = ByteArray(data.size)
        cipher.processBytes(data, 0, data.size, output, 0)
        return output
    }

    /**
     * Creates a fresh cipher on every call, so its keystream always starts at the given IV. This
     * suits one-shot blocks such as the legacy header.
     */
    private fun aes128Cfb(
        isEncrypt: Boolean,
        data: ByteArray,
        key: ByteArray,
        iv: ByteArray,
    ): ByteArray {
        val cipher = CFBBlockCipher.newInstance(AESEngine.newInstance(), 128)
        cipher.init(isEncrypt, ParametersWithIV(KeyParameter(key), iv))
        val output = ByteArray(data.size)
        cipher.processBytes(data, 0, data.size, output, 0)
        return output
    }

    /**
     * Uses a 128-bit tag and adds AAD only when it is non-empty. Any exception, including a tag
     * mismatch on decrypt, becomes null.
     */
    private fun aesGcm(
        isEncrypt: Boolean,
        data: ByteArray,
        key: ByteArray,
        nonce: ByteArray,
        aad: ByteArray = ByteArray(0),
    ): ByteArray? =
        try {
            val cipher = javax.crypto.Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(
                if (isEncrypt) javax.crypto.Cipher.ENCRYPT_MODE else javax.crypto.Cipher.DECRYPT_MODE,
                javax.crypto.spec.SecretKeySpec(key, "AES"),
                javax.crypto.spec.GCMParameterSpec(128, nonce),
            )
            if (aad.isNotEmpty()) {
                cipher.updateAAD(aad)
            }
            cipher.doFinal(data)
        } catch (_: Exception) {
            null
        }

    /**
     * The nonce is the first 12 IV bytes with bytes 0 and 1 replaced by the counter, high byte
     * first. It returns null when the key is not 16 bytes or the IV is shorter than 12.
     */
    private fun aes128Gcm(
        isEncrypt: Boolean,
        data: ByteArray,
        key: ByteArray,
        iv: ByteArray,
        counter: Int,
    ): ByteArray? {
        if (key.size != 16 || iv.size < 12) {
            return null
        }
        val nonce =
            iv.copyOfRange(0, 12).also {
                it[0] = (counter ushr 8 and 0xFF).toByte()
                it[1] = (counter and 0xFF).toByte()
            }
        return try {
            val cipher =
                javax.crypto.Cipher.getInstance("AES/GCM/NoPadding")
            cipher.init(
                if (isEncrypt) {
                    javax.crypto.Cipher.ENCRYPT_MODE
                } else {
                    javax.crypto.Cipher.DECRYPT_MODE
                },
                javax.crypto.spec.SecretKeySpec(key, "AES"),
                javax.crypto.spec.GCMParameterSpec(128, nonce),
            )
            cipher.doFinal(data)
        } catch (_: Exception) {
            null
        }
    }

    /**
     * Builds the same counter nonce as aes128Gcm and picks the derived request or response key by
     * direction. Only GeneralSecurityException, which covers a failed tag, is mapped to null.
     */
    private fun chacha20Poly1305(
        isEncrypt: Boolean,
        data: ByteArray,
        iv: ByteArray,
        counter: Int,
    ): ByteArray? {
        if (iv.size < 12) {
            return null
        }
        val nonce =
            iv.copyOfRange(0, 12).also {
                it[0] = (counter ushr 8 and 0xFF).toByte()
                it[1] = (counter and 0xFF).toByte()
            }
        return try {
            val additionalData = ByteArray(0)
            val cipher = if (isEncrypt) requestChachaCipher else responseChachaCipher
            chacha20Poly1305(isEncrypt, cipher, nonce, data, additionalData)
        } catch (_: GeneralSecurityException) {
            null
        }
    }

    /**
     * Turns a missing derived key into an exception, so the lazy key properties cannot hold null.
     */
    private fun chacha20Poly1305Cipher(key: ByteArray): ByteArray {
        val normalizedKey =
            chacha20Poly1305Key(key)
                ?: throw IllegalArgumentException("Invalid ChaCha20-Poly1305 key size")
        return normalizedKey
    }

    // One ChaCha20-Poly1305 seal or open under the 32-byte key; a bad tag surfaces as a
    // GeneralSecurityException.
    private fun chacha20Poly1305(encrypt: Boolean, key: ByteArray, nonce: ByteArray, data: ByteArray, additionalData: ByteArray): ByteArray {
        val cipher = org.bouncycastle.crypto.modes.ChaCha20Poly1305()
        cipher.init(encrypt, org.bouncycastle.crypto.params.AEADParameters(org.bouncycastle.crypto.params.KeyParameter(key), 128, nonce, additionalData))
        val output = ByteArray(cipher.getOutputSize(data.size))
        val offset = cipher.processBytes(data, 0, data.size, output, 0)
        try {
            cipher.doFinal(output, offset)
        } catch (e: org.bouncycastle.crypto.InvalidCipherTextException) {
            throw javax.crypto.AEADBadTagException(e.message)
        }
        return output
    }

    /**
     * Expands the 16-byte key to 32 bytes as MD5(key) followed by MD5(MD5(key)).
     */
    private fun chacha20Poly1305Key(key: ByteArray): ByteArray? {
        if (key.size != 16) {
            return null
        }
        val first = KLUtils.md5Digest(key)
        return first + KLUtils.md5Digest(first)
    }

    /**
     * Only the first byte is compared. The length check just guarantees the 4 header bytes the
     * caller goes on to index.
     */
    private fun validateResponseHeader(data: ByteArray): Boolean {
        if (data.size < 4) {
            return false
        }
        return data.copyOfRange(0, 1).contentEquals(responseVerify)
    }

    /**
     * The Nothing? return type lets callers write "?: return markFatalAndReturnNull(...)" inside a
     * function that returns List?.
     */
    private fun markFatalAndReturnNull(what: String): Nothing? {
        val level = KLLogLevel.Warning
        if (level.priority <= KLLogManager.fileLogLevel.priority &&
            KLLogManager.logSection != KLLogSection.None.mask
        ) {
            KLLogManager.logFromCaller({ "VMess decrypt fatal error: $what" }, level)
        }
        fatalError = true
        return null
    }

    /**
     * Fills a new array of the given size with bytes from the shared secureRandom.
     */
    private fun randomBytes(size: Int): ByteArray =
        ByteArray(size).also(secureRandom::nextBytes)

    private fun sha256Digest(data: ByteArray): ByteArray =
        MessageDigest.getInstance("SHA-256").digest(data)

    /**
     * Lets HmacHash wrap either SHA-256 or another HmacHash, which is how kdf nests its stages.
     */
    interface SimpleHash {
        val blockSize: Int

        fun digest(data: ByteArray): ByteArray
    }

    object Sha256Hash : SimpleHash {
        override val blockSize: Int = 64

        override fun digest(data: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(data)
    }

    /**
     * Implements HMAC over any SimpleHash. Its block size is inherited, so nested stages all pad
     * keys to 64 bytes.
     */
    class HmacHash(
        private val hash: SimpleHash,
        key: ByteArray,
    ) : SimpleHash {
        override val blockSize: Int = hash.blockSize
        private val normalizedKey = normalizeKey(key)

        override fun digest(data: ByteArray): ByteArray {
            // Uses the standard inner and outer pad bytes. The result is hash(key xor opad
            // followed by hash(key xor ipad followed by data)).
            val innerPad = ByteArray(blockSize) { index -> (normalizedKey[index].toInt() xor 0x36).toByte() }
            val outerPad = ByteArray(blockSize) { index -> (normalizedKey[index].toInt() xor 0x5C).toByte() }
            return hash.digest(outerPad + hash.digest(innerPad + data))
        }

        /**
         * A key longer than the block is hashed first, then the key is zero-padded or kept at
         * exactly blockSize bytes.
         */
        private fun normalizeKey(bytes: ByteArray): ByteArray {
            val reduced = if (bytes.size > blockSize) hash.digest(bytes) else bytes
            return reduced.copyOf(blockSize)
        }
    }

    companion object {
        private const val AEAD_AUTH_ID_ENCRYPTION_KEY = "AES Auth ID Encryption"
        private const val AEAD_HEADER_LENGTH_IV = "VMess Header AEAD Nonce_Length"
        private const val AEAD_HEADER_LENGTH_KEY = "VMess Header AEAD Key_Length"
        private const val AEAD_HEADER_PAYLOAD_IV = "VMess Header AEAD Nonce"
        private const val AEAD_HEADER_PAYLOAD_KEY = "VMess Header AEAD Key"
        private const val AEAD_KDF = "VMess AEAD KDF"
        private const val AEAD_RESPONSE_HEADER_LENGTH_IV = "AEAD Resp Header Len IV"
        private const val AEAD_RESPONSE_HEADER_LENGTH_KEY = "AEAD Resp Header Len Key"
        /**
         * The value 18 is a 2-byte length plus a 16-byte GCM tag.
         */
        private const val AEAD_RESPONSE_HEADER_LENGTH_SIZE = 18
        private const val AEAD_RESPONSE_HEADER_PAYLOAD_IV = "AEAD Resp Header IV"
        private const val AEAD_RESPONSE_HEADER_PAYLOAD_KEY = "AEAD Resp Header Key"
        private const val AEAD_TAG_LENGTH = 16
        private const val KEY_SUFFIX = "c48619fe-8f02-49e0-b9e9-edf763e17e21"
        /**
         * The maximum AEAD chunk is 16384 plain bytes plus a 16-byte tag.
         */
        private const val MAX_AEAD_CHUNK_LENGTH = 16400
        private const val MAX_PLAIN_CHUNK_LENGTH = 16384

        fun isSupportedMethod(name: String?): Boolean = methodWithName(name) != null

        /**
         * Matches names without regard to case. Null or empty maps to Auto, and an unknown name
         * gives null, which makes isSupportedMethod false.
         */
        fun methodWithName(name: String?): KLVMessEncryptMethod? =
            when (name?.lowercase(Locale.ROOT) ?: "") {
                "", "auto" -> KLVMessEncryptMethod.Auto
                "aes-128-gcm" -> KLVMessEncryptMethod.AES128GCM
                "chacha20-poly1305", "chacha20-ietf-poly1305" -> KLVMessEncryptMethod.CHACHA20POLY1305
                "none" -> KLVMessEncryptMethod.None
                "aes-128-cfb", "legacy" -> KLVMessEncryptMethod.AES128CFB
                else -> null
            }

        /**
         * Writes the value as 8 bytes, most significant first.
         */
        private fun uint64BE(value: Long): ByteArray =
            ByteArray(8) { index ->
                ((value ushr (8 * (7 - index))) and 0xFF).toByte()
            }

        private fun uint32BE(value: Long): ByteArray =
            byteArrayOf(
                ((value ushr 24) and 0xFF).toByte(),
                ((value ushr 16) and 0xFF).toByte(),
                ((value ushr 8) and 0xFF).toByte(),
                (value and 0xFF).toByte(),
            )

        /**
         * Computes 32-bit FNV-1a, where Int multiplication wraps just as the 32-bit hash requires.
         * The result is returned as 4 bytes, most significant first.
         */
        private fun fnv1a32(data: ByteArray): ByteArray {
            var hash = 0x811C9DC5.toInt()
            data.forEach {
                hash = hash xor (it.toInt() and 0xFF)
                hash *= 0x01000193
            }
            return byteArrayOf(
                ((hash ushr 24) and 0xFF).toByte(),
                ((hash ushr 16) and 0xFF).toByte(),
                ((hash ushr 8) and 0xFF).toByte(),
                (hash and 0xFF).toByte(),
            )
        }
    }
}
