package com.CalreZa.KLNEKit.AdapterSocket.Hysteria2

import java.security.SecureRandom

import org.bouncycastle.crypto.digests.Blake2bDigest

object KLSalamanderObfuscation {
    private const val SALT_LENGTH = 8
    private val secureRandom = SecureRandom()

    fun deobfuscatePayload(data: ByteArray, key: ByteArray): ByteArray {
        // Input of 8 bytes or fewer has no body after the salt, and an empty key turns masking
        // off, so the data comes back unchanged.
        if (data.size <= 8 || key.size == 0) {
            return data
        }
        val salt = data.copyOfRange(0, 8)
        val body = data.copyOfRange(8, data.size)
        val mask = blake2b256(key + salt)
        val out = ByteArray(body.size)
        for (i in body.indices) {
            // The 32-byte mask repeats, so body byte 33 uses mask[1].
            out[i] = (body[i].toInt() xor (mask[i % mask.size].toInt() and 0xFF)).toByte()
        }
        return out
    }

    fun obfuscatePayload(payload: ByteArray, key: ByteArray): ByteArray {
        if (payload.size == 0 || key.size == 0) {
            return payload
        }
        val salt = ByteArray(8)
        secureRandom.nextBytes(salt)
        val mask = blake2b256(key + salt)
        val out = ByteArray(8 + payload.size)
        // The random salt is written in front of the masked payload.
        salt.copyInto(out)
        for (i in payload.indices) {
            out[8 + i] = (payload[i].toInt() xor (mask[i % mask.size].toInt() and 0xFF)).toByte()
        }
        return out
    }

    private fun blake2b256(input: ByteArray): ByteArray {
        val digest = Blake2bDigest(256)
        digest.update(input, 0, input.size)
        val out = ByteArray(32)
        digest.doFinal(out, 0)
        return out
    }
}
