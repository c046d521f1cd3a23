package com.CalreZa.KLNEKit.DNS

import com.CalreZa.KLNEKit.DNS.DNSTestSupport.ask
import com.CalreZa.KLNEKit.DNS.DNSTestSupport.startEngine
import com.CalreZa.KLNEKit.Manager.KLRunManager
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

/** The DNS wire format, and the cache and fallback rules of the local DNS server. */
class KLDNSRulesTest {
    @After
    fun stop() = KLRunManager.stop()

    private fun bytes(vararg values: Int) = ByteArray(values.size) { values[it].toByte() }

    // www.test -> CNAME cdn.test (compressed) -> A 192.0.2.5, and optionally an AAAA for cdn.test.
    private fun cnameResponse(withAAAA: Boolean): ByteArray {
        val header = bytes(0x01, 0x02, 0x81, 0x80, 0, 1, 0, if (withAAAA) 3 else 2, 0, 0, 0, 0)
        val question = bytes(3, 'w'.code, 'w'.code, 'w'.code, 4, 't'.code, 'e'.code, 's'.code, 't'.code, 0, 0, 1, 0, 1)
        val cname = bytes(0xC0, 0x0C, 0, 5, 0, 1, 0, 0, 1, 0x2C, 0, 6, 3, 'c'.code, 'd'.code, 'n'.code, 0xC0, 0x10)
        val a = bytes(0xC0, 0x26, 0, 1, 0, 1, 0, 0, 0, 60, 0, 4, 192, 0, 2, 5)
        val aaaa = bytes(0xC0, 0x26, 0, 28, 0, 1, 0, 0, 0, 60, 0, 16, 0x20, 0x01, 0x0d, 0xb8, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 5)
        return header + question + cname + a + (if (withAAAA) aaaa else ByteArray(0))
    }

    @Test
    fun wireFormatReadsCompressedNamesAndEncodesQuestions() {
        val response = KLDNSObject(cnameResponse(withAAAA = false))
        assertEquals(KLDNSObjectType.Response, response.type)
        assertEquals(0x0102, response.idNum())
        assertEquals("www.test", response.questions.single().qname)
        val (cname, a) = response.answers!!
        assertEquals(5, cname.atype)
        assertEquals("cdn.test", cname.data)
        assertEquals(300, cname.ttl)
        assertEquals("cdn.test", a.ofDomain)
        assertEquals("192.0.2.5", a.data)

        // A query the engine builds parses back to its question.
        val query = KLDNSObject(KLDNSObject("Mixed.Test", true).toData())
        assertEquals(KLDNSObjectType.Query, query.type)
        assertEquals("mixed.test", query.questions.single().qname.lowercase())
        assertEquals(28, query.questions.single().qtype)

        // A label over 63 bytes is refused: the question carries the root name instead.
        assertArrayEquals(bytes(0, 0, 1, 0, 1), KLDNSQuestion("a".repeat(64) + ".test").toData(false))
        // A question name may not be a compression pointer.
        assertTrue(runCatching { KLDNSQuestion(bytes(0xC0, 0x0C, 0, 1, 0, 1)) }.isFailure)
    }

    @Test
    fun ipv6FilterDropsOnlyAAAAAnswers() {
        val plain = cnameResponse(withAAAA = false)
        assertSame(plain, KLDNSIPv6Filter.withoutIPv6(plain))
        val filtered = KLDNSObject(KLDNSIPv6Filter.withoutIPv6(cnameResponse(withAAAA = true))!!)
        assertEquals(listOf(5, 1), filtered.answers!!.map { it.atype })
        assertEquals("192.0.2.5", filtered.answers!![1].data)
    }

    @Test
    fun cacheKeepsShortAnswersAMinuteAndNegativeAnswersTheirSOATime() {
        val upstream = DNSTestSupport.Upstream()
        upstream.ttl = 5
        upstream.addresses["short.test"] = "192.0.2.50"
        upstream.nxdomain.add("missing.test")
        val dnsPort = startEngine("dns-server = 127.0.0.1:${upstream.serveUDP()}")

        // The client gets the upstream's TTL, the cache keeps the answer for at least 60 s.
        assertEquals(listOf(5), ask(dnsPort, "short.test")!!.ttls)
        waitFor { KLDNSManager.recordForTesting("short.test") != null }
        assertEquals(60, KLDNSManager.recordForTesting("short.test")!!.ttl)

        // NXDOMAIN with an SOA is cached for the SOA's minimum and answered from the cache.
        assertEquals(3, ask(dnsPort, "missing.test")!!.rcode)
        waitFor { KLDNSManager.recordForTesting("missing.test")?.nxdomain == true }
        assertEquals(3, ask(dnsPort, "missing.test")!!.rcode)
        assertEquals(1, upstream.asked("missing.test"))
        assertEquals(120, KLDNSManager.recordForTesting("missing.test")!!.ttl)
    }

    @Test
    fun failedUpstreamsFallBack() {
        val silent = DNSTestSupport.Upstream().apply { silent = true }
        val failing = DNSTestSupport.Upstream().apply { servfail.add("either.test"); servfail.add("nowhere.test") }
        val good = DNSTestSupport.Upstream().apply {
            addresses["either.test"] = "192.0.2.60"
            addresses["late.test"] = "192.0.2.61"
        }
        val silentPort = silent.serveUDP()
        val failingPort = failing.serveUDP()
        val dnsPort = startEngine("dns-server = 127.0.0.1:$failingPort, 127.0.0.1:${good.serveUDP()}")
        // A SERVFAIL from one upstream loses to an answer from another.
        assertEquals(listOf("192.0.2.60"), ask(dnsPort, "either.test")!!.addresses)
        assertEquals(1, failing.asked("either.test"))
        // When every upstream fails, the failure reaches the client.
        good.servfail.add("nowhere.test")
        val failed = ask(dnsPort, "nowhere.test")!!
        assertEquals(2, failed.rcode)

        // An upstream that never answers times out, and the fallback pool answers instead.
        val fallbackPort = startEngine(
            "dns-server = 127.0.0.1:$silentPort\n" +
                "fallback-dns-server = 127.0.0.1:${good.serveUDP()}",
        )
        assertEquals(listOf("192.0.2.61"), ask(fallbackPort, "late.test", timeoutMillis = 15_000)!!.addresses)
        assertEquals(1, silent.asked("late.test"))
    }

    private fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            assertTrue("condition not met in time", System.currentTimeMillis() < deadline)
            Thread.sleep(50)
        }
    }
}
