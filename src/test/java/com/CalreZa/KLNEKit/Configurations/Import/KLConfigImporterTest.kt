package com.CalreZa.KLNEKit.Configurations.Import

import com.CalreZa.KLNEKit.Configurations.KLPolicyType
import com.CalreZa.KLNEKit.Configurations.Rules.KLRuleType
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class KLConfigImporterTest {

    private val clash = """
        proxies:
          - {name: ss1, type: ss, server: 127.0.0.1, port: 8388, cipher: aes-128-gcm, password: "pw"}
          - name: vm
            type: vmess
            server: 127.0.0.1
            port: 443
            uuid: 8b1c2a9e-0b1f-4a8e-9c2d-3f4e5a6b7c8d
            cipher: auto
            tls: true
            servername: a.example
            network: ws
            ws-opts: {path: /ws, headers: {Host: a.example}}
          - {name: legacy, type: snell, server: 127.0.0.1, port: 1}
        proxy-groups:
          - {name: G, type: select, proxies: [ss1, vm, DIRECT]}
        rules:
          - DOMAIN-SUFFIX,example.com,G
          - IP-CIDR,10.0.0.0/8,DIRECT,no-resolve
          - MATCH,G
    """.trimIndent()

    /** Clash/Mihomo YAML becomes a profile KLConfiguration parses; an unimplemented node is named and left out. */
    @Test
    fun importsClashYaml() {
        assertEquals(KLConfigImportFormat.CLASH_YAML, KLConfigImportFormatDetector.detectFormatForContent(clash, null))
        val result = KLConfigImporter.importConfig(clash, KLConfigImportFormat.CLASH_YAML)
        assertTrue(result.errors.toString(), result.isSuccess)
        val configuration = result.configuration!!
        assertEquals(listOf("ss1", "vm"), configuration.policies.map { it.name })
        assertEquals(KLPolicyType.SS, configuration.policies[0].type)
        assertEquals("pw", configuration.policies[0].password)
        val vmess = configuration.policies[1]
        assertEquals(KLPolicyType.VMess, vmess.type)
        assertTrue(vmess.tranOptions.wsEnable)
        assertEquals("/ws", vmess.tranOptions.wsPath)
        assertEquals(listOf("ss1", "vm", "DIRECT"), configuration.policyGroups.single().policyNames)
        assertEquals(
            listOf(KLRuleType.DomainSuffix, KLRuleType.IPCIDR, KLRuleType.Final),
            configuration.rules.map { it.type },
        )
        assertEquals("G", configuration.rules.last().direction)
        assertTrue(result.warnings.toString(), result.warnings.any { it.contains("snell", ignoreCase = true) })
    }

    /** sing-box JSON: outbounds become policies and selectors, route rules become rules. */
    @Test
    fun importsSingBoxJson() {
        val json = """
            {
              "outbounds": [
                {"type": "shadowsocks", "tag": "ss-out", "server": "127.0.0.1", "server_port": 8388,
                 "method": "2022-blake3-aes-128-gcm", "password": "AAAAAAAAAAAAAAAAAAAAAA=="},
                {"type": "trojan", "tag": "tj", "server": "127.0.0.1", "server_port": 443, "password": "pw",
                 "tls": {"enabled": true, "server_name": "t.example"}},
                {"type": "selector", "tag": "choice", "outbounds": ["ss-out", "tj"], "default": "tj"},
                {"type": "direct", "tag": "direct"}
              ],
              "route": {
                "rules": [{"domain_suffix": ["example.com"], "outbound": "choice"}],
                "final": "direct"
              }
            }
        """.trimIndent()
        assertEquals(KLConfigImportFormat.SINGBOX_JSON, KLConfigImportFormatDetector.detectFormatForContent(json, null))
        val result = KLConfigImporter.importConfig(json, KLConfigImportFormat.SINGBOX_JSON)
        assertTrue(result.errors.toString(), result.isSuccess)
        val configuration = result.configuration!!
        assertEquals(listOf("ss-out", "tj"), configuration.policies.map { it.name })
        assertEquals("2022-blake3-aes-128-gcm", configuration.policies[0].method)
        assertEquals("t.example", configuration.policies[1].tranOptions.sni)
        assertEquals(listOf("ss-out", "tj"), configuration.policyGroups.single().policyNames)
        val domain = configuration.rules.first()
        assertEquals(KLRuleType.DomainSuffix, domain.type)
        assertEquals("choice", domain.direction)
        assertEquals("DIRECT", configuration.rules.last().direction)
    }

    /** A wg-quick file becomes a WireGuard section and the policy that names it. */
    @Test
    fun importsWgQuick() {
        val conf = """
            [Interface]
            PrivateKey = 8HsOOzQ0Ls3wEdE0ZMSOUHqMZGwSkfF4BNPEVu7/v2Y=
            Address = 10.8.0.2/32
            DNS = 127.0.0.1

            [Peer]
            PublicKey = fQk0WAjRd1jHNUSSGXhp/Ov7aq02rRbp6zJy7hTTbjc=
            AllowedIPs = 0.0.0.0/0
            Endpoint = 127.0.0.1:51820
        """.trimIndent()
        assertEquals(KLConfigImportFormat.WIREGUARD_CONF, KLConfigImportFormatDetector.detectFormatForContent(conf, "home.conf"))
        val result = KLConfigImporter.importConfig(conf, KLConfigImportFormat.WIREGUARD_CONF)
        assertTrue(result.errors.toString(), result.isSuccess)
        val configuration = result.configuration!!
        val policy = configuration.policies.single()
        assertEquals(KLPolicyType.WireGuard, policy.type)
        val section = configuration.wireGuardSections[policy.method]
        assertNotNull(section)
        assertEquals("10.8.0.2", section!!["self-ip"])
    }

    /** Share links, one by one and as a base64 list; an ssr link is not imported; a link of an unknown kind is refused. */
    @Test
    fun importsShareLinks() {
        val userInfo = Base64.getUrlEncoder().withoutPadding().encodeToString("aes-256-gcm:pw".toByteArray())
        val ss = KLShareLinkImporter.importShareLink("ss://$userInfo@127.0.0.1:8388#node-ss")
        assertTrue(ss.errors.toString(), ss.isSuccess)
        assertEquals("node-ss", ss.policies.single().name)
        assertEquals("aes-256-gcm", ss.policies.single().method)

        val b64 = { text: String -> Base64.getUrlEncoder().withoutPadding().encodeToString(text.toByteArray()) }
        val vmess = "vmess://" + Base64.getEncoder().encodeToString(
            """{"v":"2","ps":"node-vm","add":"127.0.0.1","port":"443","id":"8b1c2a9e-0b1f-4a8e-9c2d-3f4e5a6b7c8d","aid":"0","net":"ws","host":"m.example","path":"/m","tls":"tls"}""".toByteArray(),
        )
        val ssr = "ssr://" + b64("127.0.0.1:8389:origin:aes-256-cfb:plain:${b64("pw")}/?remarks=${b64("node-ssr")}")
        val links = listOf(
            vmess,
            ssr,
            "anytls://pw@127.0.0.1:443?sni=a.example#node-any",
            "trojan://pw@127.0.0.1:443?sni=t.example#node-tj",
            "vless://8b1c2a9e-0b1f-4a8e-9c2d-3f4e5a6b7c8d@127.0.0.1:443?security=tls&sni=v.example&type=ws&path=%2Fws#node-vl",
            "hysteria2://auth@127.0.0.1:8443?sni=h.example#node-hy2",
            "tuic://8b1c2a9e-0b1f-4a8e-9c2d-3f4e5a6b7c8d:pw@127.0.0.1:443?sni=q.example#node-tuic",
            "socks5://user:pass@127.0.0.1:1080#node-socks",
        )
        val list = KLShareLinkImporter.importShareLinkList(Base64.getEncoder().encodeToString(links.joinToString("\n").toByteArray()))
        assertTrue(list.errors.toString(), list.isSuccess)
        assertEquals(
            listOf(
                KLPolicyType.VMess, KLPolicyType.AnyTLS, KLPolicyType.Trojan, KLPolicyType.VLESS,
                KLPolicyType.Hysteria2, KLPolicyType.TUIC, KLPolicyType.SOCKS,
            ),
            list.policies.map { it.type },
        )
        assertEquals("/m", list.policies[0].tranOptions.wsPath)
        assertTrue(list.warnings.toString(), list.warnings.any { it.contains("ssr") })
        assertEquals("/ws", list.policies[3].tranOptions.wsPath)

        assertFalse(KLShareLinkImporter.isShareLink("gopher://127.0.0.1"))
        assertFalse(KLShareLinkImporter.importShareLink("vmess://not-base64!").isSuccess)
    }

    /** Mihomo rule providers convert to payload lines: a classical rule keeps only no-resolve of its options, MATCH is refused; an ssr node is not imported. */
    @Test
    fun convertsProviderPayloads() {
        val payload = KLProviderPayloadConverter.convertMihomoRuleProviderYAML(
            "payload:\n  - DOMAIN-SUFFIX,example.com\n  - IP-CIDR,10.0.0.0/8,no-resolve,extra\n  - MATCH,x\n",
            "classical",
            "p",
            KLYAMLLimits.ProviderPayload,
        )
        assertTrue(payload.errors.toString(), payload.errors.isEmpty())
        assertEquals(listOf("DOMAIN-SUFFIX,example.com", "IP-CIDR,10.0.0.0/8,no-resolve"), payload.convertedLines)
        assertEquals(1, payload.warnings.size)

        val proxies = KLProviderPayloadConverter.convertMihomoProxyProviderYAML(
            "proxies:\n  - {name: a, type: ssr, server: 127.0.0.1, port: 8388, cipher: aes-256-cfb, password: pw, protocol: origin, obfs: plain}\n",
            "p",
        )
        assertTrue(proxies.convertedObjects.isEmpty())
        assertTrue(proxies.warnings.toString(), proxies.warnings.single().contains("unsupported proxy type ssr"))

        val broken = KLProviderPayloadConverter.convertMihomoRuleProviderYAML("payload: [", "domain", "p", KLYAMLLimits.ProviderPayload)
        assertTrue(broken.errors.isNotEmpty())
        assertNull(KLYAMLParser.parse("- a\n- b"))
        assertEquals(listOf("a", "b"), KLYAMLParser.parseList("- a\n- b"))
    }
}
