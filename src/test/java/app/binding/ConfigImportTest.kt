package app.binding

import com.CalreZa.KLNEKit.Configurations.KLConfiguration
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The app's own import rules around the engine's importer. */
class ConfigImportTest {
    private fun ss(name: String) = "ss://" + Base64.getUrlEncoder().withoutPadding()
        .encodeToString("aes-256-gcm:pw".toByteArray()) + "@127.0.0.1:8388#" + name

    /** Several links get a select group whose name clashes with no node; a single link names its file. */
    @Test
    fun shareLinksBecomeAProfile() {
        val list = importWithDetection(listOf(ss("Proxy"), ss("Proxy 2")).joinToString("\n"), "Downloaded.conf")
        assertTrue(list.converted)
        assertTrue(list.content, list.content.contains("[Proxy Group]\nProxy 3 = select, Proxy, Proxy 2\n"))
        assertTrue(list.content, list.content.endsWith("[Rule]\nFINAL,Proxy 3\n"))
        assertFalse(list.singleShareLink)
        assertNull(list.suggestedName)

        val single = importWithDetection(ss("HK/01"), "Downloaded.conf")
        assertTrue(single.singleShareLink)
        assertEquals("HK-01.conf", single.suggestedName)
        assertTrue(single.content, single.content.endsWith("[Rule]\nFINAL,HK/01\n"))
    }

    /** A WireGuard file routes its allowed networks to the node; a full tunnel sends everything there. */
    @Test
    fun wireGuardRoutesItsAllowedNetworks() {
        fun conf(allowed: String) = """
            [Interface]
            PrivateKey = yAnz5TF+lXXJte14tji3zlMNq+hd2rYUIgJBgB3fBmk=
            Address = 10.8.0.2/32

            [Peer]
            PublicKey = xTIBA5rboUvnH4htodjb6e697QjLERt1NAB4mZqp8Dg=
            AllowedIPs = $allowed
            Endpoint = 127.0.0.1:51820
        """.trimIndent()
        val split = importContent(conf("10.0.0.0/8, fd00::1"), "wg0.conf")
        val name = split.wireGuard!!.nodeName
        assertEquals(listOf("10.0.0.0/8", "fd00::1/128"), split.wireGuard!!.routedNetworks)
        assertTrue(split.content, split.content.endsWith("IP-CIDR,10.0.0.0/8,$name\nIP-CIDR6,fd00::1/128,$name\nFINAL,DIRECT\n"))
        assertTrue(split.content, split.content.contains("skip-proxy = 127.0.0.1, localhost, *.local\n"))

        val full = importContent(conf("0.0.0.0/0"), "wg0.conf")
        assertNull(full.wireGuard!!.routedNetworks)
        assertTrue(full.content, full.content.endsWith("[Rule]\nFINAL,$name\n"))
        assertTrue(full.content, full.content.contains("skip-proxy = 127.0.0.1, 192.168.0.0/16"))
    }

    /** A client's install link gives up the link it wraps; anything else stays as typed. */
    @Test
    fun clientLinksAreUnwrapped() {
        assertEquals("https://h.example/sub?a=1", unwrapShareLink("clash://install-config?url=https%3A%2F%2Fh.example%2Fsub%3Fa%3D1"))
        assertEquals("https://h/s", unwrapShareLink(" sing-box://import-remote-profile?name=x&url=https%3A%2F%2Fh%2Fs#n"))
        assertEquals("other://x?url=https://h", unwrapShareLink("other://x?url=https://h"))
        assertEquals("clash://x?url=ftp://h", unwrapShareLink("clash://x?url=ftp://h"))
    }

    /** Another client's subscription converts through the engine's importer into text the engine loads. */
    @Test
    fun otherFormatsConvert() {
        val yaml = "proxies:\n  - {name: n1, type: ss, server: 127.0.0.1, port: 8388, cipher: aes-256-gcm, password: pw}\nrules:\n  - MATCH,n1\n"
        val result = importContent(yaml, "https://h.example/sub.yaml")
        assertTrue(result.converted)
        val loaded = KLConfiguration(content = result.content)
        assertTrue(result.content, loaded.errorLines.isEmpty())
        assertEquals(listOf("n1"), loaded.policies.map { it.name })
    }
}
