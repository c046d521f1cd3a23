package com.calreza.chute

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import androidx.activity.compose.setContent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.callbacks2.ChuteVpnSnapshot
import app.callbacks2.VpnController
import app.callbacks2.VpnStatus
import app.chute.core.ChuteConfigurationDocument
import app.transport.ConfigurationRepository
import app.util2.ConfigActions
import org.junit.After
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

/** The configuration list, opened from the home screen: select, details, rename, delete; copy and switching stay locked. */
@RunWith(RobolectricTestRunner::class)
class ConfigurationSelectionActivityTest {
    private val compose = createEmptyComposeRule()
    @get:Rule val chain: RuleChain = RuleChain.outerRule(ComposeDispatcherReset()).around(compose)

    private val ctx get() = ApplicationProvider.getApplicationContext<Context>()
    private val repo get() = ConfigurationRepository(ctx)
    private fun str(id: Int, vararg args: Any) = ctx.getString(id, *args)
    private fun file(name: String) = File(ctx.filesDir, "configurations/$name")

    private fun click(text: String) {
        compose.waitUntil(5_000) { compose.onAllNodes(hasText(text) and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(hasText(text) and hasClickAction())[0].performClick()
        compose.waitForIdle()
    }

    /** The row's overflow button (the clickable that is neither the row nor its radio button). */
    private fun actions(name: String) {
        val nodes = compose.onAllNodes(hasClickAction() and hasAnyAncestor(hasText(name)) and SemanticsMatcher.keyNotDefined(SemanticsProperties.Selected))
        nodes[nodes.fetchSemanticsNodes().lastIndex].performClick()
        compose.waitForIdle()
    }

    private fun shows(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    private val conf = "[General]\n\n[Proxy]\nP1 = socks5, 127.0.0.1, 1080\n\n[Rule]\nFINAL,P1\n"

    @After fun stopTunnel() = VpnController.setState(ChuteVpnSnapshot())

    @Test
    fun homeOpensTheListWhereSelectingReloadsTheRunningTunnel() {
        repo.saveConfiguration("Alpha.conf", conf, false)
        repo.saveConfiguration("Beta.conf", conf, false)
        var opened: Intent? = null
        ActivityScenario.launch(MainActivity::class.java).use { home ->
            click(str(R.string.main_config_label, "--"))
            home.onActivity { opened = shadowOf(it).nextStartedActivity }
        }
        assertEquals(ConfigurationSelectionActivity::class.java.name, opened!!.component!!.className)

        VpnController.setState(ChuteVpnSnapshot(status = VpnStatus.RUNNING))
        ActivityScenario.launchActivityForResult<ConfigurationSelectionActivity>(opened).use { list ->
            assertTrue(shows("Beta.conf"))
            click("Alpha.conf")
            click(str(R.string.common_confirm))
            assertEquals("Alpha.conf", repo.getSelectedFileName())
            assertEquals(VpnController.ACTION_RELOAD_CONFIGURATION, shadowOf(ctx as Application).nextStartedService.action)
            assertEquals(Activity.RESULT_OK, list.result.resultCode)
        }
    }

    @Test
    fun compileDialogOkCompilesAndCancelOnlyCloses() {
        val calls = mutableListOf<String>()
        val doc = ChuteConfigurationDocument(file("Alpha.conf"), "Alpha.conf", conf, "", false, null, null)
        ActivityScenario.launch(ConfigurationSelectionActivity::class.java).use { list ->
            list.onActivity { it.setContent { ConfigActions(doc, { calls += "dismiss" }, { calls += "compile" }) } }
            click(str(android.R.string.ok))
            click(str(android.R.string.cancel))
        }
        assertEquals(listOf("compile", "dismiss"), calls)
    }

    @Test
    fun detailsRenameDeleteAndTheLockedSwitchAndCopy() {
        repo.saveConfiguration("Alpha.conf", conf, true)
        repo.saveConfiguration("Beta.conf", conf, false)
        VpnController.setState(ChuteVpnSnapshot(status = VpnStatus.RUNNING))
        ActivityScenario.launch(ConfigurationSelectionActivity::class.java).use {
            compose.waitForIdle()
            actions("Alpha.conf")
            click(str(R.string.cfg_details))
            assertTrue(shows(str(R.string.el_configuration_is_running)))
            click(str(R.string.cfg_close))

            // The running configuration stays.
            actions("Alpha.conf")
            click(str(R.string.cfg_delete))
            click(str(R.string.delete))
            assertTrue(file("Alpha.conf").exists())

            actions("Beta.conf")
            click(str(R.string.cfg_file_name_label))
            compose.onNode(hasSetTextAction()).performTextReplacement("Gamma.conf")
            click(str(R.string.common_confirm))
            assertTrue(file("Gamma.conf").exists() && !file("Beta.conf").exists())

            // Behind the licence gate: switching away from the selected configuration, and a copy (one configuration more).
            click("Gamma.conf")
            click(str(R.string.common_confirm))
            assertEquals("Alpha.conf", repo.getSelectedFileName())
            actions("Alpha.conf")
            click(str(R.string.cfg_copy))
            click(str(android.R.string.ok))
            assertTrue(shows(str(R.string.lic_requires_pro, str(R.string.cfg_feature_copying_configuration))))
            click(str(R.string.cfg_cancel))
            assertFalse(file("Alpha copy.conf").exists())

            actions("Gamma.conf")
            click(str(R.string.cfg_delete))
            click(str(R.string.delete))
            assertFalse(file("Gamma.conf").exists())
        }
    }
}
