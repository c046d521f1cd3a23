package com.CalreZa.KLNEKit.TUN.Packet

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import java.net.InetAddress

/** Parsing, checksum and reassembly rules of TUN/Packet. */
class KLPacketRulesTest {
    private val v4a = InetAddress.getByName("198.18.0.1").address
    private val v4b = InetAddress.getByName("198.18.3.4").address
    private val v6a = InetAddress.getByName("fd12:1:1:1::1").address
    private val v6b = InetAddress.getByName("fd12:1:1:1::9").address

    @Test
    fun checksums() {
        // RFC 1071's example sums to 0xddf2, so its checksum is 0x220d; an odd byte is padded.
        assertEquals(0x220d, KLPacketChecksum.internetChecksum(byteArrayOf(0, 1, 0xf2.toByte(), 3, 0xf4.toByte(), 0xf5.toByte(), 0xf6.toByte(), 0xf7.toByte())))
        assertEquals(KLPacketChecksum.internetChecksum(byteArrayOf(1, 2, 3, 0)), KLPacketChecksum.internetChecksum(byteArrayOf(1, 2, 3)))
        // A header summed with its own checksum in place gives 0.
        val packet = KLUDPIPv4PacketBuilder.build(v4a, 5000, v4b, 53, "abc".toByteArray())
        assertEquals(0, KLPacketChecksum.internetChecksum(packet, 0, 20))
        // Over IPv6 a computed 0 is sent as 0xffff, since 0 would mean "no checksum".
        val segment = ByteArray(10)
        val word = KLPacketChecksum.udpIPv6Checksum(v6a, v6b, segment)
        segment[8] = (word ushr 8).toByte()
        segment[9] = word.toByte()
        assertEquals(0xffff, KLPacketChecksum.udpIPv6Checksum(v6a, v6b, segment))
        // Over IPv4 too, where a 0 would leave the datagram unchecked.
        val segment4 = ByteArray(10)
        val word4 = KLPacketChecksum.udpIPv4Checksum(v4a, v4b, segment4)
        segment4[8] = (word4 ushr 8).toByte()
        segment4[9] = word4.toByte()
        assertEquals(0xffff, KLPacketChecksum.udpIPv4Checksum(v4a, v4b, segment4))
        val tcp = KLTCPIPv6PacketBuilder.build(v6a, 1, v6b, 2, 1L, 0L, 0x02, ByteArray(0))
        assertEquals(0, KLPacketChecksum.tcpIPv6Checksum(v6a, v6b, tcp.copyOfRange(40, tcp.size)))
    }

    @Test
    fun parsing() {
        val udp = KLUDPIPv4PacketBuilder.build(v4a, 5000, v4b, 53, "abcd".toByteArray())
        // Bytes past the total length are ignored; a total length past the bytes is refused.
        assertArrayEquals(udp.copyOfRange(20, udp.size), KLIPv4PacketParser.parse(udp + byteArrayOf(9, 9))!!.payload)
        assertNull(KLIPv4PacketParser.parse(udp.copyOf(udp.size - 1)))
        assertNull(KLIPv4PacketParser.parse(udp.copyOf().also { it[0] = 0x44 }))
        // A fragment of a UDP datagram is not parsed; it must be reassembled first.
        assertNull(KLIPv4PacketParser.parse(udp.copyOf().also { it[6] = 0x20 }))

        // A hop-by-hop header before TCP is skipped.
        val tcp = KLTCPIPv6PacketBuilder.build(v6a, 1000, v6b, 80, 7L, 0L, 0x02, ByteArray(0))
        val withOptions = tcp.copyOfRange(0, 40) + byteArrayOf(6, 0, 1, 4, 0, 0, 0, 0) + tcp.copyOfRange(40, tcp.size)
        withOptions[6] = 0
        withOptions[5] = (withOptions[5] + 8).toByte()
        val parsed = KLIPv6PacketParser.parse(withOptions)!!
        assertEquals(6, parsed.transportProtocol)
        assertEquals(48, parsed.transportOffset)
        assertEquals(1000, KLTCPHeaderParser.parse(parsed.payload)!!.sourcePort)
        assertNull(KLIPv6PacketParser.parse(withOptions.copyOf(60)))

        // The data offset bounds the header: under five words, or past the bytes, is refused.
        val segment = tcp.copyOfRange(40, tcp.size)
        assertNull(KLTCPHeaderParser.parse(segment.copyOf().also { it[12] = 0x40 }))
        assertNull(KLTCPHeaderParser.parse(segment.copyOf().also { it[12] = 0x60 }))
        val withPayload = segment.copyOf().also { it[12] = 0x60 } + byteArrayOf(1, 2, 3, 4, 5)
        assertArrayEquals(byteArrayOf(5), KLTCPHeaderParser.parse(withPayload)!!.payload)
    }

    private fun ipv4Fragments(packet: ByteArray, size: Int): List<ByteArray> =
        (20 until packet.size step size).map { start ->
            val end = minOf(start + size, packet.size)
            val fragment = packet.copyOfRange(0, 20) + packet.copyOfRange(start, end)
            val flags = (if (end < packet.size) 0x2000 else 0) or ((start - 20) / 8)
            fragment[2] = (fragment.size ushr 8).toByte()
            fragment[3] = fragment.size.toByte()
            fragment[6] = (flags ushr 8).toByte()
            fragment[7] = flags.toByte()
            fragment[10] = 0
            fragment[11] = 0
            val sum = KLPacketChecksum.internetChecksum(fragment, 0, 20)
            fragment[10] = (sum ushr 8).toByte()
            fragment[11] = sum.toByte()
            fragment
        }

    @Test
    fun ipv4Reassembly() {
        var now = 0L
        val reassembler = KLIPv4FragmentReassembler(nowNanos = { now }, scheduleSweeps = false)
        val datagram = KLUDPIPv4PacketBuilder.build(v4a, 5000, v4b, 6000, ByteArray(3000) { it.toByte() }, identification = 77)
        val (first, second, third) = ipv4Fragments(datagram, 1480)
        // Out of order, with a repeated fragment, the datagram comes back whole and unchanged.
        assertNull(reassembler.processPacket(third))
        assertNull(reassembler.processPacket(first))
        assertNull(reassembler.processPacket(first))
        assertArrayEquals(datagram, reassembler.processPacket(second))
        assertEquals(0, reassembler.entryCountForTesting)

        // An overlapping fragment drops the whole datagram.
        val overlapping = ipv4Fragments(datagram, 1480)[1].copyOf().also { it[7] = (it[7] - 1).toByte() }
        assertNull(reassembler.processPacket(first))
        assertNull(reassembler.processPacket(overlapping))
        assertEquals(0, reassembler.entryCountForTesting)

        // Fragments older than the timeout are forgotten.
        assertNull(reassembler.processPacket(first))
        now += reassembler.reassemblyTimeoutMillis * 1_000_000L
        assertNull(reassembler.processPacket(second))
        assertNull(reassembler.processPacket(third))

        // Only UDP is reassembled; other fragments and whole packets pass as they are.
        val tcpFragment = first.copyOf().also { it[9] = 6 }
        assertSame(tcpFragment, reassembler.processPacket(tcpFragment))
    }

    @Test
    fun ipv6Reassembly() {
        var now = 0L
        val reassembler = KLIPv6FragmentReassembler(nowNanos = { now }, scheduleSweeps = false)
        val datagram = KLUDPIPv6PacketBuilder.build(v6a, 5000, v6b, 6000, ByteArray(2000) { it.toByte() })
        val body = datagram.copyOfRange(40, datagram.size)
        fun fragment(offset: Int, length: Int, more: Boolean, id: Int = 5): ByteArray {
            val out = datagram.copyOfRange(0, 40) + ByteArray(8) + body.copyOfRange(offset, offset + length)
            out[4] = ((8 + length) ushr 8).toByte()
            out[5] = (8 + length).toByte()
            out[6] = 44
            out[40] = 17
            out[42] = (offset ushr 8).toByte()
            out[43] = (offset or if (more) 1 else 0).toByte()
            out[47] = id.toByte()
            return out
        }
        assertNull(reassembler.processPacket(fragment(1448, body.size - 1448, more = false)))
        assertArrayEquals(datagram, reassembler.processPacket(fragment(0, 1448, more = true)))

        // An atomic fragment (offset 0, no more fragments) only loses its fragment header.
        assertArrayEquals(datagram, reassembler.processPacket(fragment(0, body.size, more = false)))
        // Every fragment but the last carries a multiple of eight bytes.
        assertNull(reassembler.processPacket(fragment(0, 100, more = true)))

        // A datagram that times out is reported with its first fragment.
        var reported: ByteArray? = null
        reassembler.onReassemblyTimeout = { packet, _ -> reported = packet }
        val first = fragment(0, 1448, more = true, id = 6)
        assertNull(reassembler.processPacket(first))
        now += reassembler.reassemblyTimeoutMillis * 1_000_000L
        reassembler.sweepExpiredFragmentsForTesting()
        assertNotNull(reported)
        assertArrayEquals(first, reported)
    }
}
