package com.calreza.chute

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.chute.core.OutboundMode
import com.CalreZa.KLNEKit.Controller.KLControllerServer
import config.SettingsStore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PanelScreensTest {
    private fun str(id: Int, vararg args: Any): String = ApplicationProvider.getApplicationContext<android.content.Context>().getString(id, *args)
    private val compose = createEmptyComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(ComposeDispatcherReset()).around(compose)

    @After
    fun stopController() = KLControllerServer.stop()

    @Test
    fun controlPanelShowsItsGroupsAndSavesTheOutboundMode() {
        // A controller with a generated secret: the panel shows its address and the secret row.
        KLControllerServer.start("127.0.0.1", 0, null, true, false)
        val address = KLControllerServer.address
        ActivityScenario.launch(ControlPanelActivity::class.java).use {
            compose.onNodeWithText(str(R.string.cp_title)).assertExists()
            compose.onNodeWithText(str(R.string.cp_switches)).assertExists()
            compose.onNodeWithText(str(R.string.cp_http_api)).assertExists()
            compose.onNodeWithText(str(R.string.cp_http_api_token)).performScrollTo()
            // Off stops the controller; on again without a running configuration is refused with a notice.
            compose.onNodeWithText(str(R.string.cp_serving_on, address), substring = true).performScrollTo().performClick()
            assertFalse(KLControllerServer.running)
            compose.onNodeWithText(str(R.string.cp_http_api_desc), substring = true).performScrollTo().performClick()
            compose.waitUntil(5_000) { compose.onAllNodesWithText(str(R.string.cp_http_api_error_vpn_required)).fetchSemanticsNodes().isNotEmpty() }
            assertFalse(KLControllerServer.running)
            compose.onNodeWithText(str(R.string.cp_mode_global)).performScrollTo().performClick()
            compose.waitForIdle()
            assertEquals(OutboundMode.GLOBAL, SettingsStore(ApplicationProvider.getApplicationContext()).outboundMode)
            // A Pro switch without a licence raises the Pro alert instead of switching.
            compose.onNodeWithText(str(R.string.cp_mitm)).performScrollTo().performClick()
            compose.waitForIdle()
            compose.onNodeWithText(str(R.string.lic_requires_pro, str(R.string.cp_feature_mitm))).assertExists()
        }
    }
}
