package com.CalreZa.KLNEKit.AdapterSocket.WireGuard.BoringTun.noise

import com.CalreZa.KLNEKit.AdapterSocket.WireGuard.BoringTun.amnezia.AmneziaConfig
import com.CalreZa.KLNEKit.AdapterSocket.WireGuard.BoringTun.amnezia.AmneziaConfigKt.amneziaHeaderValue
import com.CalreZa.KLNEKit.AdapterSocket.WireGuard.BoringTun.crypto.CryptoHelpers
import com.CalreZa.KLNEKit.AdapterSocket.WireGuard.BoringTun.crypto.SecureBuffer

/**
 * Active WireGuard session between two peers.
 *
 * Tracks send/receive keys, message counters, and anti-replay state.
 */
class NoiseSession(
    private val sendKey: SecureBuffer,
    private val receiveKey: SecureBuffer,
    val sendIndex: UInt,
    val receiveIndex: UInt,
    val isInitiator: Boolean,
) {
    /**
     * Doubles as the AEAD nonce, so each value must be used only once under sendKey. It starts at
     * 0.
     */
    private var sendCounter: ULong = 0u
    private val birthdate: Double = WGClock.now()
    private val counterValidator = CounterValidator()

    var txBytes: ULong = 0u
        private set

    var rxBytes: ULong = 0u
        private set

    /** Age of this session in seconds */
    val age: Double
        get() = WGClock.now() - birthdate

    /** Whether this session is expired */
    val isExpired: Boolean
        get() = age >= 540.0

    /** Whether a new handshake should be initiated */
    val shouldRekey: Boolean
        get() {
            // Only the initiator rekeys on age or message count. The responder always reports
            // false.
            if (!isInitiator) return false
            return age >= WireGuardConstants.rekeyAfterTime ||
                    sendCounter >= WireGuardConstants.rekeyAfterMessages
        }

    /** Current send counter value */
    val currentSendCounter: ULong
        get() = sendCounter

    /** Next expected counter and received packet count of the counter validator */
    val packetCounts: Pair<ULong, ULong>
        get() {
            val nextCounter = counterValidator.nextCounter.toULong()
            val receiveCount = counterValidator.receiveCount.toULong()
            return nextCounter to receiveCount
        }

    /**
     * Encrypt a plaintext packet into a transport data packet.
     *
     * Wire format:
     *   [0-3]   type (LE), taken from amneziaHeaderValue for the data type 4
     *   [4-7]   receiver index (LE)
     *   [8-15]  counter (LE)
     *   [16-N]  encrypted data + tag
     *
     * The payload is sealed with empty associated data, so the header fields
     * are not covered by the authentication tag.
     *
     * Returns null when the counter or age limit is reached or [dst] is too small.
     */
    fun formatPacketData(src: ByteArray, dst: ByteArray): Int? {
        // Checked before anything is written, so a refused call leaves dst, the counter and
        // txBytes unchanged.
        if (sendCounter >= WireGuardConstants.rejectAfterMessages) return null
        if (age >= 180.0) return null
        // 16-byte header plus 16 bytes for the tag. For example, a 100-byte src needs a dst of at
        // least 132 bytes.
        val packetLength = 32 + src.size
        if (dst.size < packetLength) return null

        // Type field: header value for the data packet type (4), possibly obfuscated
        val typeField = amneziaHeaderValue(amnezia, 4)
        DataExtensions.writeUInt32LE(typeField.toUInt(), dst, 0)
        DataExtensions.writeUInt32LE(receiveIndex, dst, 4)
        // The receiver reads this field at offset 8 as the nonce for aeadOpen.
        DataExtensions.writeUInt64LE(sendCounter, dst, 8)

        // Encrypt with empty AAD; the outer header is not authenticated
        val aad = ByteArray(0)
        // The raw key exists only as this short-lived copy and is zeroed right after sealing.
        val keyBytes = sendKey.copyBytes()
        val encrypted = CryptoHelpers.aeadSeal(keyBytes, sendCounter, src, aad)
        System.arraycopy(encrypted, 0, dst, 16, encrypted.size)
        wipe(keyBytes)

        // Advanced only after a successful write, so every counter value is sealed at most once.
        sendCounter++
        txBytes += src.size.toULong()
        // Bytes written: the 16-byte header plus the sealed payload and tag.
        return 16 + encrypted.size
    }

    /**
     * Decrypt an encrypted data packet into plaintext.
     *
     * Performs anti-replay validation, then decrypts with empty AAD
     * (matching formatPacketData).
     */
    @Throws(
        WireGuardError.connectionExpired::class,
        WireGuardError.decryptionFailed::class,
        WireGuardError.destinationBufferTooSmall::class,
        WireGuardError.invalidCounter::class,
        WireGuardError.invalidPacket::class,
    )
    fun receivePacketData(src: ByteArray, dst: ByteArray): Int {
        if (src.size < 32) throw WireGuardError.invalidPacket

        val counter = DataExtensions.readUInt64LE(src, 8)

        // Anti-replay check before decryption
        if (!counterValidator.willAccept(counter.toLong())) throw WireGuardError.invalidCounter

        if (age >= 180.0) throw WireGuardError.connectionExpired

        // Decrypt with empty AAD, matching formatPacketData
        val aad = ByteArray(0)
        val keyBytes = receiveKey.copyBytes()
        // Ciphertext and tag start right after the 16-byte header.
        val packetData = src.copyOfRange(16, src.size)
        val decrypted = CryptoHelpers.aeadOpen(keyBytes, counter, packetData, aad)
        wipe(keyBytes)

        if (decrypted == null) throw WireGuardError.decryptionFailed

        // Mark counter as received (after successful decryption)
        if (!counterValidator.markReceived(counter.toLong())) throw WireGuardError.invalidCounter

        // Runs after markReceived, so with a too-small dst the counter is still consumed. A resend
        // of the same packet is then refused as a replay.
        if (dst.size < decrypted.size) throw WireGuardError.destinationBufferTooSmall

        System.arraycopy(decrypted, 0, dst, 0, decrypted.size)
        rxBytes += decrypted.size.toULong()
        return decrypted.size
    }

    /** Securely wipe data from memory */
    private fun wipe(data: ByteArray) {
        java.util.Arrays.fill(data, 0.toByte())
    }

    /** Amnezia WireGuard obfuscation config */
    var amnezia: AmneziaConfig? = null
}
