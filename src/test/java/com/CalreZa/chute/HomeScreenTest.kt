package com.calreza.chute

import android.content.Context
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.transport.ConfigurationRepository
import com.CalreZa.KLNEKit.Utils.Notification.KLNotificationCenter
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The app starts (ChuteApplication from the manifest, then the launcher) and its home screen shows what it holds. */
@RunWith(RobolectricTestRunner::class)
class HomeScreenTest {
    private val compose = createEmptyComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(ComposeDispatcherReset()).around(compose)

    private fun shows(text: String) =
        compose.waitUntil(5_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun homeScreenShowsStatusConfigurationAndLicenceNotice() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        assertTrue(context is ChuteApplication)
        ConfigurationRepository(context).saveConfiguration("Home.conf", "[General]\n\n[Proxy]\nP1 = socks5, 127.0.0.1, 1080\n\n[Rule]\nFINAL,DIRECT\n", true)
        ActivityScenario.launch(MainActivity::class.java).use {
            shows(context.getString(R.string.app_name))
            shows(context.getString(R.string.main_config_label, "Home.conf"))
            shows(context.getString(R.string.main_tap_to_start_vpn))
            // the engine reports what the refused licence leaves inactive: the home screen's banner tells it
            KLNotificationCenter.post("KLLicenseInactiveItemsDidChangeNotification", mapOf("scripts" to 2, "mitm" to true))
            shows(context.getString(R.string.lic_inactive_mitm))
        }
    }
}
