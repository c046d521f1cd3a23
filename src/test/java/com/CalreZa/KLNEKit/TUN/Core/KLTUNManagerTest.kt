package com.CalreZa.KLNEKit.TUN.Core

import com.CalreZa.KLNEKit.TUN.TestTun
import com.CalreZa.KLNEKit.TUN.TunTcpClient
import com.CalreZa.KLNEKit.TUN.TunTestEngine
import com.CalreZa.KLNEKit.TUN.WrittenPacket
import com.CalreZa.KLNEKit.TUN.TCP.KLTUNTCPBackendMode
import com.CalreZa.KLNEKit.TUN.dnsAnswerAddress
import com.CalreZa.KLNEKit.TUN.dnsQuery
import com.CalreZa.KLNEKit.TUN.icmpEchoRequest
import com.CalreZa.KLNEKit.TUN.udpPacket
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.Parameterized
import java.net.InetAddress

/**
 * The TUN packet path through KLTUNManager with each TCP backend: DNS to the TUN's DNS gets a
 * fake-IP answer, TCP and UDP to that fake IP reach loopback echo servers through DIRECT, and an
 * ICMP echo is answered; IPv4 and IPv6 alike.
 */
@RunWith(Parameterized::class)
class KLTUNManagerTest(private val mode: KLTUNTCPBackendMode) {
    companion object {
        @JvmStatic
        @Parameterized.Parameters(name = "{0}")
        fun modes() = listOf(arrayOf<Any>(KLTUNTCPBackendMode.LWIP), arrayOf<Any>(KLTUNTCPBackendMode.KOTLIN_SHIM_FOR_TESTS))
    }

    private val tun = TestTun()

    @Before
    fun start() {
        TunTestEngine.start(tun, mode)
    }

    @After
    fun stop() {
        TunTestEngine.stop()
    }

    @Test
    fun dnsTcpUdpAndIcmpCrossTheTun() {
        for ((client, dnsServer, type) in listOf(
            Triple("198.18.0.1", "198.18.0.2", 1),
            Triple("fd12:1:1:1::1", "fd12:1:1:1::2", 28),
        )) {
            tun.send(udpPacket(client, 40053, dnsServer, 53, dnsQuery("echo.test", type)))
            val answer = tun.next { WrittenPacket(it).udp?.destinationPort == 40053 }
            assertNotNull("no DNS answer to $client", answer)
            val fakeIP = dnsAnswerAddress(WrittenPacket(answer!!).udp!!.payload, type)!!.hostAddress
            assertEquals(true, KLTUNManager.isRunning)

            val tcp = TunTcpClient(tun, client, 41000, fakeIP, TunTestEngine.tcpEcho.localPort)
            tcp.connect()
            tcp.send("hello through the tun".toByteArray())
            assertArrayEquals("hello through the tun".toByteArray(), tcp.receive(21))

            val udpPort = TunTestEngine.udpEcho.localPort
            tun.send(udpPacket(client, 42000, fakeIP, udpPort, "datagram".toByteArray()))
            val reply = tun.next { WrittenPacket(it).udp?.let { u -> u.destinationPort == 42000 && u.sourcePort == udpPort } == true }
            assertNotNull("no UDP echo to $client", reply)
            assertEquals(InetAddress.getByName(fakeIP), WrittenPacket(reply!!).source)
            assertArrayEquals("datagram".toByteArray(), WrittenPacket(reply).udp!!.payload)

            tun.send(icmpEchoRequest(client, fakeIP, 7, "ping".toByteArray()))
            val echoReply = tun.next { WrittenPacket(it).protocol.let { p -> p == 1 || p == 58 } }
            assertNotNull("no ICMP echo reply to $client", echoReply)
            val icmp = WrittenPacket(echoReply!!)
            assertEquals(InetAddress.getByName(client), icmp.destination)
            assertEquals(if (type == 1) 0 else 129, icmp.transport[0].toInt() and 0xff)
        }
    }

    @Test
    fun aClientSequenceThatWrapsPast32BitsKeepsFlowing() {
        tun.send(udpPacket("198.18.0.1", 40054, "198.18.0.2", 53, dnsQuery("echo.test", 1)))
        val answer = checkNotNull(tun.next { WrittenPacket(it).udp?.destinationPort == 40054 })
        val fakeIP = dnsAnswerAddress(WrittenPacket(answer).udp!!.payload, 1)!!.hostAddress
        // The client starts 16 octets below 2^32, so its first data wraps and the second is sent at 1.
        val tcp = TunTcpClient(tun, "198.18.0.1", 41001, fakeIP, TunTestEngine.tcpEcho.localPort, seq = 0xFFFFFFF0L)
        tcp.connect()
        tcp.send("sixteen octets!!".toByteArray())
        tcp.send("wrapped".toByteArray())
        assertArrayEquals("sixteen octets!!wrapped".toByteArray(), tcp.receive(23))
    }
}
