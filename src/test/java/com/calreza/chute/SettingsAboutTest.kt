package com.calreza.chute

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.transport.ConfigurationRepository
import app.ui.MainActivityAction
import com.sun.net.httpserver.HttpServer
import config.SettingsStore
import config.ThemeMode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import update.SelectedConfigStore
import java.net.InetSocketAddress

/** The settings hub, opened from the home screen's settings button, keeps its choices and opens its pages. */
@RunWith(RobolectricTestRunner::class)
class SettingsAboutTest {
    private val compose = createEmptyComposeRule()
    private val context: Context get() = ApplicationProvider.getApplicationContext()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(ComposeDispatcherReset()).around(compose)

    private fun shows(text: String) =
        compose.waitUntil(5_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun click(res: Int) = compose.onNodeWithText(context.getString(res)).performScrollTo().performClick()

    private fun <A : Activity> ActivityScenario<A>.nextStarted(): Intent {
        var intent: Intent? = null
        onActivity { intent = shadowOf(it).nextStartedActivity }
        return intent!!
    }

    /** The settings screen as the home screen's settings button opens it. */
    private fun openSettings(): ActivityScenario<AboutActivity> {
        ConfigurationRepository(context).saveConfiguration("Home.conf", "[General]\n\n[Rule]\nFINAL,DIRECT\n", true)
        val home = ActivityScenario.launch(MainActivity::class.java)
        home.onActivity { MainActivityAction(it, 6).invoke() }
        val intent = home.nextStarted()
        assertEquals(AboutActivity::class.java.name, intent.component?.className)
        return ActivityScenario.launch<AboutActivity>(intent).also { shows(context.getString(R.string.set_title)) }
    }

    @Test
    fun settingsKeepChoicesAndOpenPages() {
        val about = openSettings()
        val prefs = SettingsStore(context).prefs
        click(R.string.set_service_mode_local_proxy)
        compose.waitForIdle()
        assertEquals("LOCAL_PROXY", prefs.getString("proxy_service_mode", null))
        click(R.string.set_proxied_applications)
        compose.waitForIdle()
        assertEquals("ONLY_SELECTED", prefs.getString("app_proxy_mode", null))
        // the diagnostics report goes out as text through a chooser
        click(R.string.set_export_diagnostics)
        val chooser = about.nextStarted()
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val report = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getStringExtra(Intent.EXTRA_TEXT)
        assertTrue(!report.isNullOrBlank())
        click(R.string.set_privacy)
        assertEquals(Intent.ACTION_VIEW, about.nextStarted().action)
        click(R.string.ack_title)
        val acknowledgements = about.nextStarted()
        assertEquals(AcknowledgementsActivity::class.java.name, acknowledgements.component?.className)
        ActivityScenario.launch<AcknowledgementsActivity>(acknowledgements).use { shows("Gson") }
        click(R.string.locale_language)
        compose.onNodeWithText("Deutsch").performScrollTo().performClick()
        compose.waitForIdle()
        assertEquals("de", context.getSharedPreferences("Chute_App_Settings", Context.MODE_PRIVATE).getString("app_language_tag", null))
        click(R.string.set_theme)
        click(R.string.set_theme_dark)
        compose.waitForIdle()
        assertEquals(ThemeMode.DARK, SettingsStore(context).themeMode)
        about.close()
    }

    @Test
    fun updateCheckReadsTheManifestFromTheServer() {
        var body = """{"versionCode": 96, "versionName": "0.7.0", "downloadUrl": "http://127.0.0.1/chute.apk", "releaseNotes": "notes"}"""
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/manifest.json") { exchange ->
            val bytes = body.toByteArray()
            exchange.sendResponseHeaders(if (body.isEmpty()) 500 else 200, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        server.start()
        try {
            SelectedConfigStore(context, 0).settings.edit()
                .putString("update_manifest_url", "http://127.0.0.1:${server.address.port}/manifest.json").apply()
            openSettings().use {
                click(R.string.set_check_update)
                shows(context.getString(R.string.upd_download))
                shows("notes")
            }
            body = ""
            openSettings().use {
                click(R.string.set_check_update)
                shows(context.getString(R.string.upd_check_failed))
            }
        } finally {
            server.stop(0)
        }
    }
}
