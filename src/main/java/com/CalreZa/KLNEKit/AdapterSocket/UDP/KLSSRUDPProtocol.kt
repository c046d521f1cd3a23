/*
 * Wraps and unwraps UDP payloads for a set of named auth protocols. "origin" passes data through
 * unchanged, the auth_aes128 variants append a uid and a truncated HMAC, and the chain and akarin
 * variants encrypt with a per-packet stream cipher and add padding, masked uid and a one-byte
 * signature. The constructor derives serverKey from the password and builds the user identity from
 * protocolParam. preEncrypt handles outgoing packets and postDecrypt handles incoming ones,
 * returning null when a check fails. Shift128Plus turns an HMAC into a padding length, so both
 * ends compute the same value from the same bytes.
 */
package com.CalreZa.KLNEKit.AdapterSocket.UDP

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Arrays
import java.util.Base64
import java.util.Locale
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import org.bouncycastle.crypto.StreamCipher
import org.bouncycastle.crypto.engines.ChaChaEngine
import org.bouncycastle.crypto.engines.RC4Engine
import org.bouncycastle.crypto.params.KeyParameter
import org.bouncycastle.crypto.params.ParametersWithIV

class KLSSRUDPProtocol(
    method: String,
    password: String,
    protocol: String,
    private val protocolParam: String,
    private val secureRandom: SecureRandom = SecureRandom()
) {
    /**
     * A blank protocol falls back to "origin". This field must stay above user, because authUser
     * reads it while choosing a digest.
     */
    private val normalizedProtocol = protocol.lowercase(Locale.ROOT).ifBlank { "origin" }
    /**
     * The method only sets the key size, e.g. "aes-256-cfb" gives 32 bytes, which is two MD5
     * rounds.
     */
    private val serverKey = evpBytesToKey(password.toByteArray(), keyLength(method.lowercase(Locale.ROOT)))
    private val user: AuthUser = authUser(protocolParam, serverKey, secureRandom)
    /**
     * Built lazily and only once, so the random uid stays the same for every packet this instance
     * sends.
     */
    private val emptyKeyChainUser: AuthUser by lazy {
        val rand = ByteArray(4).also { secureRandom.nextBytes(it) }
        AuthUser(rand, serverKey)
    }

    /**
     * "123:pw" yields uid 7B 00 00 00 and the raw bytes of "pw" as key. "123:" yields the shared
     * random-uid user, and a param without a colon yields user. A non-numeric uid becomes 0.
     */
    private fun authChainUser(): AuthUser {
        val data = protocolParam.split(":", limit = 2)
        return if (data.size == 2 && data[1].isNotEmpty()) AuthUser(uint32LE(data[0].toLongOrNull()?.toInt() ?: 0), data[1].toByteArray())
        else if (data.size == 2) emptyKeyChainUser
        else user
    }

    /**
     * With "uid:text", the key is the MD5 digest of text for auth_aes128_md5 and the SHA-1 digest
     * otherwise; without a colon, a random uid is paired with serverKey.
     */
    private fun authUser(param: String, key: ByteArray, random: SecureRandom): AuthUser {
        val data = param.split(":", limit = 2)
        if (data.size == 2) {
            val uid = uint32LE(data[0].toLongOrNull()?.toInt() ?: 0)
            val digest = MessageDigest.getInstance(if (normalizedProtocol == "auth_aes128_md5") "MD5" else "SHA-1")
            return AuthUser(uid, digest.digest(data[1].toByteArray()))
        }
        val uid = ByteArray(4)
        random.nextBytes(uid)
        return AuthUser(uid, key)
    }

    // -- preEncrypt / postDecrypt --

    fun preEncrypt(data: ByteArray): ByteArray {
        return when {
            normalizedProtocol == "origin" -> data
            normalizedProtocol in CHAIN_PROTOCOLS || normalizedProtocol in AKARIN_PROTOCOLS -> chainPreEncrypt(data)
            else -> {
                // Layout is data, then 4 uid bytes, then the first 4 HMAC bytes, so 100 bytes of
                // data become 108.
                val buf = ByteArray(data.size + 8)
                System.arraycopy(data, 0, buf, 0, data.size)
                System.arraycopy(user.uid, 0, buf, data.size, 4)
                // The HMAC covers the data plus uid and is keyed with the user key.
                val auth = hmac(buf.copyOfRange(0, data.size + 4), user.userKey, hmacAlgorithm())
                System.arraycopy(auth, 0, buf, data.size + 4, 4)
                buf
            }
        }
    }

    fun postDecrypt(data: ByteArray): ByteArray? {
        return when {
            normalizedProtocol == "origin" -> data
            normalizedProtocol in CHAIN_PROTOCOLS || normalizedProtocol in AKARIN_PROTOCOLS -> chainPostDecrypt(data)
            else -> {
                // Incoming packets are checked against serverKey rather than the user key. A
                // packet of 4 bytes or fewer has no room for payload.
                if (data.size <= 4) return null
                val expected = hmac(data.copyOfRange(0, data.size - 4), serverKey, hmacAlgorithm()).copyOfRange(0, 4)
                if (!Arrays.equals(expected, data.copyOfRange(data.size - 4, data.size))) return null
                data.copyOfRange(0, data.size - 4)
            }
        }
    }

    // -- Chain protocol --

    private fun hmacAlgorithm() = if (normalizedProtocol == "auth_aes128_md5") "HmacMD5" else "HmacSHA1"

    /**
     * Yields a padding length from 0 to 126, fixed entirely by the HMAC bytes.
     */
    private fun udpRandLength(hmac: ByteArray): Int = Shift128Plus.fromKey(hmac).nextModulo(127L)

    /**
     * The key material is the Base64 of the user key followed by the Base64 of the HMAC. A new
     * cipher is made for each packet, so the keystream restarts every time.
     */
    private fun chainCipher(encrypt: Boolean, hmac: ByteArray): StreamCipher {
        val l = 8
        val keyMaterial = (base64(authChainUser().userKey) + base64(hmac)).toByteArray(Charsets.US_ASCII)

        if (normalizedProtocol in AKARIN_PROTOCOLS) {
            val cipher = ChaChaEngine()
            val evpKey = evpBytesToKey(keyMaterial, 32)
            val iv = serverKey.copyOfRange(0, l)
            cipher.init(encrypt, ParametersWithIV(KeyParameter(evpKey), iv))
            // Both sides use the same IV and keystream
            return cipher
        } else {
            val cipher = RC4Engine()
            val evpKey = evpBytesToKey(keyMaterial, 16)
            cipher.init(encrypt, KeyParameter(evpKey))
            return cipher
        }
    }

    /**
     * Output is the ciphertext, padding of randLen bytes, 3 random bytes, 4 masked uid bytes and 1
     * signature byte, which adds randLen + 8 bytes in total.
     */
    private fun chainPreEncrypt(data: ByteArray): ByteArray {
        val au = authChainUser()
        val randBytes = ByteArray(3).also { secureRandom.nextBytes(it) }
        // These 3 random bytes seed both the padding length and the cipher key, so a receiver can
        // rebuild both from them.
        val hmacVal = hmac(randBytes, serverKey, "HmacMD5")
        val randLen = udpRandLength(hmacVal)
        val rand = ByteArray(randLen).also { secureRandom.nextBytes(it) }
        val encrypted = process(chainCipher(true, hmacVal), data)
        // Masks the uid by XORing it with the first 4 HMAC bytes.
        val userHash = ByteArray(4).let { arr -> for (i in 0 until 4) arr[i] = (au.uid[i].toInt() xor hmacVal[i].toInt()).toByte(); arr }

        val result = encrypted + rand + randBytes + userHash
        // Only the first byte of the MD5 HMAC over everything before it is kept as the signature.
        val signature = hmac(result, au.userKey, "HmacMD5")
        return result + byteArrayOf(signature[0])
    }

    private fun chainPostDecrypt(data: ByteArray): ByteArray? {
        val au = authChainUser()
        // Needs at least 9 bytes: 7 trailer bytes, 1 signature byte and some content.
        if (data.size <= 8) return null
        val sig = data.copyOfRange(0, data.size - 1)
        val sigHash = hmac(sig, au.userKey, "HmacMD5")
        if (sigHash[0] != data[data.size - 1]) return null
        // Hashes the 7 bytes just before the signature byte with serverKey to recover the padding
        // length and the cipher key.
        val hmacVal = hmac(data.copyOfRange(data.size - 8, data.size - 1), serverKey, "HmacMD5")
        val randLen = udpRandLength(hmacVal)
        // e.g. 50 bytes with randLen 10 leaves a 32-byte payload; a negative end means the packet
        // is too short.
        val end = data.size - randLen - 8
        if (end < 0) return null
        return process(chainCipher(false, hmacVal), data.copyOfRange(0, end))
    }

    data class AuthUser(val uid: ByteArray, val userKey: ByteArray)

    companion object {
        val AUTH_AES_PROTOCOLS = setOf("auth_aes128_md5", "auth_aes128_sha1")
        val CHAIN_PROTOCOLS = setOf("auth_chain_a", "auth_chain_b", "auth_chain_c", "auth_chain_d", "auth_chain_e", "auth_chain_f")
        val AKARIN_PROTOCOLS = setOf("auth_akarin_rand", "auth_akarin_spec_a")
        val WRAPPED_PROTOCOLS = AUTH_AES_PROTOCOLS + CHAIN_PROTOCOLS + AKARIN_PROTOCOLS
        /**
         * The full set of names the class handles, including the pass-through "origin".
         */
        val SUPPORTED_PROTOCOLS = setOf("origin") + WRAPPED_PROTOCOLS

        // -- Utility --

        private fun base64(data: ByteArray): String = Base64.getEncoder().encodeToString(data)

        /**
         * Writes the low byte first, e.g. 123 becomes 7B 00 00 00.
         */
        private fun uint32LE(value: Int): ByteArray =
            byteArrayOf((value and 0xFF).toByte(), (value ushr 8 and 0xFF).toByte(), (value ushr 16 and 0xFF).toByte(), (value ushr 24 and 0xFF).toByte())

        private fun hmac(data: ByteArray, key: ByteArray, algo: String): ByteArray {
            val mac = Mac.getInstance(algo)
            mac.init(SecretKeySpec(key, algo))
            return mac.doFinal(data)
        }

        /**
         * A stream cipher produces exactly one output byte per input byte.
         */
        private fun process(cipher: StreamCipher, data: ByteArray): ByteArray {
            val out = ByteArray(data.size)
            cipher.processBytes(data, 0, data.size, out, 0)
            return out
        }

        /**
         * Each round computes MD5 of the previous digest plus the password, and the rounds are
         * concatenated. For 24 bytes, two rounds give 32 bytes, which are cut to 24.
         */
        private fun evpBytesToKey(password: ByteArray, length: Int): ByteArray {
            val md5 = MessageDigest.getInstance("MD5")
            var result = byteArrayOf()
            var last = byteArrayOf()
            while (result.size < length) {
                last = md5.digest(last + password)
                result = result + last
            }
            return result.copyOf(length)
        }

        /**
         * Any unlisted method gets a 16-byte key.
         */
        private fun keyLength(method: String): Int = when (method) {
            "aes-192-cfb", "aes-192-ctr", "aes-192-gcm", "camellia-192-cfb" -> 24
            "aes-256-cfb", "aes-256-ctr", "aes-256-gcm", "camellia-256-cfb",
            "chacha20", "chacha20-ietf", "chacha20-ietf-poly1305",
            "salsa20", "xchacha20-ietf-poly1305" -> 32
            "des-cfb" -> 8
            "none" -> 16
            else -> 16
        }

        // -- Shift128Plus --

        class Shift128Plus(private var v0: Long, private var v1: Long) {
            /**
             * Performs one xorshift128+ step and returns the sum of the new v1 and the old v1,
             * wrapping on overflow.
             */
            fun next(): Long {
                var t0 = v0
                var t1 = v1
                v0 = t1
                t0 = t0 xor (t0 shl 23)
                v1 = t0 xor t1 xor (t0 ushr 17) xor (t1 ushr 26)
                return v1 + t1
            }

            /**
             * Treats the value as unsigned, so a negative Long still gives a remainder from 0 to
             * modulo minus 1.
             */
            fun nextModulo(modulo: Long): Int = next().toULong().rem(modulo.toULong()).toInt()

            companion object {
                fun fromKey(key: ByteArray): Shift128Plus {
                    // Shorter keys are padded with zeros to 16 bytes, and longer ones such as a
                    // 20-byte SHA-1 are cut to 16.
                    val data = key.copyOf(16)
                    return Shift128Plus(readLongLE(data, 0), readLongLE(data, 8))
                }

                private fun readLongLE(data: ByteArray, offset: Int): Long {
                    var value = 0L
                    // Assembles the bytes little-endian, with byte 0 as the lowest.
                    for (i in 0 until 8) value = value or ((data[offset + i].toLong() and 0xFF) shl (i * 8))
                    return value
                }
            }
        }
    }
}
