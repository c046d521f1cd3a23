package com.CalreZa.KLNEKit.AdapterSocket.Shadowsocks2022

import java.security.SecureRandom

/**
 * Shadowsocks 2022's ASCII request envelope: a random nonce, a 9-byte header masked with
 * bytes derived from the server PSK and that nonce, the request and random padding, all
 * rendered as base64 without '=' padding through a 64-symbol alphabet.
 * [create] validates the alphabet and padding once.
 */
class KLSS2022ASCIIEnvelope private constructor(
    /** The 64 distinct printable-ASCII symbols the 6-bit base-64 indices select. */
    val alphabet: String,
    /** Inclusive range of random padding bytes appended to each request. */
    val paddingMin: Int,
    val paddingMax: Int,
    // The server PSK that keys the header mask.
    serverPSK: ByteArray,
) {
    // A private copy, so later edits to the caller's array do not change the mask.
    private val serverPSK: ByteArray = serverPSK.copyOf()

    /** Symbol per 6-bit index, taken from [alphabet]. */
    private val symbols = ByteArray(64) { alphabet[it].code.toByte() }
    /**
     * Encodes [request] into the ASCII wire form `nonce ‖ masked header ‖ request ‖ padding`,
     * base64'd with no '=' padding. The padding length is drawn from
     * [paddingMin]..[paddingMax].
     *
     * [saltLength] only raises the request-length ceiling. Returns null for an unusable request.
     */
    fun encodeRequest(request: ByteArray, saltLength: Int): ByteArray? {
        val spread = paddingMax - paddingMin
        // Adding 1 makes paddingMax inclusive. Equal bounds skip the random draw. For example,
        // 16..48 yields a length from 16 to 48.
        val paddingLength = paddingMin + if (spread > 0) random.nextInt(spread + 1) else 0
        return encodeRequest(
            request = request,
            saltLength = saltLength,
            nonce = KLSS2022Crypto.randomData(NONCE_LENGTH),
            padding = KLSS2022Crypto.randomData(paddingLength),
        )
    }

    /** Request encoding with a caller-chosen nonce and padding. */
    fun encodeRequest(
        request: ByteArray,
        saltLength: Int,
        nonce: ByteArray,
        padding: ByteArray,
    ): ByteArray? {
        // Every unusable input returns null instead of throwing: an empty request, an oversized
        // request, a nonce that is not 6 bytes, or padding over the hard limit.
        if (
            request.isEmpty() ||
            request.size > maximumRequestLength(saltLength) ||
            nonce.size != NONCE_LENGTH ||
            padding.size > PADDING_HARD_LIMIT
        ) {
            return null
        }
        // The 9-byte header, masked with the keystream against this nonce: the version,
        // then the request and padding lengths, each 4-byte big-endian.
        val plainHead = ByteArray(HEADER_LENGTH)
        plainHead[0] = VERSION
        for (i in 0..3) {
            // Big-endian, most significant byte first. For example, a 300-byte request gives 00 00
            // 01 2C.
            plainHead[1 + i] = (request.size ushr (24 - 8 * i) and 0xFF).toByte()
            plainHead[5 + i] = (padding.size ushr (24 - 8 * i) and 0xFF).toByte()
        }
        // The mask depends on both the PSK and the nonce, so identical lengths produce different
        // header bytes under each nonce.
        val mask = maskForNonce(nonce)
        for (i in 0 until HEADER_LENGTH) {
            plainHead[i] = (plainHead[i].toInt() xor mask[i].toInt()).toByte()
        }
        // The nonce stays unmasked because the mask is derived from it.
        val header = nonce + plainHead + request + padding
        return rawBase64(header)
    }

    /**
     * RFC 4648 base64 without '=' padding, with the six-bit indices 0..63 mapped through
     * [alphabet].
     */
    private fun rawBase64(data: ByteArray): ByteArray {
        fun byteUnsigned(index: Int): Int = data[index].toInt() and 0xFF

        // The output has ceil(bits / 6) symbols and no '='. For example, 16 bytes give (128 + 5) /
        // 6 = 22 symbols.
        val out = ByteArray((data.size * 8 + 5) / 6)
        var outIndex = 0
        var i = 0
        while (i + 3 <= data.size) {
            val b = (byteUnsigned(i) shl 16) or (byteUnsigned(i + 1) shl 8) or
                byteUnsigned(i + 2)
            out[outIndex++] = symbols[(b ushr 18) and 0x3F]
            out[outIndex++] = symbols[(b ushr 12) and 0x3F]
            out[outIndex++] = symbols[(b ushr 6) and 0x3F]
            out[outIndex++] = symbols[b and 0x3F]
            i += 3
        }
        // A trailing single byte yields 2 symbols and two bytes yield 3, which matches the size
        // computed above.
        when (data.size - i) {
            1 -> {
                val b = byteUnsigned(i) shl 16
                out[outIndex++] = symbols[(b ushr 18) and 0x3F]
                out[outIndex++] = symbols[(b ushr 12) and 0x3F]
            }
            2 -> {
                val b = (byteUnsigned(i) shl 16) or (byteUnsigned(i + 1) shl 8)
                out[outIndex++] = symbols[(b ushr 18) and 0x3F]
                out[outIndex++] = symbols[(b ushr 12) and 0x3F]
                out[outIndex++] = symbols[(b ushr 6) and 0x3F]
            }
        }
        return out
    }

    /**
     * The keystream that masks a request's 9 header bytes, derived from [serverPSK] and the
     * 6-byte nonce with [MASK_CONTEXT] as the context.
     */
    fun maskForNonce(nonce: ByteArray): ByteArray {
        // Only the first 9 derived bytes are used, one for each header byte.
        return KLSS2022Crypto.deriveWithContext(MASK_CONTEXT, serverPSK + nonce).copyOf(HEADER_LENGTH)
    }

    companion object {
        /** The envelope's leading version byte. */
        private const val VERSION: Byte = 1

        /** The alphabet used when none is given. */
        const val DEFAULT_ALPHABET = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ-_"

        /** The default upper padding bound. */
        const val DEFAULT_PADDING_MAX = 256

        /**
         * This limit also caps caller-supplied padding in encodeRequest, not just the configured
         * range.
         */
        const val PADDING_HARD_LIMIT = 4096
        private const val NONCE_LENGTH = 6
        private const val HEADER_LENGTH = 9
        const val MASK_CONTEXT = "papaya v1 envelope header mask"

        /** How far past the salt length a request may run. */
        private const val REQUEST_LIMIT_PAST_SALT = 65_594

        /**
         * For example, a 32-byte salt allows requests of up to 65,626 bytes.
         */
        fun maximumRequestLength(saltLength: Int): Int = saltLength + REQUEST_LIMIT_PAST_SALT

        // Draws the padding length.
        private val random = SecureRandom()

        /**
         * Builds an envelope, or reports the problem to [onProblem] and returns null when the
         * settings or the server PSK are unusable.
         */
        fun create(
            alphabet: String?,
            paddingMin: Int,
            paddingMax: Int,
            serverPSK: ByteArray,
            onProblem: ((String) -> Unit)? = null,
        ): KLSS2022ASCIIEnvelope? {
            // The PSK length is checked only after the alphabet and padding pass, so just the
            // first problem is reported.
            val problem = problemWith(alphabet, paddingMin, paddingMax)
                ?: if (serverPSK.size != 16 && serverPSK.size != 32) {
                    "the ASCII envelope's mask needs the node's server PSK (16 or 32 bytes)"
                } else {
                    null
                }
            if (problem != null) {
                onProblem?.invoke(problem)
                return null
            }
            // A null alphabet falls back to the default, as it does in problemWith.
            return KLSS2022ASCIIEnvelope(alphabet ?: DEFAULT_ALPHABET, paddingMin, paddingMax, serverPSK)
        }

        /** The checks [create] makes; null when the settings are usable. */
        fun problemWith(alphabet: String?, paddingMin: Int, paddingMax: Int): String? {
            val symbols = alphabet ?: DEFAULT_ALPHABET
            if (symbols.length != 64) {
                return "the ASCII alphabet has ${symbols.length} symbols, not 64"
            }
            // 128 slots are enough because any code above 0x7E is rejected before it is used as an
            // index.
            val seen = BooleanArray(128)
            for (char in symbols) {
                val byte = char.code
                if (byte !in 0x20..0x7E) {
                    return "every symbol of the ASCII alphabet must be a printable ASCII byte (0x20-0x7E)"
                }
                if (seen[byte]) {
                    return "the ASCII alphabet repeats '$char'"
                }
                seen[byte] = true
            }
            if (paddingMin < 0) return "the ASCII padding cannot be negative"
            if (paddingMin > paddingMax) return "the ASCII padding range's minimum is above its maximum"
            if (paddingMax > PADDING_HARD_LIMIT) return "the ASCII padding is at most $PADDING_HARD_LIMIT bytes"
            return null
        }
    }
}
