package com.CalreZa.KLNEKit.Manager

import com.CalreZa.KLNEKit.Configurations.KLConfiguration
import com.CalreZa.KLNEKit.Configurations.Rules.KLRule
import com.CalreZa.KLNEKit.Configurations.Rules.KLRuleType
import com.CalreZa.KLNEKit.Network.KLConnectSession
import com.CalreZa.KLNEKit.Utils.KLASN
import com.CalreZa.KLNEKit.Utils.KLGEOIP
import java.io.File
import java.nio.file.Files
import java.util.concurrent.atomic.AtomicInteger
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class KLRuleManagerTest {
    private val dir: File = Files.createTempDirectory("kl-rules").toFile()

    @After
    fun tearDown() {
        KLRuleManager.setUserRules(emptyList())
        KLRuleManager.reloadWithRules(emptyList())
        KLRuleManager.setRuleSetTmp("")
        KLPolicyManager.reloadWithPolicies(emptyList(), emptyList())
    }

    private fun load(rules: String, extra: String = "") {
        val configuration = KLConfiguration(
            content = """
                [Proxy]
                UP = socks5, 127.0.0.1, 1080
                [Proxy Group]
                Main = select, UP, DIRECT
                [Rule]
            """.trimIndent() + "\n" + rules.trimIndent() + "\n" + extra.trimIndent(),
        )
        assertTrue(configuration.errorLines.map { "${it.oriString}: ${it.error}" }.toString(), configuration.errorLines.isEmpty())
        KLPolicyManager.reloadWithPolicies(configuration.policies, configuration.policyGroups, configuration.proxyProviders, configuration.tailscaleSection)
        KLRuleManager.setRuleSetTmp(File(dir, "ruleset").absolutePath)
        KLRuleManager.reloadWithRules(configuration.rules, configuration.ruleProviders)
    }

    private fun domain(host: String, port: Int = 443, ip: String = "192.0.2.1") = KLConnectSession().apply {
        this.host = host
        this.port = port
        this.ipAddress = ip
    }

    private fun address(ip: String, port: Int = 443) = KLConnectSession().apply {
        host = ip
        this.port = port
        ipAddress = ip
        oriIsIP = true
    }

    private fun policyOf(session: KLConnectSession): String = KLRuleManager.ruleOf(session).direction

    /** Rule sets load on the rule-set queue; the table answers once they are published. */
    private fun awaitPolicy(session: KLConnectSession, expected: String) {
        val deadline = System.currentTimeMillis() + 10_000
        while (policyOf(session) != expected && System.currentTimeMillis() < deadline) Thread.sleep(20)
        assertEquals(expected, policyOf(session))
    }

    /** The rule types of a profile, matched through the policy and rule managers as a start loads them. */
    @Test
    fun matchesEachRuleType() {
        val geoip = File(dir, "geoip.mmdb")
        TestMaxMindDB.write(geoip, "GeoLite2-Country", listOf("203.0.113.0/24" to mapOf("country" to mapOf("iso_code" to "US"))))
        assertTrue(KLGEOIP.openDB(geoip.absolutePath))
        val asn = File(dir, "asn.mmdb")
        TestMaxMindDB.write(asn, "GeoLite2-ASN", listOf("198.51.100.0/24" to mapOf("autonomous_system_number" to 64500L, "autonomous_system_organization" to "Test Net")))
        assertTrue(KLASN.openDB(asn.absolutePath))
        val domainSet = File(dir, "domains.txt").apply { writeText(".set.example\nexact-set.example\n") }

        load(
            """
            DOMAIN, exact.example, UP
            DOMAIN-SUFFIX, suffix.example, Main
            DOMAIN-KEYWORD, keyw, REJECT
            IP-CIDR, 10.1.0.0/16, UP, no-resolve
            GEOIP, US, Main
            IP-ASN, 64500, UP
            DEST-PORT, 2222, REJECT
            AND, ((DOMAIN-SUFFIX, and.example), (DEST-PORT, 8443)), UP
            OR, ((DOMAIN, or1.example), (DOMAIN, or2.example)), REJECT
            NOT, ((DEST-PORT, 443)), Main
            RULE-SET, inline, UP
            DOMAIN-SET, ${domainSet.absolutePath}, REJECT
            FINAL, DIRECT
            """,
            """
            [Ruleset inline]
            DOMAIN-SUFFIX, ruleset.example
            """,
        )

        assertEquals("UP", policyOf(domain("exact.example")))
        assertEquals("DIRECT", policyOf(domain("not.exact.example")))
        assertEquals("Main", policyOf(domain("a.suffix.example")))
        assertEquals("REJECT", policyOf(domain("xkeywx.example")))
        assertEquals("UP", policyOf(address("10.1.2.3")))
        assertEquals("Main", policyOf(address("203.0.113.7")))
        assertEquals("UP", policyOf(address("198.51.100.9")))
        assertEquals("REJECT", policyOf(domain("port.example", 2222)))
        assertEquals("UP", policyOf(domain("x.and.example", 8443)))
        assertEquals("DIRECT", policyOf(domain("x.and.example", 443)))
        assertEquals("REJECT", policyOf(domain("or2.example")))
        assertEquals("Main", policyOf(domain("plain.test", 80)))
        awaitPolicy(domain("a.ruleset.example"), "UP")
        awaitPolicy(domain("b.set.example"), "REJECT")
        assertEquals("REJECT", policyOf(domain("exact-set.example")))
        assertEquals(KLRuleType.Final, KLRuleManager.ruleOf(domain("other.test")).type)
        assertEquals("DIRECT", policyOf(domain("other.test")))
        assertTrue(KLRuleManager.rulesInspectGeoIP())
    }

    /** A dry run answers as a match would; user rules go ahead of the profile's. */
    @Test
    fun dryRunAndUserRules() {
        load(
            """
            DOMAIN-SUFFIX, suffix.example, UP
            IP-CIDR, 10.9.0.0/16, REJECT
            FINAL, Main
            """,
        )
        assertEquals("UP", KLRuleManager.dryRunRuleOf(domain("a.suffix.example"), false)?.direction)
        assertEquals("REJECT", KLRuleManager.dryRunRuleOf(domain("elsewhere.test", ip = "10.9.1.1"), true)?.direction)
        assertEquals(KLRuleType.Final, KLRuleManager.dryRunRuleOf(domain("elsewhere.test"), true)?.type)

        KLRuleManager.setUserRules(listOf(KLRule("DOMAIN, a.suffix.example, REJECT")))
        assertEquals("REJECT", policyOf(domain("a.suffix.example")))
        assertEquals("UP", policyOf(domain("b.suffix.example")))
    }

    /** A no-resolve LAN set leaves a domain to the rules below it, whatever address it got. */
    @Test
    fun lanRuleSetKeepsNoResolve() {
        load(
            """
            RULE-SET, LAN, UP, no-resolve
            FINAL, DIRECT
            """,
        )
        assertEquals("DIRECT", policyOf(domain("printer.example", ip = "192.168.1.5")))
        assertEquals("UP", policyOf(address("192.168.1.5")))
    }

    /** A refresh asked for while the cached copy is still fresh downloads the set again. */
    @Test
    fun refreshDownloadsFreshRuleSet() {
        val downloads = AtomicInteger()
        val manager = KLRuleSetManager(File(dir, "refresh").absolutePath, false, {}, { _, file ->
            downloads.incrementAndGet()
            file.writeText("DOMAIN-SUFFIX,refresh.example\n")
        })
        val rule = KLRule("RULE-SET, https://rules.example/refresh.list, UP")
        manager.addRuleSet(rule)
        manager.awaitIdleForTesting()
        manager.addRuleSet(rule, true)
        manager.awaitIdleForTesting()
        manager.retire()
        assertEquals(2, downloads.get())
    }

    /** A cache folder holding two copies of a set keeps the later one. */
    @Test
    fun cacheFolderKeepsNewestCopy() {
        val folder = File(dir, "copies").apply { mkdirs() }
        val hash = "a".repeat(40)
        File(folder, "${hash}_100").writeText("DOMAIN,old.example\n")
        File(folder, "${hash}_200").writeText("DOMAIN,new.example\n")
        KLRuleCachePathRegistry.prepareFolderIfNeeded(folder.absolutePath)
        assertEquals(listOf("${hash}_200"), folder.list()!!.toList())
    }

    /** Rule lines the parser refuses: unknown type, a bad CIDR, an unknown country, a port out of range. */
    @Test
    fun refusesMalformedRules() {
        for (line in listOf("NOPE, x, DIRECT", "IP-CIDR, 10.0.0.0/40, DIRECT", "GEOIP, ZZ, DIRECT", "DEST-PORT, 70000, DIRECT", "AND, (DOMAIN, x), DIRECT")) {
            val configuration = KLConfiguration(content = "[Rule]\n$line\nFINAL, DIRECT")
            assertEquals(line, 1, configuration.errorLines.size)
            assertFalse(line, configuration.rules.any { it.type != KLRuleType.Final })
        }
    }
}
