package com.CalreZa.KLNEKit.AdapterSocket.WireGuard.BoringTun.noise

import com.CalreZa.KLNEKit.AdapterSocket.WireGuard.BoringTun.amnezia.AmneziaConfig
import com.CalreZa.KLNEKit.AdapterSocket.WireGuard.BoringTun.amnezia.AmneziaConfigKt.amneziaHeaderMatches
import com.CalreZa.KLNEKit.AdapterSocket.WireGuard.BoringTun.amnezia.AmneziaConfigKt.amneziaHeaderValue
import com.CalreZa.KLNEKit.AdapterSocket.WireGuard.BoringTun.crypto.CryptoHelpers
import com.CalreZa.KLNEKit.AdapterSocket.WireGuard.BoringTun.crypto.SecureBuffer
import com.CalreZa.KLNEKit.AdapterSocket.WireGuard.BoringTun.crypto.TAI64N
import com.CalreZa.KLNEKit.AdapterSocket.WireGuard.BoringTun.crypto.X25519
import com.CalreZa.KLNEKit.AdapterSocket.WireGuard.BoringTun.crypto.XChaCha20Poly1305

import java.util.Arrays

/**
 * WireGuard Noise 握手状态机。
 * 对端 static public（32 bytes）、preshared key（32 bytes）。
 */
@OptIn(ExperimentalUnsignedTypes::class)
class NoiseHandshake(
    private val staticPrivate: SecureBuffer,
    private val staticPublic: ByteArray,   // 32 bytes
    private val peerStaticPublic: ByteArray, // 32 bytes
    private val presharedKey: SecureBuffer,
    private var amnezia: AmneziaConfig? = null
) {
    /**
     * Holds the chaining key and hash after the timestamp step, from receiveHandshakeInitiation
     * until formatHandshakeResponse.
     */
    class PendingResponse(
        val peerEphemeralPublic: ByteArray,
        val chainingKey: SecureBuffer,
        val hash: SecureBuffer,
        val peerIndex: UInt
    )

    class ReceiveInitiationResult(
        val peerIndex: UInt,
        val timestamp: TAI64N
    )

    private var state: HandshakeState = HandshakeState.None
    private var cookies: CookieState = CookieState()
    private var pendingResponse: PendingResponse? = null
    private var lastTimestamp: TAI64N? = null
    fun getState(): HandshakeState = state
    fun getCookies(): CookieState = cookies
    /**
     * Whether a cookie from the peer is currently cached.
     */
    fun getHasCookie(): Boolean = cookies.cookie != null
    /**
     * Zero the cached responder cookie + its timestamp.
     */
    fun clearCookie() {
        // After this, outgoing messages carry a zero MAC2 until a new cookie reply arrives.
        cookies.cookie = null
        cookies.cookieTimestamp = 0.0
    }
    private fun wipe(ba: ByteArray) { Arrays.fill(ba, 0) }
    // ── Initiation construction ───────────────────────────────────────────────
    /**
     * 构造 initiation packet（148 bytes）
     */
    fun formatHandshakeInitiation(dst: ByteArray, senderLocalIndex: UInt): Int {
        // 148 = 4 type + 4 sender + 32 ephemeral + 48 static + 28 timestamp + 16 MAC1 + 16 MAC2.
        require(dst.size >= WireGuardConstants.handshakeInitiationSize) { "dst too small for handshake initiation" }
        val chainingKey0 = WireGuardConstants.initialChainingKey
        val hash0 = CryptoHelpers.hash(WireGuardConstants.initialHash, peerStaticPublic)
        // Generate ephemeral keypair
        val ephemeralPrivate = X25519.generatePrivateKey()
        val ephemeralPublic  = X25519.publicKey(ephemeralPrivate)
        // Message type + sender index (AmneziaWG obfuscates the WG message
        // type on the wire via amneziaHeaderValue(config, 1); senderLocalIndex at bytes 4..7).
        DataExtensions.writeUInt32LE(amneziaHeaderValue(amnezia, 1).toUInt(), dst, 0)
        DataExtensions.writeUInt32LE(senderLocalIndex, dst, 4)
        // ① Ephemeral public at dst[8..40]
        DataExtensions.copy(ephemeralPublic, 0, dst, 8, 32)
        // chaining_key1 = KDF1(chaining_key0, ephemeral_pub)
        val chainingKey1 = CryptoHelpers.kdf1(chainingKey0, ephemeralPublic)
        // hash1 = Hash(hash0 || ephemeral_pub)
        val hash1 = CryptoHelpers.hash(hash0, ephemeralPublic)
        // ② encrypted static dst[40..88]: 32 bytes plaintext + 16-byte Poly1305 tag → 48 bytes
        val dhEphemStatic = X25519.sharedSecret(ephemeralPrivate, peerStaticPublic)!!
        val kdf1Result = CryptoHelpers.kdf2(chainingKey1, dhEphemStatic)
        val chainingKey2 = kdf1Result.first     // updated chaining key
        val encKey1      = kdf1Result.second    // 32-byte AEAD key
        wipe(dhEphemStatic)
        // encKey1 seals only this one message, so counter 0 is never reused under it. The same
        // holds for encKey2 and keyN.
        val enc = CryptoHelpers.aeadSeal(encKey1, 0uL, staticPublic, hash1)
        DataExtensions.copy(enc, 0, dst, 40, 48)
        val hash2 = CryptoHelpers.hash(hash1, enc)
        // ③ encrypted TAI64N dst[88..116]
        val dhStaticStatic = X25519.sharedSecret(staticPrivate.copyBytes(), peerStaticPublic)!!
        val kdf2Result = CryptoHelpers.kdf2(chainingKey2, dhStaticStatic)
        val chainingKey3 = kdf2Result.first
        val encKey2      = kdf2Result.second
        wipe(dhStaticStatic)
        val timestamp = TAI64N.now()
        val timestampBytes = timestamp.toBytes()
        val encTs = CryptoHelpers.aeadSeal(encKey2, 0uL, timestampBytes, hash2)
        // 28 = 12 timestamp bytes + 16-byte tag.
        DataExtensions.copy(encTs, 0, dst, 88, 28)
        val hash3 = CryptoHelpers.hash(hash2, encTs)
        // ④ MAC1 at dst[116..132]
        val labelMac1 = "mac1----".toByteArray(Charsets.UTF_8)
        val mac1Key = CryptoHelpers.hash(labelMac1, peerStaticPublic)
        val mac1    = CryptoHelpers.mac(mac1Key, dst.copyOfRange(0, 116))
        DataExtensions.copy(mac1, 0, dst, 116, 16)
        // ⑤ MAC2 at dst[132..148]
        val cookie = cookies.cookie
        // A cookie is used only while it is both present and fresh. Otherwise MAC2 goes out as
        // zeros.
        if (cookie != null && cookies.hasFreshCookie) {
            // MAC2 covers bytes 0..132, which includes MAC1, so MAC1 must already be in place.
            val mac2 = CryptoHelpers.mac(cookie, dst.copyOfRange(0, 132))
            DataExtensions.copy(mac2, 0, dst, 132, 16)
        } else {
            // No fresh cookie: MAC2 is sent as all-zero bytes.
            for (i in 0 until 16) dst[132 + i] = 0
        }
        // Store the fresh session, keeping the previous one as backup
        val prev = (state as? HandshakeState.InitSent)?.current
        state = HandshakeState.InitSent(
            InitSentState(
                localIndex       = senderLocalIndex,
                chainingKey      = SecureBuffer.copy(chainingKey3),
                hash             = SecureBuffer.copy(hash3),
                ephemeralPrivate = SecureBuffer.copy(ephemeralPrivate),
                createdAt        = timestamp,
            ),
            previous = prev,
        )
        // Zero sensitive stack arrays
        wipe(chainingKey3); wipe(hash3); wipe(timestampBytes); wipe(ephemeralPrivate)
        // This is the number of bytes written to dst.
        return WireGuardConstants.handshakeInitiationSize
    }
    // ── Initiation parsing ────────────────────────────────────────────────────
    /**
     * Handle incoming handshake initiation from a peer.
     * 处理对端发来的 initiation（148 bytes）
     */
    fun receiveHandshakeInitiation(packet: ByteArray): ReceiveInitiationResult {
        // The packet must be exactly 148 bytes, not merely at least 148.
        if (packet.size != WireGuardConstants.handshakeInitiationSize) throw WireGuardError.invalidPacket
        // Amnezia-obfuscated message-type gate for initiation.
        if (!amneziaHeaderMatches(amnezia, 1, (DataExtensions.readUInt32LE(packet, 0).toLong() and 0xFFFFFFFFL))) {
            throw WireGuardError.wrongPacketType
        }
        val peerIndex  = DataExtensions.readUInt32LE(packet, 4)
         // Both sides start the hash from the responder's static key. The sender hashes
         // peerStaticPublic, and the receiver hashes its own staticPublic.
         val h0 = CryptoHelpers.hash(WireGuardConstants.initialHash, staticPublic)
        val c0 = WireGuardConstants.initialChainingKey
        val peerEphemeralPublic = packet.copyOfRange(8,  40)
         val c1 = CryptoHelpers.kdf1(c0, peerEphemeralPublic)
        val h1 = CryptoHelpers.hash(h0, peerEphemeralPublic)
        // Decrypt static
         val dhEphemStatic = X25519.sharedSecret(staticPrivate.copyBytes(), peerEphemeralPublic)
            ?: throw WireGuardError.invalidKey
        val kdfR1 = CryptoHelpers.kdf2(c1, dhEphemStatic)
         val c2 = kdfR1.first
         val key1 = kdfR1.second
        wipe(dhEphemStatic)
        val encStatic = packet.copyOfRange(40, 88)
        val decStatic = CryptoHelpers.aeadOpen(key1, 0uL, encStatic, h1)
            ?: throw WireGuardError.decryptionFailed
        // Verify decrypted static matches expected peer
        if (!SecureBuffer.constantTimeEqual(decStatic, peerStaticPublic)) {
            wipe(decStatic); throw WireGuardError.invalidKey
        }
         val h2 = CryptoHelpers.hash(h1, encStatic)
        // Decrypt timestamp
        val dhStaticStatic = X25519.sharedSecret(staticPrivate.copyBytes(), peerStaticPublic)!!
        val kdfR2 = CryptoHelpers.kdf2(c2, dhStaticStatic)
         val c3 = kdfR2.first
         val key2 = kdfR2.second
        wipe(dhStaticStatic)
        val encTs = packet.copyOfRange(88, 116)
        val decTs = CryptoHelpers.aeadOpen(key2, 0uL, encTs, h2)
            ?: throw WireGuardError.decryptionFailed
        // Verify timestamp is newer than last seen
         val ts = TAI64N.read(decTs, 0) ?: run { wipe(decTs); throw WireGuardError.invalidTai64nTimestamp }
        lastTimestamp?.let { last ->
            if (ts <= last) { wipe(decTs); throw WireGuardError.invalidTai64nTimestamp }
        }
         val h3 = CryptoHelpers.hash(h2, encTs)
        // Cache pending state for formatHandshakeResponse()
        pendingResponse = PendingResponse(
            peerEphemeralPublic = peerEphemeralPublic,
            chainingKey         = SecureBuffer.copy(c3),
            hash                = SecureBuffer.copy(h3),
            peerIndex           = peerIndex,
        )
        // A received initiation replaces any InitSent state, which drops both of our outstanding
        // initiations.
        state = HandshakeState.InitReceived
        // The timestamp is recorded together with the pending response, and only on full success.
        lastTimestamp = ts
        wipe(c3); wipe(h3); wipe(decStatic); wipe(decTs)
        return ReceiveInitiationResult(peerIndex = peerIndex, timestamp = ts)
    }
    // ── Response construction ─────────────────────────────────────────────────
    /**
     * Build handshake response and derive session keys.
     * 构造 handshake response 并派生会话密钥
     */
    fun formatHandshakeResponse(dst: ByteArray, senderLocalIndex: UInt): NoiseSession {
        // 92 = 4 type + 4 sender + 4 receiver + 32 ephemeral + 16 empty + 16 MAC1 + 16 MAC2.
        require(dst.size >= WireGuardConstants.handshakeResponseSize) { "dst too small for handshake response" }
        val pending = pendingResponse ?: throw when (state) {
            is HandshakeState.None ->
                WireGuardError.invalidHandshake
            is HandshakeState.InitReceived ->
                WireGuardError.invalidHandshake
            else -> WireGuardError.invalidHandshake
        }
        // Read & consume pending values
        val c3 = pending.chainingKey.copyBytes()
        val h3 = pending.hash.copyBytes()
        val peerEphemeralPublic = pending.peerEphemeralPublic
        val peerIndex           = pending.peerIndex
        // Message type + sender index + receiver index.
        DataExtensions.writeUInt32LE(amneziaHeaderValue(amnezia, 2).toUInt(), dst, 0)  // WG type 2: Response
        DataExtensions.writeUInt32LE(senderLocalIndex, dst, 4)      // our local index
        DataExtensions.writeUInt32LE(peerIndex, dst, 8)             // receiver = peer's index
        // ① ephemeral public at dst[12..44]
        val ephemeralPrivate = X25519.generatePrivateKey()
        val ephemeralPublic  = X25519.publicKey(ephemeralPrivate)
        DataExtensions.copy(ephemeralPublic, 0, dst, 12, 32)
         val c4 = CryptoHelpers.kdf1(c3, ephemeralPublic)
        val h4 = CryptoHelpers.hash(h3, ephemeralPublic)
        // ② DH(ephemeral_private, peer.ephemeral_public) — ss
         val ss = X25519.sharedSecret(ephemeralPrivate, peerEphemeralPublic)!!
         val c5 = CryptoHelpers.kdf1(c4, ss)
        wipe(ss)
        // ③ DH(ephemeral_private, peer.static_public) — se
         val se = X25519.sharedSecret(ephemeralPrivate, peerStaticPublic)!!
         val c6 = CryptoHelpers.kdf1(c5, se)
        wipe(se)
        // ④ PSK mixing
         val pskBytes = presharedKey.copyBytes()
         // kdf3 yields the next chaining key, tau (mixed into the hash only), and the key for the
         // empty payload.
         val kdf3 = CryptoHelpers.kdf3(c6, pskBytes)
         val c7 = kdf3.first
         val tau = kdf3.second
         val keyN = kdf3.third
        wipe(pskBytes)
         val h5 = CryptoHelpers.hash(h4, tau)
        // ⑤ encrypted empty at dst[44..60] (16 bytes = 0 + tag)
         val enc = CryptoHelpers.aeadSeal(keyN, 0uL, ByteArray(0), h5)
        DataExtensions.copy(enc, 0, dst, 44, 16)
         val h6 = CryptoHelpers.hash(h5, enc)
        // ⑥ MAC1 at dst[60..76]
        val labelMac1 = "mac1----".toByteArray(Charsets.UTF_8)
         val mac1Key = CryptoHelpers.hash(labelMac1, peerStaticPublic)
         val mac1    = CryptoHelpers.mac(mac1Key, dst.copyOfRange(0, 60))
        DataExtensions.copy(mac1, 0, dst, 60, 16)
        // ⑦ MAC2 at dst[76..92]
        val cookie = cookies.cookie
        if (cookie != null && cookies.hasFreshCookie) {
            val mac2 = CryptoHelpers.mac(cookie, dst.copyOfRange(0, 76))
            DataExtensions.copy(mac2, 0, dst, 76, 16)
        } else {
            // No fresh cookie: MAC2 is sent as all-zero bytes.
            for (i in 0 until 16) dst[76 + i] = 0
        }
        // Derive session keys: label=[] → key1 = initiator send, key2 = responder send.
        // Responder's send key = key2, responder's receive key = key1.
        val keys = CryptoHelpers.kdf2(c7, ByteArray(0))
        val hp1 = keys.first;
         val hp2 = keys.second
        // NoiseSession's sendIndex is the index peers address us by; receiveIndex is the peer's.
        val session = NoiseSession(
            receiveKey   = SecureBuffer.copy(hp1),
            sendKey      = SecureBuffer.copy(hp2),
            sendIndex    = senderLocalIndex,
            receiveIndex = peerIndex,
            isInitiator  = false,
        )
        state = HandshakeState.None
        pendingResponse = null
        // The ephemeral private is wiped only after both DHs that need it.
        wipe(c7); wipe(h6); wipe(ephemeralPrivate)
        return session
    }
    // ── Response parsing ──────────────────────────────────────────────────────
    /**
     * Process incoming handshake response from the responding peer.
     * 处理对端发来的 handshake response（发起方用）
     */
    fun receiveHandshakeResponse(packet: ByteArray): NoiseSession {
        // The packet must be exactly 92 bytes.
        if (packet.size != WireGuardConstants.handshakeResponseSize) throw WireGuardError.invalidPacket
        // Amnezia-obfuscated message-type gate for response.
        if (!amneziaHeaderMatches(amnezia, 2, (DataExtensions.readUInt32LE(packet, 0).toLong() and 0xFFFFFFFFL))) {
            throw WireGuardError.wrongPacketType
        }
        val current = (state as? HandshakeState.InitSent)
        // A response with no outstanding initiation is rejected before any crypto runs.
        val sent = current ?: throw WireGuardError.invalidHandshake
        val currentHs = sent.current
        val previous = sent.previous
        // Receiver index must match one of our two index slots
        val peerIndex  = DataExtensions.readUInt32LE(packet, 4)   // their sender = our peer's index
        val ourReceiver = DataExtensions.readUInt32LE(packet, 8)
        // Select which InitSent slot was used (current or previous)
        val xs: InitSentState = when {
            // The current slot is checked first. A response to an initiation that a retry has
            // since replaced still completes through the previous slot, with that slot's own
            // chaining key, hash and ephemeral private.
            ourReceiver == currentHs.localIndex -> currentHs
            previous != null && ourReceiver == previous.localIndex -> previous
            else -> throw WireGuardError.wrongSessionIndex
        }
         val c3 = xs.chainingKey.copyBytes()
         val h3 = xs.hash.copyBytes()
         val peerEphemeralPublic = packet.copyOfRange(12, 44)  // peer ephemeral pub at [12..44]
         val c4 = CryptoHelpers.kdf1(c3, peerEphemeralPublic)
         val h4 = CryptoHelpers.hash(h3, peerEphemeralPublic)
        // DH(xs.ephemeral_private, peer.ephemeral_public) — ss
         val ss = X25519.sharedSecret(xs.ephemeralPrivate.copyBytes(), peerEphemeralPublic)!!
         val c5 = CryptoHelpers.kdf1(c4, ss)
        wipe(ss)
        // DH(our.static_private, peer.ephemeral_public) — se
         val se = X25519.sharedSecret(staticPrivate.copyBytes(), peerEphemeralPublic)!!
         val c6 = CryptoHelpers.kdf1(c5, se)
        wipe(se)
        // PSK mixing
         val pskBytes = presharedKey.copyBytes()
         val kdf3r = CryptoHelpers.kdf3(c6, pskBytes)
         val c7 = kdf3r.first
         val tau= kdf3r.second
         val keyN = kdf3r.third
        wipe(pskBytes)
         val h5 = CryptoHelpers.hash(h4, tau)
        // Decrypt empty payload (validates correct DH chain)
         val encEmpty = packet.copyOfRange(44, 60)
         val dec = CryptoHelpers.aeadOpen(keyN, 0uL, encEmpty, h5)
            ?: throw WireGuardError.decryptionFailed
        // The plaintext is empty. A successful open is the only proof that both DH results and the
        // PSK matched.
        wipe(dec)
         val h6 = CryptoHelpers.hash(h5, encEmpty)
        // Derive session keys: label=[] → key1 = initiator send, key2 = responder send.
         val keys = CryptoHelpers.kdf2(c7, ByteArray(0))
         val hp1 = keys.first;  val hp2 = keys.second
        val session = NoiseSession(
            receiveKey   = SecureBuffer.copy(hp2),   // initiator: recv key = key2
            sendKey      = SecureBuffer.copy(hp1),   // initiator: send key = key1
            sendIndex    = xs.localIndex,             // our index the peer targets
            receiveIndex = peerIndex,
            isInitiator  = true,
        )
        // Reset state after completing handshake
        state = HandshakeState.None
        wipe(c7); wipe(h6)
        return session
    }
    // ── Cookie reply ──────────────────────────────────────────────────────────
    /**
     * Process a cookie reply from the peer.
     * 处理对端发来的 cookie 回复（MAC2 机制）
     */
    fun receiveCookieReply(packet: ByteArray, lastSentMac1: ByteArray) {
        // 64 = 4 type + 4 receiver index + 24 nonce + 16 cookie + 16 tag. Bytes 4..8 are not read
        // here.
        if (packet.size != 64) throw WireGuardError.invalidPacket
        // Amnezia-obfuscated message-type gate for cookie reply.
        if (!amneziaHeaderMatches(amnezia, 3, (DataExtensions.readUInt32LE(packet, 0).toLong() and 0xFFFFFFFFL))) {
            throw WireGuardError.wrongPacketType
        }
        // Decrypt cookie using XChaCha20-Poly1305
        // Key derivation: key = Hash(label_Cookie || peerStaticPublic)
        // nonce = packet[8..32] (24 bytes), encrypted cookie = packet[32..64] (16 bytes + tag)
        val labelCookie = "cookie--".toByteArray(Charsets.UTF_8)
        val cookieKey   = CryptoHelpers.hash(labelCookie, peerStaticPublic)
        val nonce       = packet.copyOfRange(8, 32)
        val encCookie   = packet.copyOfRange(32, 64)
        // The cookie only decrypts if lastSentMac1 is the MAC1 of the message that drew this
        // reply. Any other value fails with decryptionFailed and leaves the cached cookie
        // untouched.
        val cookie = XChaCha20Poly1305.open(encCookie, cookieKey, nonce, aad = lastSentMac1)
            ?: throw WireGuardError.decryptionFailed
        cookies.cookie = cookie
        // clearCookie resets this receipt time to 0.0.
        cookies.cookieTimestamp = WGClock.now()
    }
    // ── Reset ─────────────────────────────────────────────────────────────────
    fun reset() { state = HandshakeState.None; pendingResponse = null }
    /** True if an initiation has been sent but no valid response received yet. */
    val isInProgress: Boolean get() = state is HandshakeState.InitSent
    /**
     * Decrypts only the initiator's static public key from an initiation,
     * using the given static keys of ours.
     */
    fun parseHandshakeAnon(
        staticPrivate: SecureBuffer,
        staticPublic: ByteArray,
        packet: ByteArray,
    ): HalfHandshake {
        if (packet.size != WireGuardConstants.handshakeInitiationSize) throw WireGuardError.invalidPacket
        // Amnezia-obfuscated message-type gate for initiation: with no match
        // it throws wrongPacketType rather than trying to decrypt.
        if (!amneziaHeaderMatches(amnezia, 1, (DataExtensions.readUInt32LE(packet, 0).toLong() and 0xFFFFFFFFL))) {
            throw WireGuardError.wrongPacketType
        }
        val peerIndex = DataExtensions.readUInt32LE(packet, 4)
         // staticPublic and staticPrivate here are the parameters, which shadow the fields of the
         // same names.
         val h0 = CryptoHelpers.hash(WireGuardConstants.initialHash, staticPublic)
        val c0 = WireGuardConstants.initialChainingKey
        val peerEphemeralPublic = packet.copyOfRange(8, 40)
         val c1 = CryptoHelpers.kdf1(c0, peerEphemeralPublic)
        val h1 = CryptoHelpers.hash(h0, peerEphemeralPublic)
         val dhEphemStatic = X25519.sharedSecret(staticPrivate.copyBytes(), peerEphemeralPublic)!!
        val kdfR1 = CryptoHelpers.kdf2(c1, dhEphemStatic)
         val c2 = kdfR1.first
         val key1 = kdfR1.second
        wipe(dhEphemStatic)
        val decStatic = CryptoHelpers.aeadOpen(key1, 0uL, packet.copyOfRange(40, 88), h1)
            ?: throw WireGuardError.decryptionFailed
        wipe(c2)
        wipe(h1)
        // decStatic is returned unchecked against any known peer. The caller decides what it
        // matches.
        return HalfHandshake(peerIndex = peerIndex, peerPublicKey = decStatic)
    }
    companion object {
        /**
         * Anonymous handshake initiation parse: a minimal Noise walk that
         * stops after the 48-byte encrypted-static field and returns the
         * initiator's static public key. It doesn't validate timestamps,
         * MAC1, or perform the rest of the chain; the responder's normal
         * `receiveHandshakeInitiation` is the entry for the actual handshake.
         */
        fun parseHandshakeAnon(
            staticPrivate: SecureBuffer,
            staticPublic: ByteArray,
            packet: ByteArray,
            amnezia: AmneziaConfig? = null,
        ): HalfHandshake {
            // The peer key and PSK given here are never read. The member parseHandshakeAnon uses
            // only its own parameters and amnezia.
            return NoiseHandshake(staticPrivate, staticPublic, ByteArray(32), SecureBuffer.allocate(32), amnezia)
                .parseHandshakeAnon(staticPrivate, staticPublic, packet)
        }
    }

}
