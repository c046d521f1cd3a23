package com.calreza.chute

import android.content.Context
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.callbacks2.ChuteVpnSnapshot
import app.callbacks2.VpnController
import app.callbacks2.VpnStatus
import app.chute.core.ChuteCoreManager
import app.transport.ConfigurationRepository
import com.CalreZa.KLNEKit.Utils.Notification.KLNotificationCenter
import com.calreza.chute.vpn.ChuteLocalProxyService
import config.SettingsStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.ServerSocket

/** The app starts (ChuteApplication from the manifest, then the launcher) and its home screen shows what it holds. */
@RunWith(RobolectricTestRunner::class)
class HomeScreenTest {
    private val compose = createEmptyComposeRule()
    private val context: Context get() = ApplicationProvider.getApplicationContext()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(ComposeDispatcherReset()).around(compose)

    private fun shows(text: String) =
        compose.waitUntil(5_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    private fun await(status: VpnStatus) {
        val deadline = System.currentTimeMillis() + 25_000
        while (VpnController.stateStore.value.status != status && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
    }

    @Test
    fun homeScreenShowsStatusConfigurationAndLicenceNotice() {
        assertTrue(context is ChuteApplication)
        ConfigurationRepository(context).saveConfiguration("Home.conf", "[General]\n\n[Proxy]\nP1 = socks5, 127.0.0.1, 1080\n\n[Rule]\nFINAL,DIRECT\n", true)
        ActivityScenario.launch(MainActivity::class.java).use { home ->
            shows(context.getString(R.string.app_name))
            shows(context.getString(R.string.main_config_label, "Home.conf"))
            shows(context.getString(R.string.main_tap_to_start_vpn))
            // the engine reports what the refused licence leaves inactive: the home screen's banner tells it
            KLNotificationCenter.post("KLLicenseInactiveItemsDidChangeNotification", mapOf("scripts" to 2, "mitm" to true))
            shows(context.getString(R.string.lic_inactive_mitm))
            // a tap on the banner opens the licence screen
            compose.onNodeWithText(context.getString(R.string.lic_inactive_mitm), substring = true).performClick()
            home.onActivity { assertEquals(LicenseActivity::class.java.name, shadowOf(it).nextStartedActivity.component?.className) }
        }
    }

    @Test
    fun runningHomeScreenShowsTheGlobalPolicyAndSelectsInItsGroup() {
        VpnController.setState(ChuteVpnSnapshot())
        val port = { ServerSocket(0).use { it.localPort } }
        SettingsStore(context).prefs.edit().putString("proxy_service_mode", "LOCAL_PROXY")
            .putString("selected_global_policy_name", "Pick").apply()
        ConfigurationRepository(context).saveConfiguration(
            "Groups.conf",
            "[General]\ninterface = 127.0.0.1\nport = ${port()}\nsocks-interface = 127.0.0.1\nsocks-port = ${port()}\n" +
                "dns-server = 127.0.0.1:${port()}\n\n[Proxy]\nAlpha = socks5, 127.0.0.1, ${port()}\nBravo = socks5, 127.0.0.1, ${port()}\n\n" +
                "[Proxy Group]\nPick = select, Alpha, Bravo\n\n[Rule]\nFINAL, Pick\n",
            select = true,
        )
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithContentDescription(context.getString(R.string.main_switch_image)).performClick()
            val service = Robolectric.buildService(ChuteLocalProxyService::class.java, shadowOf(context as ChuteApplication).nextStartedService)
                .create().startCommand(0, 1)
            await(VpnStatus.RUNNING)
            shows(context.getString(R.string.main_tap_to_disconnect))
            // the global policy is the select group, shown with its member; a tap opens the members, a choice is kept per group
            compose.onNodeWithText("Pick → Alpha", substring = true).performScrollTo().performClick()
            shows("Bravo")
            compose.onNodeWithText("Bravo").performClick()
            shows("Pick → Bravo")
            assertEquals(1, SettingsStore(context).prefs.getInt("selected_policy_group_index_Pick", -1))
            assertEquals(1, ChuteCoreManager.getSelectGroups("Pick").single().selectedIndex)
            compose.onNodeWithContentDescription(context.getString(R.string.main_switch_image)).performClick()
            // the switch stops the run again (the engine is shared by the tests of this process)
            @Suppress("DEPRECATION")
            service.withIntent(shadowOf(context as ChuteApplication).nextStartedService).startCommand(0, 2)
            await(VpnStatus.STOPPED)
            service.destroy()
        }
    }
}
