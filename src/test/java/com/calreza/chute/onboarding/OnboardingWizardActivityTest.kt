package com.calreza.chute.onboarding

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.callbacks2.ChuteVpnSnapshot
import app.callbacks2.VpnController
import app.license.ChuteLicenseGate
import app.transport.ConfigurationRepository
import com.calreza.chute.ComposeDispatcherReset
import com.calreza.chute.MainActivity
import com.calreza.chute.R
import com.calreza.chute.vpn.ChuteVpnService
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket

/** A first start (no configuration) opens the onboarding wizard, which sets up the first configuration. */
@RunWith(RobolectricTestRunner::class)
class OnboardingWizardActivityTest {
    private val compose = createEmptyComposeRule()
    private val context: Context get() = ApplicationProvider.getApplicationContext()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(ComposeDispatcherReset()).around(compose)

    private fun shows(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun ActivityScenario<OnboardingWizardActivity>.finished(): Boolean {
        if (state == Lifecycle.State.DESTROYED) return true
        var finishing = false
        onActivity { finishing = it.isFinishing }
        return finishing
    }

    private fun click(res: Int) {
        shows(context.getString(res))
        compose.onNodeWithText(context.getString(res)).performScrollTo().performClick()
    }

    /** The wizard as the home screen opens it on a first start. */
    private fun openWizard(): ActivityScenario<OnboardingWizardActivity> {
        var started: Intent? = null
        ActivityScenario.launch(MainActivity::class.java).use { home -> home.onActivity { started = shadowOf(it).nextStartedActivity } }
        assertEquals(OnboardingWizardActivity::class.java.name, started?.component?.className)
        return ActivityScenario.launch<OnboardingWizardActivity>(started!!).also { shows(context.getString(R.string.onboard_wz_welcome_title)) }
    }

    @Test
    fun subscriptionFromALoopbackServerBecomesTheSelectedConfiguration() {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/Sub.conf") { exchange ->
            val bytes = "[General]\n\n[Proxy]\nP1 = socks5, 127.0.0.1, 1080\n\n[Rule]\nFINAL,P1\n".toByteArray()
            exchange.sendResponseHeaders(200, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
        try {
            openWizard().use { wizard ->
                click(R.string.onboard_wz_card_subscription)
                compose.onNode(hasSetTextAction()).performTextInput("http://127.0.0.1:${server.address.port}/Sub.conf")
                click(R.string.onboard_wz_subscription_load)
                shows(context.getString(R.string.onboard_wz_import_complete_title))
                assertEquals("Sub.conf", ConfigurationRepository(context).getSelectedFileName())
                click(R.string.onboard_wz_start_using)
                compose.waitUntil(5_000) { wizard.finished() }
            }
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun manualSetupChecksTheServerThenSavesAndStarts() {
        VpnController.setState(ChuteVpnSnapshot())
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { listener ->
            openWizard().use { wizard ->
                click(R.string.onboard_wz_card_manual)
                compose.onNode(hasSetTextAction()).performTextInput("Home = socks5, 127.0.0.1, ${listener.localPort}")
                click(R.string.onboard_wz_next)
                // the server answers: the wizard moves on to the websites by itself
                shows(context.getString(R.string.onboard_wz_websites_hint))
                click(R.string.onboard_wz_next)
                click(R.string.onboard_wz_next)
                click(R.string.onboard_wz_create_and_connect)
                // the system asks for the VPN consent; the user grants it
                var consent: Intent? = null
                compose.waitUntil(10_000) { wizard.onActivity { consent = shadowOf(it).nextStartedActivity }; consent != null }
                wizard.onActivity { shadowOf(it).receiveResult(consent, Activity.RESULT_OK, null) }
                compose.waitUntil(10_000) { wizard.finished() }
            }
        }
        val saved = ConfigurationRepository(context).loadSelectedConfiguration()!!
        assertTrue(saved.content, saved.content.contains("Home = socks5, 127.0.0.1"))
        assertTrue(saved.configuration!!.errorLines.toString(), saved.configuration!!.errorLines.isEmpty())
        assertEquals(ChuteVpnService::class.java.name, shadowOf(context as Application).nextStartedService?.component?.className)
        // no service runs here to report back: the next test starts from a stopped tunnel
        VpnController.setState(ChuteVpnSnapshot())
    }

    @Test
    fun aSecondConfigurationStaysBehindTheLicence() {
        val repository = ConfigurationRepository(context)
        repository.saveConfiguration("First.conf", "[General]\n\n[Rule]\nFINAL,DIRECT\n", true)
        // opened again from the settings (show onboarding)
        ActivityScenario.launch(OnboardingWizardActivity::class.java).use {
            click(R.string.onboard_wz_card_subscription)
            compose.onNode(hasSetTextAction()).performTextInput("http://127.0.0.1:9/Second.conf")
            click(R.string.onboard_wz_subscription_load)
            shows(ChuteLicenseGate.requiresProMessage(context, context.getString(R.string.main_feature_additional_configurations)))
        }
        assertEquals(listOf("First.conf"), repository.listConfigurations().map { it.fileName })
    }
}
