package com.calreza.chute

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.chute.core.OutboundMode
import config.SettingsStore
import org.junit.Assert.assertEquals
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

    @Test
    fun controlPanelShowsItsGroupsAndSavesTheOutboundMode() {
        ActivityScenario.launch(ControlPanelActivity::class.java).use {
            compose.onNodeWithText(str(R.string.cp_title)).assertExists()
            compose.onNodeWithText(str(R.string.cp_switches)).assertExists()
            compose.onNodeWithText(str(R.string.cp_http_api)).assertExists()
            compose.onNodeWithText(str(R.string.cp_mode_global)).performClick()
            compose.waitForIdle()
            assertEquals(OutboundMode.GLOBAL, SettingsStore(ApplicationProvider.getApplicationContext()).outboundMode)
            // A Pro switch without a licence raises the Pro alert instead of switching.
            compose.onNodeWithText(str(R.string.cp_mitm) + " · Pro").performScrollTo().performClick()
            compose.waitForIdle()
            compose.onNodeWithText(str(R.string.lic_requires_pro, str(R.string.cp_feature_mitm))).assertExists()
        }
    }
}
