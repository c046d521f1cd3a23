package com.CalreZa.KLNEKit.TUN.Core

import com.CalreZa.KLNEKit.TUN.TestTun
import com.CalreZa.KLNEKit.TUN.TunTestEngine
import com.CalreZa.KLNEKit.TUN.WrittenPacket
import com.CalreZa.KLNEKit.TUN.TCP.KLTUNTCPBackendMode
import com.CalreZa.KLNEKit.TUN.dnsQuery
import com.CalreZa.KLNEKit.TUN.udpPacket
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import java.net.InetAddress

/** The checks KLTUNManager applies to packets before any job sees them. */
class KLTUNManagerRulesTest {
    private val tun = TestTun()

    private fun start(ipv6Enabled: Boolean = true) {
        TunTestEngine.start(tun, KLTUNTCPBackendMode.KOTLIN_SHIM_FOR_TESTS, ipv6Enabled)
    }

    @After
    fun stop() {
        TunTestEngine.stop()
    }

    private fun answeredPort(port: Int, timeoutMillis: Long = 5_000) =
        tun.next(timeoutMillis) { WrittenPacket(it).udp?.destinationPort == port }

    @Test
    fun udpChecksumsGateTheDatagrams() {
        start()
        // IPv4 may omit the checksum (0); a wrong checksum is dropped; IPv6 must carry one.
        tun.send(udpPacket("198.18.0.1", 40100, "198.18.0.2", 53, dnsQuery("echo.test", 1)).also { it[26] = 0; it[27] = 0 })
        tun.send(udpPacket("198.18.0.1", 40101, "198.18.0.2", 53, dnsQuery("echo.test", 1)).also { it[30] = (it[30] + 1).toByte() })
        tun.send(udpPacket("fd12:1:1:1::1", 40102, "fd12:1:1:1::2", 53, dnsQuery("echo.test", 28)).also { it[46] = 0; it[47] = 0 })

        assertNotNull(answeredPort(40100))
        assertNull(answeredPort(40101, 1_000))
        assertNull(answeredPort(40102, 1_000))
        assertEquals(2L, KLTUNManager.diagnosticsSnapshot().droppedPackets)
    }

    @Test
    fun ipv6IsDroppedWhileDisabled() {
        start(ipv6Enabled = false)
        tun.send(udpPacket("fd12:1:1:1::1", 40103, "fd12:1:1:1::2", 53, dnsQuery("echo.test", 28)))
        tun.send(udpPacket("198.18.0.1", 40104, "198.18.0.2", 53, dnsQuery("echo.test", 1)))

        assertNotNull(answeredPort(40104))
        assertNull(answeredPort(40103, 1_000))
    }

    @Test
    fun anIncompleteIPv6DatagramIsAnsweredWithTimeExceeded() {
        start()
        val saved = KLTUNManager.ipv6ReassemblyTimeoutMillisForTesting
        KLTUNManager.ipv6ReassemblyTimeoutMillisForTesting = 100
        try {
            val client = InetAddress.getByName("fd12:1:1:1::1").address
            val server = InetAddress.getByName("fd12:1:1:1::2").address
            // First fragment of a UDP datagram (more fragments set), whose rest never comes.
            val fragment = ByteArray(40 + 8 + 16)
            fragment[0] = 0x60
            fragment[5] = 24
            fragment[6] = 44
            fragment[7] = 64
            client.copyInto(fragment, 8)
            server.copyInto(fragment, 24)
            fragment[40] = 17
            fragment[43] = 1
            fragment[47] = 9
            tun.send(fragment)

            val reply = tun.next { WrittenPacket(it).protocol == 58 }
            assertNotNull(reply)
            val packet = WrittenPacket(reply!!)
            assertEquals(InetAddress.getByAddress(client), packet.destination)
            assertArrayEquals(byteArrayOf(3, 1), packet.transport.copyOfRange(0, 2))
            assertArrayEquals(fragment, packet.transport.copyOfRange(8, 8 + fragment.size))
        } finally {
            KLTUNManager.ipv6ReassemblyTimeoutMillisForTesting = saved
        }
    }
}
