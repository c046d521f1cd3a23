package com.CalreZa.KLNEKit.Configurations

import com.CalreZa.KLNEKit.Configurations.Rules.KLRuleType
import com.CalreZa.KLNEKit.Manager.KLLogLevel
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test

class KLConfigurationTest {

    private fun parse(text: String) = KLConfiguration(content = text.trimIndent())

    private fun KLConfiguration.errorTexts() = errorLines.map { it.oriString.trim() }

    /** One profile with every section the parser implements; the one bad rule lands in errorLines. */
    @Test
    fun parsesEverySectionAndReportsTheBadLine() {
        val configuration = parse(
            """
            #!MANAGED-CONFIG http://127.0.0.1:9/profile.conf interval=3600 strict=true
            [General]
            loglevel = notify
            port = 8128
            socks-port = 8129
            interface = 127.0.0.1
            dns-server = 127.0.0.1:5353

            [Proxy]
            UP-HTTP = http, 127.0.0.1, 3128, user, pass
            UP-SOCKS = socks5, 127.0.0.1, 1080
            UP-SS = ss, 127.0.0.1, 8388, encrypt-method=aes-128-gcm, password=secret
            WG = wireguard, section-name=home

            [Proxy Group]
            Main = select, UP-HTTP, UP-SOCKS, UP-SS, DIRECT
            Auto = url-test, UP-HTTP, UP-SOCKS, url=http://127.0.0.1:9/, interval=600

            [Rule]
            DOMAIN-SUFFIX, example.com, Main
            IP-CIDR, 10.0.0.0/8, DIRECT, no-resolve
            NOT-A-RULE, x, DIRECT
            RULE-SET, inline, Auto
            FINAL, Main

            [Host]
            local.example = 127.0.0.1

            [URL Rewrite]
            ^http://old\.example/ http://new.example/ 302

            [Header Rewrite]
            ^http://example\.com/ header-add X-Test 1

            [Map Local]
            ^http://example\.com/mock data="hello"

            [Body Rewrite]
            http-response ^http://example\.com/ foo bar

            [MITM]
            hostname = a.example.com

            [WireGuard home]
            private-key = 8HsOOzQ0Ls3wEdE0ZMSOUHqMZGwSkfF4BNPEVu7/v2Y=
            self-ip = 10.8.0.2
            peer = (public-key = fQk0WAjRd1jHNUSSGXhp/Ov7aq02rRbp6zJy7hTTbjc=, endpoint = 127.0.0.1:51820)

            [Ruleset inline]
            DOMAIN, inline.example
            """,
        )

        assertEquals("http://127.0.0.1:9/profile.conf", configuration.configUrl)
        assertEquals(3600, configuration.configInterval)
        assertTrue(configuration.configStrict)
        assertEquals(KLLogLevel.Notify, configuration.logLevel)
        assertEquals(8128, configuration.httpPort)
        assertEquals(8129, configuration.socksPort)
        assertEquals(listOf("127.0.0.1:5353"), configuration.dnsServers)
        assertEquals(listOf("UP-HTTP", "UP-SOCKS", "UP-SS", "WG"), configuration.policies.map { it.name })
        assertEquals("secret", configuration.policies[2].password)
        assertEquals(listOf("Main", "Auto"), configuration.policyGroups.map { it.name })
        assertEquals(listOf("UP-HTTP", "UP-SOCKS", "UP-SS", "DIRECT"), configuration.policyGroups[0].policyNames)
        assertEquals(
            listOf(KLRuleType.DomainSuffix, KLRuleType.IPCIDR, KLRuleType.RuleSet, KLRuleType.Final),
            configuration.rules.map { it.type },
        )
        assertEquals(listOf("inline"), configuration.ruleProviders.map { it.name })
        assertEquals(listOf("DOMAIN,inline.example"), configuration.ruleProviders[0].rules)
        assertEquals(1, configuration.hosts.size)
        assertEquals(1, configuration.URLRewrites.size)
        assertEquals(1, configuration.headerRewrites.size)
        assertEquals(1, configuration.mocks.size)
        assertEquals(1, configuration.bodyRewrites.size)
        val bodyRewrite = configuration.bodyRewrites[0]
        assertTrue(bodyRewrite.canHandleURLString("http://example.com/page"))
        assertEquals("bar, bar", String(bodyRewrite.applyToData("foo, foo".toByteArray())!!))
        assertEquals(listOf("a.example.com"), configuration.mitm_Hosts)
        assertEquals("10.8.0.2", configuration.wireGuardSections["home"]?.get("self-ip"))
        assertEquals(listOf("NOT-A-RULE, x, DIRECT"), configuration.errorTexts())
    }

    /** A profile read from a file resolves its #!include against the file's folder. */
    @Test
    fun readsAFileAndExpandsItsInclude() {
        val dir = Files.createTempDirectory("kl-conf").toFile()
        File(dir, "rules.conf").writeText("[Rule]\nDOMAIN, included.example, DIRECT\n")
        val main = File(dir, "main.conf").apply { writeText("[General]\nloglevel = info\n#!include rules.conf\n") }

        val configuration = KLConfiguration(main.absolutePath)

        assertTrue(configuration.exist)
        assertEquals("included.example", configuration.rules.first().content)
        assertEquals(KLRuleType.Final, configuration.rules.last().type)
    }

    /** Module arguments fill {{{name}}} before a line is parsed; the caller's arguments win over the defaults. */
    @Test
    fun resolvesModuleArguments() {
        val text = """
            #!arguments=target:DIRECT,suffix:example.org
            [Rule]
            DOMAIN-SUFFIX, {{{suffix}}}, {{{target}}}
            """.trimIndent()

        val defaults = KLConfiguration(content = text)
        assertEquals("example.org", defaults.rules[0].content)
        assertEquals("DIRECT", defaults.rules[0].direction)

        val given = KLConfiguration(content = text, moduleArguments = mapOf("target" to "REJECT"))
        assertEquals("REJECT", given.rules[0].direction)
    }

    @Test
    fun refusesLinesOutsideTheSectionsItKnows() {
        val configuration = parse(
            """
            orphan = 1
            [General]
            loglevel = warning
            [Nonsense]
            key = value
            [Panel]
            title = skipped with a notice
            [Rule]
            FINAL, DIRECT
            """,
        )
        val errors = configuration.errorTexts()
        assertTrue(errors.toString(), "orphan = 1" in errors)
        assertTrue(errors.toString(), errors.any { it.startsWith("[Nonsense]") || it == "key = value" })
        assertFalse(errors.toString(), errors.any { it.startsWith("title") })
    }

    @Test
    fun reportsBrokenPoliciesAndDanglingReferences() {
        val configuration = parse(
            """
            [Proxy]
            NO-PORT = socks5, 127.0.0.1
            BAD-PORT = http, 127.0.0.1, 70000
            NO-PASS = trojan, 127.0.0.1, 443
            [Proxy Group]
            G = select, MISSING, DIRECT
            [Rule]
            DOMAIN, a.example, NOWHERE
            """,
        )
        assertTrue(configuration.policies.isEmpty())
        val errors = configuration.errorTexts()
        for (line in listOf("NO-PORT", "BAD-PORT", "NO-PASS")) {
            assertTrue(errors.toString(), errors.any { it.startsWith(line) })
        }
        // A group member and a rule policy that name nothing are flagged.
        assertTrue(errors.toString(), errors.any { it.startsWith("G =") })
        assertTrue(errors.toString(), errors.any { it.startsWith("DOMAIN, a.example") })
        // Without a FINAL rule a synthetic FINAL, DIRECT closes the table.
        val last = configuration.rules.last()
        assertEquals(KLRuleType.Final, last.type)
        assertEquals("DIRECT", last.direction)
        assertTrue(last.synthetic)
    }

    @Test
    fun emptyInputIsRefusedButTheBareConstructorIsEmpty() {
        try {
            KLConfiguration(content = "")
            fail("empty content must throw")
        } catch (_: Exception) {
        }
        assertFalse(KLConfiguration().exist)
    }

    /** A source-preserving export writes each [Module] line once. */
    @Test
    fun exportWritesModulesOnce() {
        val configuration = parse(
            """
            [Module]
            http://127.0.0.1:9/a.sgmodule
            [Rule]
            FINAL, DIRECT
            """,
        )
        val exported = configuration.generateConfigurationString(KLConfigurationExportMode.Internal)
        assertEquals(exported, 1, exported.split("a.sgmodule").size - 1)
    }

    /** Policy lines read back through toString: quoting keeps a comma-holding password intact. */
    @Test
    fun policyLinesRoundTrip() {
        val policy = KLPolicy("P = ss, 127.0.0.1, 8388, aes-128-gcm, \"pa,ss\"")
        assertEquals("pa,ss", policy.password)
        val again = KLPolicy(policy.toString())
        assertEquals("pa,ss", again.password)
        assertEquals(8388, again.port)
        assertNotNull(KLPolicy("Q = vless, 127.0.0.1, 443, uuid=8b1c2a9e-0b1f-4a8e-9c2d-3f4e5a6b7c8d, reality=true, public-key=abc, short-id=0a1b").tranOptions.takeIf { it.reality })
    }
}
