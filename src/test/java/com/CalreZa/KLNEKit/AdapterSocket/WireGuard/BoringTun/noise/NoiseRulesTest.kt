package com.CalreZa.KLNEKit.AdapterSocket.WireGuard.BoringTun.noise

import com.CalreZa.KLNEKit.AdapterSocket.WireGuard.BoringTun.amnezia.AmneziaConfig
import com.CalreZa.KLNEKit.AdapterSocket.WireGuard.BoringTun.amnezia.AmneziaConfigKt
import com.CalreZa.KLNEKit.AdapterSocket.WireGuard.BoringTun.crypto.SecureBuffer
import com.CalreZa.KLNEKit.AdapterSocket.WireGuard.BoringTun.crypto.X25519
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The Noise_IKpsk2 handshake, session and key rules the WireGuard policies rest on. */
class NoiseRulesTest {
    private val initiatorKey = X25519.generatePrivateKey()
    private val responderKey = X25519.generatePrivateKey()
    private val psk = ByteArray(32) { it.toByte() }

    private fun tunnel(own: ByteArray, peer: ByteArray, presharedKey: ByteArray? = psk, amnezia: AmneziaConfig? = null) =
        NoiseTunnel(
            SecureBuffer.copy(own), X25519.publicKey(own), X25519.publicKey(peer),
            presharedKey?.let { SecureBuffer.copy(it) }, 0, 1u, null, amnezia,
        )

    private fun network(result: TunnelResult): ByteArray = (result as TunnelResult.WriteToNetwork).data

    /** Runs a full handshake; returns the two tunnels and the initiator's first transport packet. */
    private fun handshake(initiator: NoiseTunnel, responder: NoiseTunnel): ByteArray {
        val buffer = ByteArray(2048)
        val initiation = network(initiator.forceHandshake(buffer))
        val response = network(responder.decapsulate("i", initiation, buffer))
        return network(initiator.decapsulate("r", response, buffer))
    }

    private fun ipv4Packet(payload: String): ByteArray {
        val body = payload.toByteArray()
        val packet = ByteArray(20 + body.size)
        packet[0] = 0x45
        packet[2] = (packet.size ushr 8).toByte(); packet[3] = packet.size.toByte()
        packet[9] = 17
        body.copyInto(packet, 20)
        return packet
    }

    @Test
    fun handshakeAgreesOnKeysAndCarriesData() {
        val initiator = tunnel(initiatorKey, responderKey)
        val responder = tunnel(responderKey, initiatorKey)
        val keepalive = handshake(initiator, responder)
        assertTrue(responder.decapsulate("i", keepalive, ByteArray(2048)) is TunnelResult.Done)

        val packet = ipv4Packet("hello")
        val sealed = network(initiator.encapsulate(packet, ByteArray(2048)))
        val opened = responder.decapsulate("i", sealed, ByteArray(2048))
        assertArrayEquals(packet, (opened as TunnelResult.WriteToTunnelV4).data)
        // The same transport packet again is a replay.
        assertTrue(responder.decapsulate("i", sealed, ByteArray(2048)) is TunnelResult.Err)
    }

    @Test
    fun handshakeFailsForAnUnknownKeyOrAnotherPresharedKey() {
        val stranger = X25519.generatePrivateKey()
        val buffer = ByteArray(2048)
        val fromStranger = network(tunnel(stranger, responderKey).forceHandshake(buffer))
        assertTrue(tunnel(responderKey, initiatorKey).decapsulate("s", fromStranger, buffer) is TunnelResult.Err)

        val initiator = tunnel(initiatorKey, responderKey, presharedKey = ByteArray(32) { 9 })
        val responder = tunnel(responderKey, initiatorKey)
        val response = network(responder.decapsulate("i", network(initiator.forceHandshake(buffer)), buffer))
        assertTrue(initiator.decapsulate("r", response, buffer) is TunnelResult.Err)
    }

    @Test
    fun aReplayedInitiationIsRefusedByItsTimestamp() {
        val buffer = ByteArray(2048)
        val initiation = network(tunnel(initiatorKey, responderKey).forceHandshake(buffer))
        val responder = tunnel(responderKey, initiatorKey)
        assertTrue(responder.decapsulate("i", initiation, buffer) is TunnelResult.WriteToNetwork)
        assertTrue(responder.decapsulate("i", initiation, buffer) is TunnelResult.Err)
    }

    @Test
    fun keysAndCountersFollowTheRules() {
        // A low-order peer point gives an all-zero shared secret, which is refused.
        assertNull(X25519.sharedSecret(initiatorKey, ByteArray(32)))
        assertArrayEquals(
            X25519.sharedSecret(initiatorKey, X25519.publicKey(responderKey)),
            X25519.sharedSecret(responderKey, X25519.publicKey(initiatorKey)),
        )

        val window = CounterValidator()
        assertTrue(window.markReceived(2000))
        assertTrue(window.willAccept(1000))
        assertFalse(window.willAccept(976))
        assertFalse(window.markReceived(2000))
        assertEquals(2001L, window.nextCounter)
    }

    @Test
    fun aCounterSeenBeforeTheWindowMovedIsStillAReplay() {
        val window = CounterValidator()
        for (counter in 1L..100L) assertTrue(window.markReceived(counter))
        // Counter 30 sits 70 below the highest, in the bitmap's second word.
        assertFalse(window.markReceived(30))
    }

    @Test
    fun amneziaHeadersReplaceTheMessageTypes() {
        val config = AmneziaConfig.create(
            0, 0, 0, intArrayOf(0, 0, 0, 0), listOf("1000", "2000-2100", "3000", "4000"), emptyList(),
        )!!
        assertEquals(1000L, AmneziaConfigKt.amneziaHeaderValue(config, 1))
        assertTrue(AmneziaConfigKt.amneziaHeaderMatches(config, 2, 2050))
        assertFalse(AmneziaConfigKt.amneziaHeaderMatches(config, 2, 2))
        assertEquals(4L, AmneziaConfigKt.amneziaHeaderValue(null, 4))
        // Overlapping header ranges make classification ambiguous and are rejected.
        assertNull(AmneziaConfig.create(0, 0, 0, intArrayOf(0, 0, 0, 0), listOf("10-20", "15", "30", "40"), emptyList()))

        val initiator = tunnel(initiatorKey, responderKey, amnezia = config)
        val buffer = ByteArray(2048)
        val initiation = network(initiator.forceHandshake(buffer))
        assertEquals(1000u, DataExtensions.readUInt32LE(initiation, 0))
        // A plain WireGuard responder does not take the obfuscated initiation.
        assertTrue(tunnel(responderKey, initiatorKey).decapsulate("i", initiation, buffer) is TunnelResult.Err)
        assertTrue(tunnel(responderKey, initiatorKey, amnezia = config).decapsulate("i", initiation, buffer) is TunnelResult.WriteToNetwork)
    }
}
