package com.calreza.chute

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.transport.ConfigurationRepository
import com.CalreZa.KLNEKit.Configurations.KLConfiguration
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

/** The structured editor, opened from the list: its sections, and a save the engine then loads. */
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

    private fun back() {
        compose.onNodeWithContentDescription(str(R.string.el_back)).performClick()
        compose.waitForIdle()
    }

    @Test
    fun editsSectionsAndSavesAConfigurationTheEngineLoads() {
        ConfigurationRepository(ctx).saveConfiguration("Sample.conf", "[General]\n\n[Proxy]\nP1 = socks5, 127.0.0.1, 1080\n\n[Rule]\nDOMAIN,example.com,P1\nFINAL,DIRECT\n", false)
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
            click(str(R.string.el_save), scroll = false)
            assertEquals(Activity.RESULT_OK, editor.result.resultCode)
        }
        val saved = File(ctx.filesDir, "configurations/Sample.conf")
        val loaded = KLConfiguration(saved.absolutePath)
        assertTrue(loaded.errorLines.toString(), loaded.errorLines.isEmpty())
        assertFalse(loaded.IPv6Enabled)
        assertEquals(listOf("P1"), loaded.policies.map { it.name })
        assertTrue(saved.readText().contains("DOMAIN,example.com,P1"))
    }
}
