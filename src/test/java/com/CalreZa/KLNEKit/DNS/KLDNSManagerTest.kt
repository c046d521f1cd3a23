package com.CalreZa.KLNEKit.DNS

import com.CalreZa.KLNEKit.AdapterSocket.Factory.KLPolicyTestResult
import com.CalreZa.KLNEKit.AdapterSocket.Factory.KLPolicyTester
import com.CalreZa.KLNEKit.DNS.DNSTestSupport.ask
import com.CalreZa.KLNEKit.DNS.DNSTestSupport.startEngine
import com.CalreZa.KLNEKit.Manager.KLPolicyManager
import com.CalreZa.KLNEKit.Manager.KLRunManager
import com.CalreZa.KLNEKit.Network.KLEXTLSSocket
import com.CalreZa.KLNEKit.Network.Ping.KLCommandICMPPingOutput
import com.CalreZa.KLNEKit.Network.Ping.KLPingManager
import com.CalreZa.KLNEKit.Network.Ping.KLPingResult
import com.CalreZa.KLNEKit.Network.Ping.KLPingResultType
import com.CalreZa.KLNEKit.Network.Ping.KLSystemCommandICMPPingProvider
import com.CalreZa.KLNEKit.Network.Ping.KLTcpPing
import com.CalreZa.KLNEKit.Utils.KLUtils
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import javax.net.ssl.HttpsURLConnection

/**
 * The DNS jobs through the engine as KLRunManager starts it, against test upstreams on loopback:
 * the local DNS server with its cache, hosts and optimistic answers; the upstream transports; fake
 * IP; the engine's own lookups; the ping tests and the policy latency test.
 */
class KLDNSManagerTest {
    @After
    fun stop() = KLRunManager.stop()

    @Test
    fun localServerAnswersFromUpstreamCacheHostsAndOptimistically() {
        val upstream = DNSTestSupport.Upstream()
        upstream.addresses["a.test"] = "192.0.2.10"
        upstream.addresses["opt.test"] = "192.0.2.20"
        val dnsPort = startEngine(
            "dns-server = 127.0.0.1:${upstream.serveUDP()}",
            "[Host]\nstatic.test = 198.51.100.7",
        )

        val first = ask(dnsPort, "a.test")!!
        assertEquals(listOf("192.0.2.10"), first.addresses)
        assertEquals((("a.test".hashCode() and 0x7FFF) + 1), first.id)
        // The second answer comes from the cache: the upstream is not asked again.
        waitFor { KLDNSManager.recordForTesting("a.test") != null }
        assertEquals(listOf("192.0.2.10"), ask(dnsPort, "a.test")!!.addresses)
        assertEquals(1, upstream.asked("a.test"))

        // A [Host] mapping is answered locally.
        assertEquals(listOf("198.51.100.7"), ask(dnsPort, "static.test")!!.addresses)
        assertEquals(0, upstream.asked("static.test"))

        // An expired record is still served while it is looked up again in the background.
        assertEquals(listOf("192.0.2.20"), ask(dnsPort, "opt.test")!!.addresses)
        waitFor { KLDNSManager.recordForTesting("opt.test") != null }
        upstream.addresses["opt.test"] = "192.0.2.21"
        assertTrue(KLDNSManager.expireRecordForTesting("opt.test", 10))
        assertEquals(listOf("192.0.2.20"), ask(dnsPort, "opt.test")!!.addresses)
        waitFor { KLDNSManager.recordForTesting("opt.test")?.ips == listOf("192.0.2.21") }
        assertEquals(listOf("192.0.2.21"), ask(dnsPort, "opt.test")!!.addresses)
    }

    @Test
    fun upstreamsOverTcpTlsAndHttps() {
        val upstream = DNSTestSupport.Upstream()
        upstream.addresses["tcp.test"] = "192.0.2.31"
        upstream.addresses["tls.test"] = "192.0.2.32"
        upstream.addresses["https.test"] = "192.0.2.33"

        var dnsPort = startEngine("dns-server = tcp://127.0.0.1:${upstream.serveStream()}")
        assertEquals(listOf("192.0.2.31"), ask(dnsPort, "tcp.test")!!.addresses)

        dnsPort = startEngine(
            "encrypted-dns-server = tls://127.0.0.1:${upstream.serveStream(DNSTestSupport.tls)}\n" +
                "encrypted-dns-skip-cert-verification = true",
        )
        assertEquals(listOf("192.0.2.32"), ask(dnsPort, "tls.test")!!.addresses)

        // The DoH server's certificate is trusted through the default HTTPS socket factory.
        val defaultFactory = HttpsURLConnection.getDefaultSSLSocketFactory()
        HttpsURLConnection.setDefaultSSLSocketFactory(DNSTestSupport.tls.socketFactory)
        try {
            dnsPort = startEngine("encrypted-dns-server = https://127.0.0.1:${upstream.serveHTTPS(DNSTestSupport.tls)}/dns-query")
            assertEquals(listOf("192.0.2.33"), ask(dnsPort, "https.test")!!.addresses)
        } finally {
            HttpsURLConnection.setDefaultSSLSocketFactory(defaultFactory)
        }
        assertEquals(1, upstream.asked("tcp.test"))
        assertEquals(1, upstream.asked("tls.test"))
        assertEquals(1, upstream.asked("https.test"))
    }

    @Test
    fun fakeIPAnswersMapBackAndSpareAlwaysRealNames() {
        val upstream = DNSTestSupport.Upstream()
        startEngine("dns-server = 127.0.0.1:${upstream.serveUDP()}\nipv6 = true\nalways-real-ip = *.real.test")

        val fake = DNSTestSupport.parse(KLFakeDNSManager.fakeDNSRecordForDNSRequest(DNSTestSupport.query("hijacked.test"))!!)
        val address = fake.addresses.single()
        assertTrue(address, address.startsWith("198.18."))
        assertEquals("hijacked.test", KLFakeDNSManager.domainOfFakeIP(address))
        assertEquals(address, KLFakeDNSManager.fakeIPForName("hijacked.test", false))
        // The same name keeps its address.
        assertEquals(listOf(address), DNSTestSupport.parse(KLFakeDNSManager.fakeDNSRecordForDNSRequest(DNSTestSupport.query("hijacked.test"))!!).addresses)

        assertNull(KLFakeDNSManager.fakeDNSRecordForDNSRequest(DNSTestSupport.query("www.real.test")))

        val fake6 = DNSTestSupport.parse(KLFakeDNSManager.fakeDNSRecordForDNSRequest(DNSTestSupport.query("hijacked.test", 28))!!)
        val address6 = fake6.addresses.single()
        assertTrue(address6, KLUtils.canonicalIPKey(address6).startsWith("fd12:1:1:1:898:"))
        assertEquals("hijacked.test", KLFakeDNSManager.domainOfFakeIP(address6))
        // DNS to the TUN's own resolver addresses is hijacked, other servers are not.
        assertTrue(KLFakeDNSManager.needFakeDNS("198.18.0.2", 53))
        assertTrue(KLFakeDNSManager.needFakeDNS(KLUtils.canonicalIPKey("fd12:1:1:1::2"), 53))
        assertFalse(KLFakeDNSManager.needFakeDNS("127.0.0.1", 53))
    }

    @Test
    fun engineLookupResolvesThroughUpstreamThenCache() {
        val upstream = DNSTestSupport.Upstream()
        upstream.addresses["engine.test"] = "192.0.2.40"
        startEngine("dns-server = 127.0.0.1:${upstream.serveUDP()}")

        fun lookup(): Triple<Boolean, Boolean, List<String>> {
            val result = CompletableFuture<Triple<Boolean, Boolean, List<String>>>()
            KLDNSManager.query("engine.test", KLDNSRecordType.IPv4) { success, cached, ips, _ -> result.complete(Triple(success, cached, ips)) }
            return result.get(10, TimeUnit.SECONDS)
        }
        assertEquals(Triple(true, false, listOf("192.0.2.40")), lookup())
        waitFor { KLDNSManager.recordForTesting("engine.test") != null }
        assertEquals(Triple(true, true, listOf("192.0.2.40")), lookup())
        assertEquals(1, upstream.asked("engine.test"))
    }

    @Test
    fun tcpAndIcmpPingReportLatencyOrFailure() {
        ServerSocket(0, 50, DNSTestSupport.loopback).use { server ->
            val open = CompletableFuture<KLPingResult>()
            KLPingManager.tcpPing("127.0.0.1", server.localPort, 3000) { open.complete(it) }
            assertEquals(KLPingResultType.OK, open.get(5, TimeUnit.SECONDS).type)
            assertTrue(KLTcpPing.ping("127.0.0.1", server.localPort, 3000) >= 0)
        }
        val closedPort = DNSTestSupport.freePort()
        assertEquals(KLPingResult(KLPingResultType.NotReachable, -1), KLPingManager.tcpPing("127.0.0.1", closedPort, 3000))

        // The system ping provider reads the round trip from the command's output.
        val commands = ArrayList<List<String>>()
        KLPingManager.icmpProvider = KLSystemCommandICMPPingProvider { command, _ ->
            commands.add(command)
            KLCommandICMPPingOutput(
                0,
                "PING 127.0.0.1 (127.0.0.1) 56(84) bytes of data.\n" +
                    "64 bytes from 127.0.0.1: icmp_seq=1 ttl=64 time=12.6 ms\n\n" +
                    "--- 127.0.0.1 ping statistics ---\n1 packets transmitted, 1 received, 0% packet loss, time 0ms\n",
            )
        }
        val icmp = CompletableFuture<KLPingResult>()
        KLPingManager.icmpPing("127.0.0.1", 2000) { icmp.complete(it) }
        assertEquals(KLPingResult(KLPingResultType.OK, 13), icmp.get(5, TimeUnit.SECONDS))
        assertTrue(commands.single().contains("127.0.0.1"))
        KLPingManager.resetICMPProvider()
    }

    @Test
    fun policyTestTimesAnHttpsRequestThroughThePolicy() {
        val server = HttpsServer.create(InetSocketAddress(DNSTestSupport.loopback, 0), 0)
        server.httpsConfigurator = HttpsConfigurator(DNSTestSupport.tls)
        server.createContext("/generate_204") { exchange ->
            exchange.sendResponseHeaders(204, -1)
            exchange.close()
        }
        server.start()
        // The policy reaches the server through the engine's own SOCKS5 listener.
        val socksPort = DNSTestSupport.freePort()
        startEngine("", "[Proxy]\nLoop = socks5, 127.0.0.1, $socksPort", socksPort)
        val policy = KLPolicyManager.oriPolicies.single { it.name == "Loop" }
        // The probe's TLS trusts the test certificate.
        val contexts = KLEXTLSSocket.sharedContexts
        val saved = listOf(0, 2).associateWith { contexts[it] }
        saved.keys.forEach { contexts[it] = DNSTestSupport.tls }
        try {
            fun test(url: String): KLPolicyTestResult {
                val result = CompletableFuture<KLPolicyTestResult>()
                KLPolicyTester.testPolicy(policy, null, url, 5.0) { result.complete(it) }
                return result.get(20, TimeUnit.SECONDS)
            }
            val passed = test("https://127.0.0.1:${server.address.port}/generate_204")
            assertTrue(passed.error, passed.success)
            assertEquals(204, passed.statusCode)
            assertTrue(passed.durationMillis!! >= 0)

            val refused = test("https://127.0.0.1:${DNSTestSupport.freePort()}/generate_204")
            assertFalse(refused.success)
            assertNull(refused.durationMillis)
            assertEquals("The test URL must be an https:// address.", test("http://127.0.0.1/").error)
        } finally {
            saved.forEach { (key, context) -> if (context == null) contexts.remove(key) else contexts[key] = context }
            server.stop(0)
        }
    }

    private fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            assertTrue("condition not met in time", System.currentTimeMillis() < deadline)
            Thread.sleep(50)
        }
    }
}
