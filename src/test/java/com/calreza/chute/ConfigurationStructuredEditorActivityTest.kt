package com.calreza.chute

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.security.KeyChain
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.callbacks2.ChuteVpnSnapshot
import app.callbacks2.VpnController
import app.callbacks2.VpnStatus
import app.converter.SurgeConfigConverter
import app.editor.SurgeConfigUtils
import app.transport.ConfigurationRepository
import com.CalreZa.KLNEKit.Configurations.KLConfiguration
import com.CalreZa.KLNEKit.Configurations.Rules.KLHeaderRewriteDirection
import com.CalreZa.KLNEKit.Configurations.Rules.KLURLRewriteType
import com.CalreZa.KLNEKit.SSL.TestCertificates
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.Base64

/** The structured editor, opened from the list: its sections, a save the engine then loads (reloading the running tunnel), and the MITM CA's installer. */
@RunWith(RobolectricTestRunner::class)
class ConfigurationStructuredEditorActivityTest {
    private val compose = createEmptyComposeRule()
    @get:Rule val chain: RuleChain = RuleChain.outerRule(ComposeDispatcherReset()).around(compose)

    private val ctx get() = ApplicationProvider.getApplicationContext<Context>()
    private fun str(id: Int, vararg args: Any) = ctx.getString(id, *args)
    private fun shows(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    private fun click(text: String, scroll: Boolean = true) {
        val node = hasText(text) and hasClickAction() and isEnabled()
        compose.waitUntil(5_000) { compose.onAllNodes(node).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(node)[0].apply { if (scroll) performScrollTo() }.performClick()
        compose.waitForIdle()
    }

    @After fun stopTunnel() = VpnController.setState(ChuteVpnSnapshot())

    private fun field(label: String) = compose.onNode(hasSetTextAction() and hasText(label))

    // The add button under a form's list: the one enabled button with neither text nor description.
    private fun clickAdd() = compose.onNode(hasClickAction() and isEnabled() and !isToggleable() and !hasSetTextAction() and
        SemanticsMatcher.keyNotDefined(SemanticsProperties.Text) and SemanticsMatcher.keyNotDefined(SemanticsProperties.ContentDescription)).performClick()

    private fun back() {
        compose.onNodeWithContentDescription(str(R.string.el_back)).performClick()
        compose.waitForIdle()
    }

    @Test
    fun editsSectionsAndSavesAConfigurationTheEngineLoads() {
        ConfigurationRepository(ctx).saveConfiguration("Sample.conf", "[General]\n\n[Proxy]\nP1 = socks5, 127.0.0.1, 1080\n\n[Rule]\nDOMAIN,example.com,P1\nFINAL,DIRECT\n", true)
        var opened: Intent? = null
        ActivityScenario.launch(ConfigurationSelectionActivity::class.java).use { list ->
            compose.waitForIdle()
            val more = compose.onAllNodes(hasClickAction() and hasAnyAncestor(hasText("Sample.conf")) and SemanticsMatcher.keyNotDefined(SemanticsProperties.Selected))
            more[more.fetchSemanticsNodes().lastIndex].performClick()
            click(str(R.string.cfg_edit_configuration_title), scroll = false)
            list.onActivity { opened = shadowOf(it).nextStartedActivity }
        }
        assertEquals(ConfigurationStructuredEditorActivity::class.java.name, opened!!.component!!.className)
        ActivityScenario.launchActivityForResult<ConfigurationStructuredEditorActivity>(opened).use { editor ->
            click(str(R.string.el_screen_policy))
            assertTrue(shows("P1"))
            back()
            click(str(R.string.el_screen_rule))
            assertTrue(shows("example.com"))
            back()
            // Rewrites are a Pro section: the page tells so.
            click(str(R.string.el_screen_http_header))
            assertTrue(shows(str(R.string.lic_note_rewrite)))
            back()
            click(str(R.string.el_screen_general))
            compose.onNode(isToggleable() and hasAnySibling(hasText(str(R.string.ef_general_ipv6_support)))).performClick()
            back()
            // The selected configuration runs: saving it reloads the tunnel.
            VpnController.setState(ChuteVpnSnapshot(status = VpnStatus.RUNNING))
            click(str(R.string.el_save), scroll = false)
            click(str(R.string.el_save_and_reload), scroll = false)
            assertEquals(Activity.RESULT_OK, editor.result.resultCode)
            assertEquals(VpnController.ACTION_RELOAD_CONFIGURATION, shadowOf(ctx as Application).nextStartedService.action)
        }
        val saved = File(ctx.filesDir, "configurations/Sample.conf")
        val loaded = KLConfiguration(saved.absolutePath)
        assertTrue(loaded.errorLines.toString(), loaded.errorLines.isEmpty())
        assertFalse(loaded.IPv6Enabled)
        assertEquals(listOf("P1"), loaded.policies.map { it.name })
        assertTrue(saved.readText().contains("DOMAIN,example.com,P1"))
    }

    /** Renaming a policy renames it in the group and the rule that name it. */
    @Test
    fun renameFollowsReferences() {
        ConfigurationRepository(ctx).saveConfiguration(
            "Refs.conf",
            "[General]\n\n[Proxy]\nP1 = socks5, 127.0.0.1, 1080\n\n[Proxy Group]\nG = select, P1, DIRECT\n\n[Rule]\nDOMAIN,example.com,P1\nFINAL,DIRECT\n",
            false,
        )
        val intent = Intent(ctx, ConfigurationStructuredEditorActivity::class.java).putExtra("com.calreza.chute.extra.FILE_NAME", "Refs.conf")
        ActivityScenario.launch<ConfigurationStructuredEditorActivity>(intent).use {
            click(str(R.string.el_screen_policy))
            click("edit")
            field(str(R.string.el_label_config_line)).performTextReplacement("P2 = socks5, 127.0.0.1, 1080")
            click("Save")
            back()
            click(str(R.string.el_save), scroll = false)
        }
        val saved = File(ctx.filesDir, "configurations/Refs.conf").readText()
        assertTrue(saved, saved.contains("G = select, P2, DIRECT") && saved.contains("DOMAIN,example.com,P2"))
        assertFalse(saved, saved.contains("P1"))
    }

    /**
     * A group and a rule are added through their typed forms (picking a member, a rule value and the
     * new group as the rule's policy), a logical rule's logic is changed in its form, and the lines are
     * saved into the file; a rule the engine can't read is refused by the rule form.
     */
    @Test
    fun groupAndRuleFormsSaveTheirLinesAndAMalformedRuleIsRefused() {
        ConfigurationRepository(ctx).saveConfiguration(
            "Forms.conf",
            "[General]\n\n[Proxy]\nP1 = socks5, 127.0.0.1, 1080\n\n[Rule]\nAND,((DOMAIN,a.com),(DEST-PORT,443)),P1\nFINAL,DIRECT\n",
            false,
        )
        val intent = Intent(ctx, ConfigurationStructuredEditorActivity::class.java).putExtra("com.calreza.chute.extra.FILE_NAME", "Forms.conf")
        val done = str(R.string.el_done)
        ActivityScenario.launch<ConfigurationStructuredEditorActivity>(intent).use {
            click(str(R.string.el_screen_policy_group))
            click("+", scroll = false)
            field(str(R.string.ef_label_name_required)).performTextReplacement("G1")
            click("DIRECT")
            click("P1")
            clickAdd()
            click(done, scroll = false)
            back()
            click(str(R.string.el_screen_rule))
            click("edit")
            click("AND")
            click("OR")
            click(done, scroll = false)
            click("+", scroll = false)
            click(str(R.string.el_simple_rule), scroll = false)
            field(str(R.string.ef_rule_ph_domain_suffix)).performTextReplacement("example.org")
            click("DIRECT")
            click("G1")
            click(done, scroll = false)
            click("+", scroll = false)
            click(str(R.string.el_simple_rule), scroll = false)
            click("DOMAIN-SUFFIX")
            click("IP-CIDR")
            field(str(R.string.ef_rule_ph_ip_cidr)).performTextReplacement("not-a-cidr")
            click(done, scroll = false)
            assertTrue(shows(runCatching { SurgeConfigUtils.validateRuleLine("IP-CIDR, not-a-cidr, DIRECT", "", emptyList()) }.exceptionOrNull()!!.message!!))
            back()
            click(str(R.string.el_discard), scroll = false)
            back()
            click(str(R.string.el_save), scroll = false)
        }
        val saved = File(ctx.filesDir, "configurations/Forms.conf")
        val text = saved.readText()
        assertTrue(text, text.contains("G1 = select, P1") && text.contains("DOMAIN-SUFFIX, example.org, G1"))
        assertTrue(text, text.contains("OR,((DOMAIN,a.com),(DEST-PORT,443)),P1"))
        assertFalse(text, text.contains("not-a-cidr"))
        val loaded = KLConfiguration(saved.absolutePath)
        assertTrue(loaded.errorLines.toString(), loaded.errorLines.isEmpty())
        assertEquals(listOf("P1"), loaded.policyGroups.single { it.name == "G1" }.policyNames)
    }

    /** The rule list's "+" asks for the kind of rule; a new OR rule made in the logical rule form is saved as its line. */
    @Test
    fun newOrRuleFromTheRuleListIsSaved() {
        ConfigurationRepository(ctx).saveConfiguration("Logic.conf", "[General]\n\n[Rule]\nFINAL,DIRECT\n", false)
        val intent = Intent(ctx, ConfigurationStructuredEditorActivity::class.java).putExtra("com.calreza.chute.extra.FILE_NAME", "Logic.conf")
        ActivityScenario.launch<ConfigurationStructuredEditorActivity>(intent).use {
            click(str(R.string.el_screen_rule))
            click("+", scroll = false)
            click(str(R.string.el_logical_rule_and_or_not), scroll = false)
            click("AND")
            click("OR")
            clickAdd()
            click(str(R.string.ef_cr_simple_rule), scroll = false)
            click(str(R.string.el_select_placeholder), scroll = false)
            click("DOMAIN")
            field(str(R.string.ef_label_value)).performTextReplacement("a.com")
            click(str(R.string.el_done), scroll = false)
            click(str(R.string.el_done), scroll = false)
            back()
            click(str(R.string.el_save), scroll = false)
        }
        val text = File(ctx.filesDir, "configurations/Logic.conf").readText()
        assertTrue(text, text.contains("OR,((DOMAIN,a.com)),DIRECT"))
    }

    /**
     * A host, a URL rewrite, a header rewrite and a mock are added or edited through their typed forms
     * and saved into the file the engine loads; a URL rewrite whose regex the engine can't read is refused.
     */
    @Test
    fun hostRewriteAndMockFormsSaveTheirLines() {
        ConfigurationRepository(ctx).saveConfiguration(
            "Typed.conf",
            "[General]\n\n[Host]\na.example = 1.2.3.4\n\n[HeaderRewrite]\n^https?://h\\.example/ header-add X-A 1\n\n[Rule]\nFINAL,DIRECT\n",
            false,
        )
        val intent = Intent(ctx, ConfigurationStructuredEditorActivity::class.java).putExtra("com.calreza.chute.extra.FILE_NAME", "Typed.conf")
        val done = str(R.string.el_done)
        ActivityScenario.launch<ConfigurationStructuredEditorActivity>(intent).use {
            click(str(R.string.el_screen_dns))
            click(str(R.string.ef_dns_host_rules))
            click("edit")
            click("server")
            field(str(R.string.ef_host_dns_server)).performTextReplacement("9.9.9.9")
            click(done, scroll = false)
            back()
            back()
            click(str(R.string.el_screen_url_rewrite))
            click("+", scroll = false)
            field(str(R.string.ef_ur_regex_required)).performTextReplacement("(")
            field(str(R.string.ef_label_replacement_required)).performTextReplacement("https://b.example/")
            click(done, scroll = false)
            assertTrue(shows(runCatching { Regex("(") }.exceptionOrNull()!!.message!!.lines().first()))
            field(str(R.string.ef_ur_regex_required)).performTextReplacement("^https://a\\.example/")
            click("reject")
            click(done, scroll = false)
            back()
            click(str(R.string.el_screen_http_header))
            click("edit")
            click("response")
            field(str(R.string.ef_label_value_required)).performTextReplacement("2")
            click(done, scroll = false)
            back()
            click(str(R.string.el_screen_mock))
            click("+", scroll = false)
            field(str(R.string.ef_label_url_regex_required)).performTextReplacement("^https://m\\.example/")
            click("text")
            field(str(R.string.ef_mock_body_text)).performTextReplacement("hello")
            field(str(R.string.ef_mock_status_code)).performTextReplacement("201")
            click(done, scroll = false)
            back()
            click(str(R.string.el_save), scroll = false)
        }
        val saved = File(ctx.filesDir, "configurations/Typed.conf")
        val loaded = KLConfiguration(saved.absolutePath)
        assertTrue(loaded.errorLines.toString(), loaded.errorLines.isEmpty())
        assertEquals("9.9.9.9", loaded.hosts.single().DNSHost)
        assertEquals(KLURLRewriteType.Reject, loaded.URLRewrites.single().type)
        assertEquals(KLHeaderRewriteDirection.Response, loaded.headerRewrites.single().direction)
        assertEquals("2", loaded.headerRewrites.single().value)
        val mock = loaded.mocks.single()
        assertEquals("hello" to 201, mock.value to mock.statusCode)
    }

    /** The Tailscale entry opens the section's typed form; a field edited there is saved as the section's key. */
    @Test
    fun tailscalePageSavesItsSection() {
        ConfigurationRepository(ctx).saveConfiguration(
            "Tailnet.conf",
            "[General]\n\n[Rule]\nFINAL,DIRECT\n\n[Tailscale]\nauth-key = tskey-auth-test\ncontrol-server = https://control.example\n",
            false,
        )
        val intent = Intent(ctx, ConfigurationStructuredEditorActivity::class.java).putExtra("com.calreza.chute.extra.FILE_NAME", "Tailnet.conf")
        ActivityScenario.launch<ConfigurationStructuredEditorActivity>(intent).use {
            click(str(R.string.el_screen_tailscale))
            assertTrue(shows(str(R.string.ef_tailscale_verify_fetch_nodes)))
            field(str(R.string.el_hostname)).performScrollTo().performTextReplacement("phone")
            back()
            click(str(R.string.el_save), scroll = false)
        }
        val saved = File(ctx.filesDir, "configurations/Tailnet.conf")
        val section = KLConfiguration(saved.absolutePath).tailscaleSection.orEmpty()
        assertEquals(saved.readText(), "phone", section["hostname"])
        assertEquals("tskey-auth-test", section["auth-key"])
    }

    /**
     * A script, an SSID suspend rule, a rule provider and a proxy provider are added through their typed
     * forms, and each form's line is saved into its section.
     */
    @Test
    fun scriptSsidAndProviderFormsSaveTheirLines() {
        ConfigurationRepository(ctx).saveConfiguration("Typed.conf", "[General]\n\n[Rule]\nFINAL,DIRECT\n", false)
        val intent = Intent(ctx, ConfigurationStructuredEditorActivity::class.java).putExtra("com.calreza.chute.extra.FILE_NAME", "Typed.conf")
        var shown = ""
        val rules = File(ctx.filesDir, "r.yaml").apply { writeText("payload:\n  - DOMAIN,example.com\n") }
        fun add(section: Int, vararg fields: Pair<Int, String>) {
            click(str(section))
            click("+", scroll = false)
            fields.forEach { (label, value) -> field(str(label)).performScrollTo().performTextReplacement(value) }
            click(str(R.string.el_done), scroll = false)
            back()
        }
        ActivityScenario.launch<ConfigurationStructuredEditorActivity>(intent).use {
            add(
                R.string.el_screen_script,
                R.string.ef_label_name_required to "S1", R.string.ef_script_path_required to "s1.js", R.string.ef_script_url_pattern to "^https://a\\.com/",
            )
            add(R.string.el_screen_ssid_suspend, R.string.ef_label_value_required to "Home")
            click(str(R.string.el_screen_rule_provider))
            click("+", scroll = false)
            click("http")
            click("file")
            field(str(R.string.ef_label_name)).performTextReplacement("RP")
            field(str(R.string.ef_label_path)).performScrollTo().performTextReplacement(rules.absolutePath)
            click(str(R.string.el_done), scroll = false)
            back()
            add(R.string.el_screen_proxy_provider, R.string.ef_label_name to "PP", R.string.ef_label_url to "https://example.com/p.yaml")
            click(str(R.string.el_save), scroll = false)
            // A refused save shows why.
            shown = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text)).fetchSemanticsNodes()
                .joinToString("\n") { it.config[SemanticsProperties.Text].joinToString() }
        }
        val text = File(ctx.filesDir, "configurations/Typed.conf").readText()
        assertTrue(text + shown, text.contains("S1 = type=http-request, script-path=s1.js, pattern=^https://a\\.com/"))
        assertTrue(text, text.contains("\"Home\" suspend=true"))
        assertTrue(text, text.contains("RP = type=file, behavior=classical, path=${rules.absolutePath}, interval=86400, format=mihomo-yaml"))
        assertTrue(text, text.contains("PP = type=http, url=https://example.com/p.yaml"))
    }

    /** The MITM CA: a picked PKCS#12 and its passphrase open the system's certificate installer. */
    @Test
    fun pickedCaOpensTheCertificateInstaller() {
        ConfigurationRepository(ctx).saveConfiguration("Sample.conf", "[General]\n\n[Rule]\nFINAL,DIRECT\n", false)
        val p12 = File(ctx.cacheDir, "ca.p12").apply { writeBytes(Base64.getDecoder().decode(TestCertificates.p12Base64)) }
        val intent = Intent(ctx, ConfigurationStructuredEditorActivity::class.java).putExtra("com.calreza.chute.extra.FILE_NAME", "Sample.conf")
        ActivityScenario.launch<ConfigurationStructuredEditorActivity>(intent).use { editor ->
            click(str(R.string.el_screen_configure_ca))
            click(str(R.string.ef_ca_import_p12))
            editor.onActivity {
                val picker = shadowOf(it).nextStartedActivityForResult.intent
                shadowOf(it).receiveResult(picker, Activity.RESULT_OK, Intent().setData(Uri.fromFile(p12)))
            }
            compose.waitForIdle()
            compose.onNode(hasSetTextAction() and hasText(str(R.string.ef_ca_passphrase))).performTextReplacement("test")
            click(str(R.string.ef_ca_install))
            assertTrue(shows(str(R.string.el_opened_certificate_installer)))
            editor.onActivity {
                val install = shadowOf(it).nextStartedActivity
                assertEquals(KeyChain.createInstallIntent().action, install.action)
                assertArrayEquals(TestCertificates.authority.certificate.encoded, install.getByteArrayExtra(KeyChain.EXTRA_CERTIFICATE))
            }
        }
    }

    /** A draft read from a file and written back keeps the external controller's password. */
    @Test
    fun controllerPasswordSurvivesAReRender() {
        val text = "[General]\nexternal-controller-access = secret@127.0.0.1:6170\n\n[Rule]\nFINAL,DIRECT\n"
        val rendered = SurgeConfigConverter.renderConfig(text, SurgeConfigConverter.parseConfig(text))
        assertTrue(rendered, rendered.contains("external-controller-access = secret@127.0.0.1:6170"))
    }

    /** Two WireGuard sections written back from their draft stay two, each once. */
    @Test
    fun wireGuardSectionsAreWrittenOnce() {
        val text = "[General]\n\n[WireGuard a]\nprivate-key = a\n\n[WireGuard b]\nprivate-key = b\n\n[Rule]\nFINAL,DIRECT\n"
        val rendered = SurgeConfigConverter.renderConfig(text, SurgeConfigConverter.parseConfig(text))
        assertEquals(rendered, 1, rendered.split("[WireGuard a]").size - 1)
        assertEquals(rendered, 1, rendered.split("[WireGuard b]").size - 1)
    }
}
