/*
 * Runs either side of a Noise IK handshake over X25519, BLAKE2s and ChaCha20-Poly1305, then frames
 * and encrypts transport records with the keys it derives. A factory builds an initiator or a
 * responder, and the constructor seeds the handshake hash and chaining key. The initiator calls
 * writeMessage1 and then readMessage2; the responder calls readMessage1AndWriteMessage2 once. Each
 * handshake step threads the shared h, ck, k and n fields through mixHash, mixKey and the AEAD
 * helpers, and split then turns ck into two directional keys and sets established. Only after that
 * can encrypt and decrypt run; each keeps its own record counter, and decrypt buffers partial
 * input across calls.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Tailscale

import java.io.ByteArrayOutputStream
import java.security.SecureRandom
import org.bouncycastle.crypto.agreement.X25519Agreement
import org.bouncycastle.crypto.digests.Blake2sDigest
import org.bouncycastle.crypto.generators.X25519KeyPairGenerator
import org.bouncycastle.crypto.modes.ChaCha20Poly1305
import org.bouncycastle.crypto.params.AEADParameters
import org.bouncycastle.crypto.params.KeyParameter
import org.bouncycastle.crypto.params.X25519KeyGenerationParameters
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters
import org.bouncycastle.crypto.params.X25519PublicKeyParameters

/**
 * Tailscale control-protocol Noise_IK_25519_ChaChaPoly_BLAKE2s handshake and transport
 * encryption. The prologue is the ASCII "Tailscale Control Protocol v<capVer>".
 */
class KLTailscaleNoise private constructor(
    private val isInitiator: Boolean,
    private val localStaticPriv: ByteArray,
    private var remoteStaticPub: ByteArray?,
    private var capVer: Int,
) {
    /**
     * Running handshake hash; it is reassigned by every mixHash and used as associated data for
     * the handshake AEAD, so both sides must mix identical bytes in identical order.
     */
    private var h: ByteArray = ByteArray(0)
    /**
     * Chaining key: the first HKDF output of each mixKey, and the input split uses for the
     * transport keys.
     */
    private var ck: ByteArray = ByteArray(0)
    /**
     * Handshake cipher key, null until the first mixKey; aeadEncrypt and aeadDecrypt dereference
     * it with !!, so they must only run after a DH result has been mixed.
     */
    private var k: ByteArray? = null
    /**
     * Handshake nonce; mixKey resets it to 0 before every AEAD call, so each handshake seal uses
     * nonce 0 under a fresh key.
     */
    private var n: Long = 0
    /**
     * Initiator ephemeral private key, kept from writeMessage1 so readMessage2 can compute the ee
     * and se agreements.
     */
    private var retainedEPriv: ByteArray? = null
    private var txKey: ByteArray? = null
    private var rxKey: ByteArray? = null
    /**
     * Per-direction record counters that become the transport nonce; each one rises by one for
     * every record, including empty ones.
     */
    private var txCounter: Long = 0
    private var rxCounter: Long = 0
    /**
     * Holds bytes of an incomplete record between decrypt calls.
     */
    private val rxBuffer = ByteArrayOutputStream()
    var established: Boolean = false
        private set
    var broken: Boolean = false
        private set

    init {
        // Runs at construction, so a factory returns an object whose h and ck are already seeded;
        // the responder may seed them again if message 1 carries a different version.
        initializeSymmetric()
    }

    // Noise state machine
    private fun initializeSymmetric() {
        val protocolName = "Noise_IK_25519_ChaChaPoly_BLAKE2s"
        h = blake2s(protocolName.toByteArray())
        // The chaining key starts equal to the hash of the protocol name.
        ck = h.copyOf()
        val prologue = "Tailscale Control Protocol v$capVer"
        mixHash(prologue.toByteArray())
        if (isInitiator) {
            // MixHash(RemoteStatic.Raw32()) — responder side mixes its own static
            mixHash(remoteStaticPub!!)
        } else {
            // The responder derives its own static public key from its private key, so both sides
            // mix the same responder key into h.
            mixHash(x25519Public(localStaticPriv))
        }
    }

    private fun mixHash(data: ByteArray) {
        // h is always 32 bytes, so this is a 256-bit BLAKE2s of h followed by data.
        val digest = Blake2sDigest(h.size * 8)
        digest.update(h, 0, h.size)
        digest.update(data, 0, data.size)
        val out = ByteArray(digest.digestSize)
        digest.doFinal(out, 0)
        h = out
    }

    private fun mixKey(input: ByteArray) {
        // Both HKDF outputs are 32 bytes; the second one becomes the new cipher key.
        val (newCk, newK) = hkdf(ck, input)
        ck = newCk
        k = newK
        n = 0
    }

    private fun dh(localPriv: ByteArray, remotePub: ByteArray): ByteArray {
        val agreement = X25519Agreement()
        // Keys are raw 32-byte X25519 encodings read from offset 0.
        agreement.init(X25519PrivateKeyParameters(localPriv, 0))
        val out = ByteArray(agreement.agreementSize)
        agreement.calculateAgreement(X25519PublicKeyParameters(remotePub, 0), out, 0)
        return out
    }

    private fun x25519Public(priv: ByteArray): ByteArray =
        X25519PrivateKeyParameters(priv, 0).generatePublicKey().encoded

    private fun generateX25519Private(): ByteArray {
        val gen = X25519KeyPairGenerator()
        gen.init(X25519KeyGenerationParameters(SecureRandom()))
        val kp = gen.generateKeyPair()
        return (kp.private as X25519PrivateKeyParameters).encoded
    }

    private fun hkdf(chainingKey: ByteArray, keyMaterial: ByteArray): Pair<ByteArray, ByteArray> {
        // Two-output HKDF: tempKey = HMAC(ck, input), output1 = HMAC(tempKey, 0x01), output2 =
        // HMAC(tempKey, output1 || 0x02).
        val tempKey = hmacBlake2s(chainingKey, keyMaterial)
        val output1 = hmacBlake2s(tempKey, byteArrayOf(1))
        val output2 = hmacBlake2s(tempKey, output1 + byteArrayOf(2))
        return Pair(output1, output2)
    }

    /**
     * Manual HMAC-BLAKE2s: HMAC(K, m) = H((K ⊕ opad) || H((K ⊕ ipad) || m)).
     * Block size is 64 bytes for BLAKE2s.
     */
    private fun hmacBlake2s(key: ByteArray, message: ByteArray): ByteArray {
        val blockSize = 64
        // Keys used here are 32 bytes (ck or tempKey), so they are copied into the 64-byte block
        // and zero-padded rather than hashed.
        val actualKey = if (key.size > blockSize) blake2s(key) else key
        val paddedKey = ByteArray(blockSize)
        actualKey.copyInto(paddedKey, 0, 0, actualKey.size)

        // 0x36 and 0x5c are the standard HMAC inner and outer pad bytes.
        val ipad = ByteArray(blockSize) { (paddedKey[it].toInt() xor 0x36).toByte() }
        val opad = ByteArray(blockSize) { (paddedKey[it].toInt() xor 0x5c).toByte() }

        // inner = BLAKE2s(ipad || message)
        val innerDigest = Blake2sDigest(256)
        innerDigest.update(ipad, 0, ipad.size)
        innerDigest.update(message, 0, message.size)
        val innerHash = ByteArray(innerDigest.digestSize)
        innerDigest.doFinal(innerHash, 0)

        // outer = BLAKE2s(opad || inner)
        val outerDigest = Blake2sDigest(256)
        outerDigest.update(opad, 0, opad.size)
        outerDigest.update(innerHash, 0, innerHash.size)
        val result = ByteArray(outerDigest.digestSize)
        outerDigest.doFinal(result, 0)
        return result
    }

    private fun blake2s(data: ByteArray): ByteArray {
        val digest = Blake2sDigest(256)
        digest.update(data, 0, data.size)
        val out = ByteArray(digest.digestSize)
        digest.doFinal(out, 0)
        return out
    }

    private fun aeadEncrypt(plaintext: ByteArray): ByteArray {
        val cipher = ChaCha20Poly1305()
        // The associated data is the current handshake hash, which binds each seal to the whole
        // transcript so far.
        cipher.init(true, AEADParameters(KeyParameter(k!!), 128, nonce(n), h))
        val out = ByteArray(cipher.getOutputSize(plaintext.size))
        val len1 = cipher.processBytes(plaintext, 0, plaintext.size, out, 0)
        val len2 = cipher.doFinal(out, len1)
        return out.copyOf(len1 + len2)
    }

    private fun aeadDecrypt(ciphertext: ByteArray): ByteArray? {
        val cipher = ChaCha20Poly1305()
        cipher.init(false, AEADParameters(KeyParameter(k!!), 128, nonce(n), h))
        val out = ByteArray(cipher.getOutputSize(ciphertext.size))
        return try {
            val len1 = cipher.processBytes(ciphertext, 0, ciphertext.size, out, 0)
            val len2 = cipher.doFinal(out, len1)
            out.copyOf(len1 + len2)
        } catch (e: Exception) {
            // Any failure, including a Poly1305 tag mismatch, is reported as null instead of
            // thrown.
            null
        }
    }

    private fun aeadDecryptTransport(
        keyBytes: ByteArray,
        counter: Long,
        ciphertext: ByteArray,
    ): ByteArray? {
        val cipher = ChaCha20Poly1305()
        // Transport records carry no associated data, unlike the handshake seals.
        cipher.init(false, AEADParameters(KeyParameter(keyBytes), 128, nonce(counter), null))
        val out = ByteArray(cipher.getOutputSize(ciphertext.size))
        return try {
            val len1 = cipher.processBytes(ciphertext, 0, ciphertext.size, out, 0)
            val len2 = cipher.doFinal(out, len1)
            out.copyOf(len1 + len2)
        } catch (e: Exception) {
            null
        }
    }

    // Nonce: 4 zero bytes + 8-byte big-endian counter. Bytes 0..3 stay zero.
    private fun nonce(counter: Long): ByteArray {
        // Example: counter 1 gives eleven zero bytes followed by 0x01; counter 256 gives 0x01 at
        // index 10 and 0x00 at index 11.
        val buf = ByteArray(12)
        buf[4] = (counter shr 56 and 0xFF).toByte()
        buf[5] = (counter shr 48 and 0xFF).toByte()
        buf[6] = (counter shr 40 and 0xFF).toByte()
        buf[7] = (counter shr 32 and 0xFF).toByte()
        buf[8] = (counter shr 24 and 0xFF).toByte()
        buf[9] = (counter shr 16 and 0xFF).toByte()
        buf[10] = (counter shr 8 and 0xFF).toByte()
        buf[11] = (counter and 0xFF).toByte()
        return buf
    }

    private fun split() {
        // An HKDF over empty input; k1 is the initiator's send key and k2 its receive key.
        val (k1, k2) = hkdf(ck, ByteArray(0))
        if (isInitiator) {
            txKey = k1.copyOf()
            rxKey = k2.copyOf()
        } else {
            txKey = k2.copyOf()
            rxKey = k1.copyOf()
        }
        established = true
    }

    // Control handshake
    /**
     * Initiator (client): build the 101-byte Noise msg1.
     * `[version u16][type=0x01][len=96 u16][ ephemeral pub (32) ][ s pub ciphertext (48) ][ empty tag (16) ]`.
     */
    fun writeMessage1(): ByteArray {
        require(isInitiator) { "only the initiator writes message 1" }
        val serverStatic = remoteStaticPub ?: error("initiator requires a server public key")
        val e = generateX25519Private()
        retainedEPriv = e
        val ePub = x25519Public(e)
        mixHash(ePub)
        // Each mixKey sets a new k with n = 0 before the next seal.
        mixKey(dh(e, serverStatic)) // es
        val sealedStatic = aeadEncrypt(x25519Public(localStaticPriv)) // s (48)
        mixHash(sealedStatic)
        mixKey(dh(localStaticPriv, serverStatic)) // ss
        val sealedPayload = aeadEncrypt(ByteArray(0)) // empty payload tag (16)
        mixHash(sealedPayload)
        n = 0
        // Layout: two version bytes, type 0x01, a big-endian length of 96 (0x00, 0x60), then 32 +
        // 48 + 16 bytes, for 5 + 96 = 101 bytes.
        val out = ByteArray(101)
        out[0] = (capVer shr 8 and 0xFF).toByte()
        out[1] = (capVer and 0xFF).toByte()
        out[2] = 0x01
        out[3] = 0x00
        out[4] = 0x60
        ePub.copyInto(out, 5, 0, 32)
        sealedStatic.copyInto(out, 37, 0, 48)
        sealedPayload.copyInto(out, 85, 0, 16)
        return out
    }

    /** Initiator: consume the 51-byte Noise msg2 and split into transport keys. */
    fun readMessage2(msg2: ByteArray): Boolean {
        require(isInitiator) { "only the initiator reads message 2" }
        // Only the size is checked; the three header bytes are skipped and the ephemeral key is
        // read from offset 3.
        if (msg2.size != 51) return false
        val re = msg2.copyOfRange(3, 35)
        val payloadTag = msg2.copyOfRange(35, 51)
        mixHash(re)
        mixKey(dh(retainedEPriv!!, re)) // ee
        mixKey(dh(localStaticPriv, re)) // se
        // The 16-byte tag is an empty-payload seal, so successful decryption only authenticates
        // the transcript and yields no data.
        aeadDecrypt(payloadTag) ?: return false
        mixHash(payloadTag)
        split()
        established = true
        return true
    }

    /** Responder (server): consume msg1 and emit msg2, then split into transport keys. */
    fun readMessage1AndWriteMessage2(msg1: ByteArray): ByteArray {
        require(!isInitiator) { "only the responder reads message 1" }
        require(msg1.size == 101) { "message 1 must be 101 bytes" }
        // Big-endian u16 from the first two bytes; for example 0x00, 0x5A gives 90.
        val msgVersion = ((msg1[0].toInt() and 0xFF) shl 8) or (msg1[1].toInt() and 0xFF)
        // Re-initialize the handshake with the client-announced version.
        if (msgVersion != capVer) {
            capVer = msgVersion
            initializeSymmetric()
        }
        val re = msg1.copyOfRange(5, 37) // initiator ephemeral pub
        val spCipher = msg1.copyOfRange(37, 85) // initiator static pub ciphertext (48)
        val payloadTag = msg1.copyOfRange(85, 101) // empty payload tag (16)
        mixHash(re)
        mixKey(dh(localStaticPriv, re)) // es
        // The static key was sealed under the es-derived key with nonce 0 and h as associated
        // data, so it opens only if both sides' transcripts agree so far.
        val spPlain = aeadDecrypt(spCipher)
        if (spPlain == null) {
            broken = true
            error("msg1 s.pub decrypt failed")
        }
        remoteStaticPub = spPlain
        mixHash(spCipher)
        // This key is the same static-static value that the initiator mixed after sealing its
        // static key.
        mixKey(dh(localStaticPriv, spPlain)) // ss
        if (aeadDecrypt(payloadTag) == null) {
            broken = true
            error("msg1 empty tag failed")
        }
        mixHash(payloadTag)
        n = 0
        // Message 2: `[type=0x02][len=48 u16][ ephemeral (32) ][ tag (16) ]`.
        val respE = generateX25519Private()
        val respEPub = x25519Public(respE)
        mixHash(respEPub)
        // The responder's ee and se agreements mirror the initiator's order in readMessage2 (ee,
        // then se), which keeps both chaining keys equal.
        mixKey(dh(respE, re)) // ee
        mixKey(dh(respE, spPlain)) // se
        val msg2Tag = aeadEncrypt(ByteArray(0))
        mixHash(msg2Tag)
        val msg2 = ByteArray(51)
        // Type 0x02, a length of 48 (0x00, 0x30), then 32 key bytes and a 16-byte tag, for 51
        // bytes.
        msg2[0] = 0x02
        msg2[1] = 0x00
        msg2[2] = 0x30
        respEPub.copyInto(msg2, 3, 0, 32)
        msg2Tag.copyInto(msg2, 35, 0, 16)
        split()
        return msg2
    }

    // Transport frames
    /** Encrypts [plaintext] into one or more framed records of at most MAX_PLAINTEXT bytes each. */
    fun encrypt(plaintext: ByteArray): ByteArray {
        check(established) { "transport not established" }
        val key = txKey!!
        val buf = ByteArrayOutputStream()
        // Empty input still emits one 19-byte record: a 3-byte header plus a 16-byte tag.
        if (plaintext.isEmpty()) {
            writeRecord(key, txCounter, ByteArray(0), buf)
            txCounter += 1
            return buf.toByteArray()
        }
        var offset = 0
        while (offset < plaintext.size) {
            // Example: 10000 bytes splits into 4077, 4077 and 1846 plaintext bytes, giving three
            // records and advancing txCounter by 3.
            val end = minOf(offset + MAX_PLAINTEXT, plaintext.size)
            writeRecord(key, txCounter, plaintext.copyOfRange(offset, end), buf)
            txCounter += 1
            offset = end
        }
        return buf.toByteArray()
    }

    private fun writeRecord(key: ByteArray, counter: Long, plaintext: ByteArray, out: ByteArrayOutputStream) {
        val cipher = ChaCha20Poly1305()
        cipher.init(true, AEADParameters(KeyParameter(key), 128, nonce(counter), null))
        val ct = ByteArray(cipher.getOutputSize(plaintext.size))
        val len1 = cipher.processBytes(plaintext, 0, plaintext.size, ct, 0)
        val len2 = cipher.doFinal(ct, len1)
        // total is plaintext length + 16, at most 4093, so it fits the two-byte big-endian length
        // field.
        val total = len1 + len2
        out.write(0x04)
        out.write((total shr 8) and 0xFF)
        out.write(total and 0xFF)
        out.write(ct, 0, total)
    }

    /**
     * Incrementally decrypts [bytes]. Appends to an internal buffer, parses one
     * record at a time, and returns the plaintext assembled from any complete records.
     * Returns null (and marks the session broken) on a bad frame or auth failure.
     * Returns null if no complete record yet.
     */
    fun decrypt(bytes: ByteArray): ByteArray? {
        check(established) { "transport not established" }
        if (broken) return null
        rxBuffer.write(bytes)
        // Copies all buffered bytes, including any leftover from earlier calls, into one array for
        // parsing.
        val buffered = rxBuffer.toByteArray()
        val out = ByteArrayOutputStream()
        var offset = 0
        while (true) {
            // A header is three bytes: type, then a big-endian ciphertext length.
            if (offset + 3 > buffered.size) break
            val recordType = buffered[offset].toInt() and 0xFF
            if (recordType != 0x04) {
                broken = true
                return null // bad record type
            }
            val headerLen = ((buffered[offset + 1].toInt() and 0xFF) shl 8) or
                (buffered[offset + 2].toInt() and 0xFF)
            // A length under 16 cannot hold the Poly1305 tag; the upper bound matches what encrypt
            // emits.
            if (headerLen < 16 || headerLen > MAX_CIPHERTEXT) {
                broken = true
                return null // bad record length
            }
            // Example: header bytes 0x04, 0x00, 0x20 declare 32 ciphertext bytes, so the record
            // ends 35 bytes after offset and yields 16 bytes of plaintext.
            val recordEnd = offset + 3 + headerLen
            if (recordEnd > buffered.size) {
                break // partial record — wait for more data
            }
            val record = buffered.copyOfRange(offset + 3, recordEnd)
            // Records must arrive in order, because the expected nonce comes from rxCounter and is
            // not sent on the wire.
            val part = aeadDecryptTransport(rxKey!!, rxCounter, record)
            if (part == null) {
                broken = true
                return null
            }
            rxCounter += 1
            out.write(part)
            offset = recordEnd
        }
        // Consume only fully-decrypted bytes, keep partial remainder.
        rxBuffer.reset()
        if (offset < buffered.size) {
            rxBuffer.write(buffered, offset, buffered.size - offset)
        }
        // Null means no record was completed; if records completed but were all empty, an empty
        // array is returned instead.
        if (offset == 0 && out.size() == 0) return null
        return out.toByteArray()
    }

    companion object {
        /**
         * MAX_PLAINTEXT leaves room for the 16-byte tag, so every record encrypt writes has a
         * length that decrypt accepts.
         */
        const val MAX_CIPHERTEXT = 4093
        const val MAX_PLAINTEXT = MAX_CIPHERTEXT - 16 // 4077

        /** Initiator factory — the client has the server static public key. */
        fun initiator(machinePrivateKey: ByteArray, serverPublicKey: ByteArray, capVer: Int): KLTailscaleNoise =
            KLTailscaleNoise(true, machinePrivateKey, serverPublicKey, capVer)

        /** Responder factory — the server has only its static private key. */
        fun responder(serverPrivateKey: ByteArray, capVer: Int): KLTailscaleNoise =
            KLTailscaleNoise(false, serverPrivateKey, null, capVer)
    }
}
