/*
 * Builds and checks the authenticated parts of the mono protocol. Requests become a canonical text
 * signed with HMAC-SHA256 under controlKey, then a query string; upload bodies are tagged under
 * bodyKey, and responses under responseKey. An end record is a fixed 32-byte plaintext sealed with
 * AES-GCM under endKey, bound to dialect, session and status. The Mango dialect adds an ack field
 * and connect-status end records. All binary values travel as unpadded base64url and are decoded
 * strictly.
 */
package com.CalreZa.KLNEKit.Network

import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

internal object KLMonoCodec {
    /**
     * Shorthand for the Papaya dialect, where the ack offset is never written.
     */
    fun canonicalString(
        method: String, path: String, sessionID: String, hint: String, op: KLMonoOp,
        offset: Long, fin: Boolean, length: Long, mode: String, resumeOffset: Long,
        nonce: String, bodyTag: String
    ): String = canonicalString(
        KLMonoDialect.Papaya, method, path, sessionID, hint, op, offset, fin, length, mode,
        resumeOffset, nonce, bodyTag, -1
    )

    fun canonicalString(
        dialect: KLMonoDialect, method: String, path: String, sessionID: String, hint: String,
        op: KLMonoOp, offset: Long, fin: Boolean, length: Long, mode: String,
        resumeOffset: Long, nonce: String, bodyTag: String, ackOffset: Long
    ): String {
        // One field per line joined by newlines. offset and length print as unsigned, so -1
        // becomes 18446744073709551615, while resumeOffset stays signed.
        val lines = mutableListOf(
            dialect.label,
            method.uppercase(),
            path,
            sessionID,
            hint,
            op.wireName,
            offset.toULong().toString(),
            if (fin) "1" else "0",
            length.toULong().toString(),
            mode,
            resumeOffset.toString(),
            nonce,
            bodyTag
        )
        // Only Mango adds a final line, with "-" standing for no ack.
        if (dialect == KLMonoDialect.Mango) {
            lines += if (ackOffset >= 0) ackOffset.toString() else "-"
        }
        return lines.joinToString("\n")
    }

    /**
     * Returns null when the nonce is not 12 bytes, the key is not 32 bytes, or the reason exceeds
     * 22 ASCII bytes. The result is base64url of nonce, ciphertext and tag: 12+32+16 = 60 bytes.
     */
    fun sealEnd(state: KLMonoEndState, keys: KLMonoKeys, sessionID: String?, statusCode: Int, aeadNonce: ByteArray): String? {
        if (aeadNonce.size != 12 || keys.endKey.size != 32) return null
        // Layout: kind byte, 8-byte final offset, reason length, up to 22 reason bytes
        val plaintext = ByteArray(32)
        // A connect status keeps a zero offset, and a finished state writes kind 1 with its
        // offset. Any other state leaves all 32 bytes zero, which openEnd reads as unfinished.
        when {
            state.kind == KLMonoEndKind.ConnectStatus -> {
                val reason = state.result.toByteArray(Charsets.US_ASCII)
                if (reason.size > 22) return null
                plaintext[0] = state.kind.flags.toByte()
                plaintext[9] = reason.size.toByte()
                reason.copyInto(plaintext, 10)
            }
            state.finished -> {
                val reason = state.result.toByteArray(Charsets.US_ASCII)
                if (reason.size > 22) return null
                plaintext[0] = 1
                var offset = state.finalOffset
                // Big-endian in bytes 1..8: offset 0x0102 puts 1 in byte 7 and 2 in byte 8.
                for (i in 8 downTo 1) {
                    plaintext[i] = offset.toByte()
                    offset = offset ushr 8
                }
                plaintext[9] = reason.size.toByte()
                reason.copyInto(plaintext, 10)
            }
            else -> Unit
        }
        val ciphertext = endCipher(
            Cipher.ENCRYPT_MODE, keys, aeadNonce, sessionID, statusCode, plaintext
        ) ?: return null
        return base64URLString(aeadNonce + ciphertext)
    }

    /**
     * Accepts only the exact layout sealEnd writes; any deviation yields null rather than an
     * error.
     */
    fun openEnd(body: String?, keys: KLMonoKeys, sessionID: String?, statusCode: Int): KLMonoEndState? {
        val sealed = dataFromBase64URLString(body) ?: return null
        // 12-byte nonce, 32-byte plaintext, 16-byte tag
        if (sealed.size != 60 || keys.endKey.size != 32) return null
        val nonce = sealed.copyOfRange(0, 12)
        val ciphertext = sealed.copyOfRange(12, sealed.size)
        val plaintext = endCipher(
            Cipher.DECRYPT_MODE, keys, nonce, sessionID, statusCode, ciphertext
        ) ?: return null
        if (plaintext.size != 32) return null
        val kind = plaintext[0].toInt() and 0xFF
        // Kind 0 is valid only if every other byte is zero.
        if (kind == 0) {
            if (plaintext.copyOfRange(1, plaintext.size).all { it.toInt() == 0 }) {
                return KLMonoEndState.unfinished()
            }
            return null
        }
        // Connect status is recognised only under Mango, and must carry a zero offset and a
        // non-empty reason.
        val confirmedConnect =
            keys.dialect == KLMonoDialect.Mango && kind == KLMonoEndKind.ConnectStatus.flags
        if (kind != KLMonoEndKind.Finished.flags && !confirmedConnect) return null
        var finalOffset = 0L
        for (i in 1..8) {
            finalOffset = (finalOffset shl 8) or (plaintext[i].toLong() and 0xFF)
        }
        if (confirmedConnect && finalOffset != 0L) return null
        // Mango caps the final offset at 2^62.
        if (keys.dialect == KLMonoDialect.Mango && finalOffset.toULong() > 4611686018427387904UL) {
            return null
        }
        val reasonLength = plaintext[9].toInt() and 0xFF
        if (confirmedConnect && reasonLength == 0) return null
        // Bytes after the reason must be zero and reason characters printable non-space ASCII, so
        // each state has exactly one accepted plaintext.
        if (reasonLength > 22 || plaintext.copyOfRange(10 + reasonLength, plaintext.size).any { it.toInt() != 0 }) {
            return null
        }
        for (i in 0 until reasonLength) {
            val value = plaintext[10 + i].toInt() and 0xFF
            if (value !in 0x21..0x7E) return null
        }
        val asciiBytes = plaintext.copyOfRange(10, 10 + reasonLength)
        val result = asciiBytes.toString(Charsets.US_ASCII)
        return if (confirmedConnect) {
            KLMonoEndState.connectStatus(result)
        } else {
            KLMonoEndState.finished(finalOffset, result)
        }
    }

    /**
     * Returns null when keys are missing or hint, sessionID or nonce is empty.
     */
    fun signedRequest(
        keys: KLMonoKeys?, method: String, path: String, sessionID: String, hint: String?,
        op: KLMonoOp, offset: Long, fin: Boolean, body: ByteArray?, mode: String,
        resumeOffset: Long, nonce: String, ackOffset: Long = -1
    ): KLMonoSignedRequest? {
        if (hint.isNullOrEmpty() || sessionID.isEmpty() || nonce.isEmpty()) return null
        // Up requests bind their body by an HMAC under bodyKey, where a null body counts as empty;
        // other ops use "-" and a length of 0.
        val bodyTag = if (op == KLMonoOp.Up) {
            base64URLString(hmacSHA256(keys?.bodyKey ?: return null, body ?: ByteArray(0)))
        } else {
            "-"
        }
        val length = if (op == KLMonoOp.Up) (body?.size ?: 0).toLong() else 0L
        // An ack travels only on Mango Up requests with a non-negative offset.
        val ack = if (keys?.dialect == KLMonoDialect.Mango && op == KLMonoOp.Up && ackOffset >= 0) ackOffset else -1L
        return signedFromSignedFields(
            keys ?: return null,
            method,
            path,
            sessionID,
            hint,
            op,
            offset,
            fin,
            length,
            mode,
            resumeOffset,
            nonce,
            bodyTag,
            ack
        )
    }

    /**
     * Re-signs an earlier request, keeping every signed field except resumeOffset and nonce, which
     * are replaced.
     */
    fun signedRequestByRenewing(
        request: KLMonoSignedRequest,
        keys: KLMonoKeys?,
        resumeOffset: Long,
        nonce: String
    ): KLMonoSignedRequest? {
        if (keys == null || nonce.isEmpty() || request.sessionID.isEmpty() || request.hint.isEmpty() || request.bodyTag.isEmpty() || request.mode.isEmpty()) {
            return null
        }
        return signedFromSignedFields(
            keys,
            request.method,
            request.path,
            request.sessionID,
            request.hint,
            request.op,
            request.offset,
            request.fin,
            request.length,
            request.mode,
            resumeOffset,
            nonce,
            request.bodyTag,
            request.ackOffset
        )
    }

    fun responseAuth(
        keys: KLMonoKeys, sessionID: String?, statusCode: Int, responseNonce: String?
    ): String {
        // Missing sessionID becomes an empty line and a missing nonce becomes "-".
        val text = listOf(
            "${keys.dialect.label} response",
            sessionID ?: "",
            statusCode.toString(),
            if (responseNonce.isNullOrEmpty()) "-" else responseNonce
        ).joinToString("\n")
        return base64URLString(hmacSHA256(keys.responseKey, text.toByteArray()))
    }

    /**
     * The tag must decode to 32 bytes and is compared in constant time.
     */
    fun verifyResponseAuth(
        bodyTag: String?, keys: KLMonoKeys, sessionID: String?, statusCode: Int, responseNonce: String?
    ): Boolean {
        val actual = dataFromBase64URLString(bodyTag) ?: return false
        if (actual.size != 32) return false
        val expected = dataFromBase64URLString(
            responseAuth(keys, sessionID, statusCode, responseNonce)
        ) ?: return false
        return MessageDigest.isEqual(actual, expected)
    }

    fun base64URLString(data: ByteArray): String = urlEncoder.encodeToString(data)

    /**
     * Strict decoding: rejects a length of 4k+1, any character outside the URL alphabet including
     * "=", and non-canonical text. For example "AB" decodes to one zero byte that re-encodes as
     * "AA", so it is refused.
     */
    fun dataFromBase64URLString(value: String?): ByteArray? {
        if (value == null || value.length % 4 == 1) return null
        if (value.any { it.code !in 0x30..0x39 && it.code !in 0x41..0x5A && it.code !in 0x61..0x7A && it != '-' && it != '_' }) return null
        val decoded = try {
            Base64.getUrlDecoder().decode(value)
        } catch (e: IllegalArgumentException) {
            return null
        }
        return decoded.takeIf { base64URLString(it) == value }
    }

    /**
     * 16 random bytes give a 22-character token.
     */
    fun randomToken(): String =
        ByteArray(16).also(random::nextBytes).let { base64URLString(it) }

    fun hmacSHA256(key: ByteArray, message: ByteArray): ByteArray =
        Mac.getInstance("HmacSHA256").run {
            // SecretKeySpec rejects an empty key, so a single zero byte stands in for it.
            init(SecretKeySpec(if (key.isEmpty()) ByteArray(1) else key, "HmacSHA256"))
            doFinal(message)
        }

    private val random = SecureRandom()

    private val urlEncoder = Base64.getUrlEncoder().withoutPadding()

    /**
     * Changing dialect, session or status code here makes GCM decryption fail.
     */
    private fun endAssociatedData(
        keys: KLMonoKeys,
        sessionID: String?,
        statusCode: Int
    ): ByteArray =
        "${keys.dialect.label} end\n${sessionID ?: ""}\n$statusCode".toByteArray(Charsets.UTF_8)

    /**
     * Any cipher failure, including a tag mismatch on decrypt, is reported as null.
     */
    private fun endCipher(
        mode: Int,
        keys: KLMonoKeys,
        nonce: ByteArray,
        sessionID: String?,
        statusCode: Int,
        input: ByteArray
    ): ByteArray? =
        try {
            Cipher.getInstance("AES/GCM/NoPadding").run {
                init(mode, SecretKeySpec(keys.endKey, "AES"), GCMParameterSpec(128, nonce))
                updateAAD(endAssociatedData(keys, sessionID, statusCode))
                doFinal(input)
            }
        } catch (e: Exception) {
            null
        }

    private fun signedFromSignedFields(
        keys: KLMonoKeys, method: String, path: String, sessionID: String, hint: String,
        op: KLMonoOp, offset: Long, fin: Boolean, length: Long, mode: String,
        resumeOffset: Long, nonce: String, bodyTag: String, ackOffset: Long
    ): KLMonoSignedRequest {
        val isMango = keys.dialect == KLMonoDialect.Mango
        val canonical = canonicalString(
            keys.dialect,
            method,
            path,
            sessionID,
            hint,
            op,
            offset,
            fin,
            length,
            mode,
            resumeOffset,
            nonce,
            bodyTag,
            ackOffset
        )
        val authTag = base64URLString(hmacSHA256(keys.controlKey, canonical.toByteArray()))
        // Mango inserts d= after b=; "-" means no ack.
        val deferredQuery = if (isMango) {
            val deferred = if (ackOffset >= 0) ackOffset.toString() else "-"
            "&d=$deferred"
        } else ""
        // Keys are written in alphabetical order, e.g. a=…&b=-&e=0&f=0&l=0&m=…&n=…&o=0&u=… for a
        // Papaya non-Up request.
        val query = buildString(256) {
            append("a=").append(authTag)
            append("&b=").append(bodyTag)
            append(deferredQuery)
            append("&e=").append(resumeOffset)
            append("&f=").append(if (fin) "1" else "0")
            append("&l=").append(length.toULong().toString())
            append("&m=").append(mode)
            append("&n=").append(nonce)
            append("&o=").append(offset.toULong().toString())
            append("&u=").append(hint)
        }
        // Keeps the signed fields alongside the query so signedRequestByRenewing can rebuild the
        // request.
        return KLMonoSignedRequest(
            method.uppercase(), path, query, canonical, nonce, resumeOffset, bodyTag, authTag, ackOffset,
            sessionID, hint, op, offset, fin, length, mode
        )
    }
}
