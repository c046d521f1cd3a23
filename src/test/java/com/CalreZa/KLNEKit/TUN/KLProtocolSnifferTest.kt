package com.CalreZa.KLNEKit.TUN

import com.CalreZa.KLNEKit.TUN.Core.KLTUNManager
import com.CalreZa.KLNEKit.TUN.TCP.KLTUNTCPBackendMode
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.net.InetAddress

/**
 * Sniffing routes by host name: the rules send tls.test and quic.test DIRECT and everything else
 * to REJECT, and the flows below go to a bare loopback address, so only the sniffed name decides.
 */
class KLProtocolSnifferTest {
    private val tun = TestTun()

    private fun startSniffing() {
        TunTestEngine.start(tun, KLTUNTCPBackendMode.LWIP, sniffing = true)
    }

    @After
    fun stop() {
        if (KLTUNManager.isRunning) TunTestEngine.stop()
    }

    private fun quicInitial(serverName: String): ByteArray = checkNotNull(
        KLProtocolSniffer.clientInitialForTesting(
            dcid = byteArrayOf(1, 2, 3, 4, 5, 6, 7, 8),
            packetNumber = 0,
            offset = 0,
            fragment = clientHelloMessage(serverName),
            targetSize = 1200,
        ),
    )

    @Test
    fun tlsAndQuicServerNamesRouteTheFlows() {
        startSniffing()
        val echoPort = TunTestEngine.tcpEcho.localPort
        val named = TunTcpClient(tun, "198.18.0.1", 43000, "127.0.0.1", echoPort)
        named.connect()
        val hello = clientHelloRecord("tls.test")
        named.send(hello)
        assertArrayEquals(hello, named.receive(hello.size))

        val unnamed = TunTcpClient(tun, "198.18.0.1", 43001, "127.0.0.1", echoPort)
        unnamed.connect()
        unnamed.send(clientHelloRecord("other.test"))
        assertTrue(unnamed.closedByPeer())

        val udpPort = TunTestEngine.udpEcho.localPort
        val initial = quicInitial("quic.test")
        tun.send(udpPacket("198.18.0.1", 44000, "127.0.0.1", udpPort, initial))
        val echoed = tun.next { WrittenPacket(it).udp?.destinationPort == 44000 }
        assertNotNull(echoed)
        assertArrayEquals(initial, WrittenPacket(echoed!!).udp!!.payload)

        val refused = udpPacket("198.18.0.1", 44001, "127.0.0.1", udpPort, quicInitial("other.test"))
        tun.send(refused)
        val unreachable = tun.next { WrittenPacket(it).protocol == 1 }
        assertNotNull(unreachable)
        val icmp = WrittenPacket(unreachable!!)
        assertEquals(InetAddress.getByName("198.18.0.1"), icmp.destination)
        assertArrayEquals(byteArrayOf(3, 3), icmp.transport.copyOfRange(0, 2))
    }

    @Test
    fun snifferRules() {
        val record = clientHelloRecord("tls.test")
        assertEquals("tls.test", KLProtocolSniffer.sniffData(record)?.hostname)
        // A ClientHello cut short asks for more bytes instead of guessing.
        assertTrue(KLProtocolSniffer.sniffData(record.copyOf(record.size - 5))!!.needMore)
        assertEquals("web.test", KLProtocolSniffer.sniffData("GET / HTTP/1.1\r\nHost: web.test\r\n\r\n".toByteArray())?.hostname)
        assertNull(KLProtocolSniffer.sniffData(byteArrayOf(0, 1, 2, 3, 4, 5)))

        val initial = quicInitial("quic.test")
        assertTrue(KLProtocolSniffer.isQUIC(initial))
        assertEquals("quic.test", KLProtocolSniffer.serverNameFromQUICInitial(initial))
        // A flipped ciphertext byte fails the AEAD check, so no name is read.
        val tampered = initial.copyOf().also { it[it.size - 1] = (it[it.size - 1].toInt() xor 1).toByte() }
        assertNull(KLProtocolSniffer.serverNameFromQUICInitial(tampered))
        assertFalse(KLProtocolSniffer.isQUIC(byteArrayOf(0x40, 1, 2, 3), 8443))
    }
}
