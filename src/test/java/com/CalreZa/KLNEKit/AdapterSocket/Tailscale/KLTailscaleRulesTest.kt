package com.CalreZa.KLNEKit.AdapterSocket.Tailscale

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The key, disco and packet-filter rules the Tailscale policy rests on. */
class KLTailscaleRulesTest {
    @Test
    fun keysAndControlServerIdentities() {
        val pair = KLTailscaleKey.generate(KLTailscaleKeyType.Node)
        assertArrayEquals(pair.publicRaw, KLTailscaleKey.fromPrivateKey(pair.privateRaw, KLTailscaleKeyType.Node).publicRaw)
        assertArrayEquals(pair.publicRaw, KLTailscaleKey.decodePrefixedHex(pair.publicPrefixedHex))
        assertNull(KLTailscaleKey.decodeHex("zz"))
        // Scheme and host case, a default port and an empty path all name the same server.
        assertEquals(
            KLTailscaleKey.canonicalControlServerIdentity("https://control.example"),
            KLTailscaleKey.canonicalControlServerIdentity("HTTPS://Control.Example:443/"),
        )
        assertFalse(
            KLTailscaleKey.canonicalControlServerIdentity("http://127.0.0.1:8080") ==
                KLTailscaleKey.canonicalControlServerIdentity("http://127.0.0.1:8081"),
        )
    }

    @Test
    fun discoPacketsOpenOnlyForTheirReceiver() {
        val ours = KLTailscaleKey.generate(KLTailscaleKeyType.Disco)
        val theirs = KLTailscaleKey.generate(KLTailscaleKeyType.Disco)
        val ping = KLTailscaleDiscoPing(ByteArray(12) { it.toByte() }, ByteArray(32) { 7 })
        val packet = KLTailscaleDisco.encode(ping, ours.privateRaw, theirs.publicRaw)
        assertTrue(KLTailscaleDisco.isDiscoPacket(packet))

        val decoded = KLTailscaleDisco.decode(packet, theirs.privateRaw)
        assertNotNull(decoded)
        assertEquals(ping, decoded!!.message)
        assertArrayEquals(ours.publicRaw, decoded.senderDiscoPub)
        // Another receiver, a tampered box or an unexpected sender open nothing.
        assertNull(KLTailscaleDisco.decode(packet, ours.privateRaw))
        assertNull(KLTailscaleDisco.decode(packet.copyOf().also { it[it.size - 1] = (it[it.size - 1] + 1).toByte() }, theirs.privateRaw))
        assertNull(KLTailscaleDisco.decode(packet, theirs.privateRaw, null, theirs.publicRaw))

        val pong = KLTailscaleDiscoPong(ping.txID, ByteArray(10) + byteArrayOf(-1, -1, 100, 64, 0, 2), 41641)
        val roundTrip = KLTailscaleDisco.decodeInnerPayload(KLTailscaleDisco.encodeInnerPayload(pong)) as KLTailscaleDiscoPong
        assertEquals("100.64.0.2", roundTrip.srcIPv4())
        assertEquals(41641, roundTrip.srcPort)
    }

    @Test
    fun packetFilterAllowsOnlyMatchingSourcesPortsAndProtocols() {
        val filter = KLTailscalePacketFilter(
            listOf(
                KLTailscalePacketFilterRule(sources = listOf("100.64.0.2/32"), destPorts = "22", destIPs = listOf("100.64.0.1/32")),
                KLTailscalePacketFilterRule(sources = listOf("*"), destPorts = "8000-8010", ipProto = listOf(6)),
            ),
        )
        assertTrue(filter.allows("100.64.0.2", "100.64.0.1", 6, 22))
        assertTrue(filter.allows("100.64.0.2", "100.64.0.1", 17, 22))
        assertFalse(filter.allows("100.64.0.2", "100.64.0.1", 6, 23))
        assertFalse(filter.allows("100.64.0.3", "100.64.0.1", 6, 22))
        assertFalse(filter.allows("100.64.0.2", "100.64.0.9", 6, 22))
        assertTrue(filter.allows("100.64.0.7", "100.64.0.1", 6, 8010))
        assertFalse(filter.allows("100.64.0.7", "100.64.0.1", 17, 8005))
        assertTrue(filter.allowsV4(byteArrayOf(100, 64, 0, 2), byteArrayOf(100, 64, 0, 1), 6, 22))
        assertFalse(KLTailscalePacketFilter(emptyList()).allows("100.64.0.2", "100.64.0.1", 6, 22))
    }

    @Test
    fun capabilityOnlyDestinationsOpenNoHost() {
        val filter = KLTailscalePacketFilter(
            listOf(KLTailscalePacketFilterRule(sources = listOf("*"), destPorts = "22", destIPs = listOf("cap:example"))),
        )
        assertFalse(filter.allows("100.64.0.2", "100.64.0.1", 6, 22))
    }

    @Test
    fun destinationRangeAcross128IsKept() {
        val filter = KLTailscalePacketFilter(
            listOf(KLTailscalePacketFilterRule(sources = listOf("*"), destPorts = "80", destIPs = listOf("100.0.0.0-200.0.0.0"))),
        )
        assertTrue(filter.allows("100.64.0.2", "150.0.0.1", 6, 80))
        assertFalse(filter.allows("100.64.0.2", "201.0.0.1", 6, 80))
    }

    @Test
    fun stunReadsAnIPv6XorMappedAddressWithoutAnExpectedTransactionId() {
        val txID = ByteArray(12) { (it + 1).toByte() }
        val key = byteArrayOf(0x21, 0x12, 0xA4.toByte(), 0x42) + txID
        val address = byteArrayOf(0x20, 0x01, 0x0d, 0xb8.toByte()) + ByteArray(11) + byteArrayOf(1)
        val port = 41641 xor 0x2112
        val response = byteArrayOf(0x01, 0x01, 0, 24) + key +
            byteArrayOf(0, 0x20, 0, 20, 0, 2, (port ushr 8).toByte(), port.toByte()) +
            ByteArray(16) { (address[it].toInt() xor key[it].toInt()).toByte() }
        val result = KLTailscaleSTUNClient.parseResponse(response)
        assertEquals("2001:db8::1", result?.address)
        assertEquals(41641, result?.port)
    }
}
