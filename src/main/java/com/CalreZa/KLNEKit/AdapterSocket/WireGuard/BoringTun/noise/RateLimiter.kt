/*
 * Checks incoming packets by verifying MAC1, keyed from the local public key. When the device or
 * the source address has reached its count, it also requires a MAC2 keyed by a per-source cookie,
 * and answers a mismatch with an encrypted cookie reply. Counts grow on each accepted packet and
 * are zeroed by resetCounts at most once per second, so the caller must call it periodically. All
 * shared state is accessed under lock.
 */
package com.CalreZa.KLNEKit.AdapterSocket.WireGuard.BoringTun.noise

import com.CalreZa.KLNEKit.AdapterSocket.WireGuard.BoringTun.crypto.CryptoHelpers
import com.CalreZa.KLNEKit.AdapterSocket.WireGuard.BoringTun.crypto.SecureBuffer
import com.CalreZa.KLNEKit.AdapterSocket.WireGuard.BoringTun.crypto.XChaCha20Poly1305
import java.security.SecureRandom

/**
 * DoS mitigation using hash-based cookie challenges.
 */
class RateLimiter(
    private val ownPublicKey: ByteArray,
    private val deviceLimit: Int = 100,
    private val peerLimit: Int = 10,
) {

    sealed class VerifyResult {
        object Ok : VerifyResult()
        class SendCookieReply(val data: ByteArray) : VerifyResult()
        object InvalidMac : VerifyResult()
        object RateLimited : VerifyResult()
    }

    private var deviceCount = 0
    private val peerCounts = HashMap<String, Int>()
    private var lastReset: Double = WGClock.now()

    /** Random cookie secret, rotated periodically */
    private val cookieSecret: SecureBuffer = SecureBuffer.allocate(32).apply {
        withMutableBytes { bytes ->
            SecureRandom().nextBytes(bytes)
        }
    }
    private var lastCookieRotation: Double = WGClock.now()
    private val lock = Any()

    /**
     * Verify a WireGuard packet.
     * Returns a VerifyResult indicating what the caller should do.
     */
    fun verifyPacket(from: String?, packet: ByteArray, peerPublicKey: ByteArray): VerifyResult {
        synchronized(lock) {
            // The trailing 32 bytes are MAC1 (16) followed by MAC2 (16). For example, a 100-byte
            // packet has MAC1 computed over bytes 0..67 and stored at 68..83, with MAC2 at 84..99.
            if (packet.size < 32 + 60) return VerifyResult.InvalidMac

            // Step 1: Always check MAC1
            val mac1Key = CryptoHelpers.hash(
                "mac1----".encodeToByteArray(),
                ownPublicKey
            )
            val expectedMac1 = CryptoHelpers.mac(mac1Key, packet.copyOfRange(0, packet.size - 32))
            val messageMac1 = packet.copyOfRange(packet.size - 32, packet.size - 16)

            if (!SecureBuffer.constantTimeEqual(expectedMac1, messageMac1)) {
                return VerifyResult.InvalidMac
            }

            // Step 2: Check cookie/rate limiting
            if (isUnderLoad(from)) {
                // Without a source address no cookie can be bound, so traffic under load is
                // refused outright.
                if (from == null) return VerifyResult.RateLimited

                val cookie = currentCookie(from)
                val expectedMac2 = CryptoHelpers.mac(cookie, packet.copyOfRange(0, packet.size - 16))
                val messageMac2 = packet.copyOfRange(packet.size - 16, packet.size)

                if (!SecureBuffer.constantTimeEqual(expectedMac2, messageMac2)) {
                    val reply = formatCookieReply(packet, from, cookie)
                    if (reply != null) return VerifyResult.SendCookieReply(reply)
                    return VerifyResult.RateLimited
                }
            }

            // Execution reaches here both when not under load and when MAC2 matched, so packets
            // carrying a valid cookie still add to the counts.
            incrementCount(from)
            return VerifyResult.Ok
        }
    }

    fun resetCounts() {
        synchronized(lock) {
            val now = WGClock.now()
            // Calls less than one second after the last reset leave the counts untouched.
            if (now - lastReset >= 1.0) {
                deviceCount = 0
                peerCounts.clear()
                lastReset = now
            }
        }
    }

    private fun isUnderLoad(from: String?): Boolean {
        if (deviceCount >= deviceLimit) return true
        val ip = from ?: return false
        // Parsed as (count or 0) >= peerLimit, so an unseen address counts as under load only when
        // peerLimit is zero or less.
        return peerCounts[ip] ?: 0 >= peerLimit
    }

    private fun incrementCount(from: String?) {
        deviceCount++
        if (from != null) {
            peerCounts.merge(from, 1, Int::plus)
        }
    }

    private fun currentCookie(from: String): ByteArray {
        rotateCookieSecretIfNeeded()

        val sourceBytes = from.encodeToByteArray()
        val secretCopy = cookieSecret.copyBytes()
        // The cookie depends on the source string and the current secret, so it changes whenever
        // either changes. The secret copy is zeroed after use.
        val result = CryptoHelpers.mac(secretCopy, sourceBytes)
        java.util.Arrays.fill(secretCopy, 0.toByte())
        return result
    }

    private fun formatCookieReply(message: ByteArray, from: String, cookie: ByteArray): ByteArray? {
        if (message.size < 8) return null

        // Reply layout: type 3 at offset 0, the index read from offset 4 of the message at 4, a
        // 24-byte random nonce at 8..31, and the sealed cookie from 32.
        val receiver = DataExtensions.readUInt32LE(message, 4)
        val packetData = ByteArray(64)

        DataExtensions.writeUInt32LE(3u, packetData, 0)
        DataExtensions.writeUInt32LE(receiver, packetData, 4)

        val nonce = XChaCha20Poly1305.generateNonce()
        DataExtensions.copy(nonce, 0, packetData, 8, 24)

        val cookieKey = CryptoHelpers.hash(
            "cookie--".encodeToByteArray(),
            ownPublicKey
        )

        // The message's MAC1 is the associated data, which ties the reply to the packet that
        // caused it.
        val encrypted = XChaCha20Poly1305.seal(
            cookie,
            cookieKey,
            nonce,
            message.copyOfRange(message.size - 32, message.size - 16)
        )

        DataExtensions.copy(encrypted, 0, packetData, 32, encrypted.size)
        return packetData
    }

    private fun rotateCookieSecretIfNeeded() {
        val now = WGClock.now()
        // Rotation happens only here, so an idle limiter keeps its secret until a cookie is next
        // needed.
        if (now - lastCookieRotation >= WireGuardConstants.cookieRefreshTime) {
            cookieSecret.withMutableBytes { bytes ->
                SecureRandom().nextBytes(bytes)
            }
            lastCookieRotation = now
        }
    }
}
