package com.calreza.chute

import android.content.Context
import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.chute.core.GeoIpDatabaseManager
import app.chute.core.GeoIpSource
import com.CalreZa.KLNEKit.Manager.TestMaxMindDB
import com.calreza.chute.dashboard.remote.RemoteDashboardActivity
import com.calreza.chute.diagnostics.DiagnosticsActivity
import com.sun.net.httpserver.HttpServer
import config.AppListMode
import config.SettingsStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.InetSocketAddress

/** The screens the settings screen opens, each from its row there. */
@RunWith(RobolectricTestRunner::class)
class SettingsScreensTest {
    private val compose = createEmptyComposeRule()
    private val context: Context get() = ApplicationProvider.getApplicationContext()
    private fun str(id: Int, vararg args: Any): String = context.getString(id, *args)

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(ComposeDispatcherReset()).around(compose)

    /** Clicks the settings row titled [row] and returns the intent the settings screen sends. */
    private fun fromSettings(row: Int): Intent = ActivityScenario.launch(AboutActivity::class.java).use { scenario ->
        // the last node of that text: a choice above may share the row's title
        compose.onAllNodesWithText(str(row)).onLast().performScrollTo().performClick()
        var sent: Intent? = null
        scenario.onActivity { sent = shadowOf(it).nextStartedActivity }
        sent!!
    }

    private fun shows(text: String) =
        compose.waitUntil(5_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun diagnosticsShowsTheProxyReport() {
        ActivityScenario.launch<DiagnosticsActivity>(fromSettings(R.string.set_proxy_diagnosis)).use {
            shows("Engine")
            compose.onNodeWithText(str(R.string.set_proxy_diagnosis)).assertExists()
        }
    }

    @Test
    fun offlineDiagnosticBundleIsSavedWhereTheUserChose() {
        context.filesDir.resolve("logs").apply { mkdirs() }.resolve("runtime.log").writeText("started\n")
        val target = File(context.cacheDir, "bundle.zip")
        ActivityScenario.launch(AboutActivity::class.java).use { scenario ->
            compose.onNodeWithText(str(R.string.set_save_offline_diagnostic_bundle)).performScrollTo().performClick()
            scenario.onActivity {
                val request = shadowOf(it).nextStartedActivityForResult
                assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.intent.action)
                shadowOf(it).receiveResult(request.intent, android.app.Activity.RESULT_OK, Intent().setData(android.net.Uri.fromFile(target)))
            }
            val names = { runCatching { java.util.zip.ZipFile(target).use { zip -> zip.entries().toList().map { it.name } } }.getOrNull() }
            compose.waitUntil(5_000) { names() != null }
            assertTrue(names().toString(), names()!!.containsAll(listOf("device.txt", "host-report.txt", "engine.txt", "logs/runtime.log")))
            shows(str(R.string.set_save_diagnostic_bundle_done))
        }
    }

    @Test
    fun remoteDashboardAddsProfiles() {
        ActivityScenario.launch<RemoteDashboardActivity>(fromSettings(R.string.set_remote_dashboard)).use {
            shows(str(R.string.remote_title))
            compose.onNodeWithText(str(R.string.remote_add_profile)).performClick()
            shows(str(R.string.remote_save))
            assertTrue(compose.onAllNodesWithText(str(R.string.remote_field_name)).fetchSemanticsNodes().isNotEmpty())
        }
    }

    @Test
    fun manual() {
        ActivityScenario.launch<ManualActivity>(fromSettings(R.string.manual_title)).use {
            shows(str(R.string.manual_section_start_vpn))
        }
    }

    @Test
    fun notificationSettingsSaveSwitchesAndOpenTheSystemPage() {
        shadowOf(context as android.app.Application).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        ActivityScenario.launch<NotificationSettingsActivity>(fromSettings(R.string.set_notifications)).use { scenario ->
            compose.onNodeWithText(str(R.string.notifset_network_changed)).performScrollTo().performClick()
            compose.waitForIdle()
            assertTrue(SettingsStore(context).prefs.getBoolean("notify_network_changed", false))
            // Turning notifications off goes to the system page of this app.
            compose.onNodeWithText(str(R.string.notifset_allow_notification)).performScrollTo().performClick()
            scenario.onActivity {
                val sent = shadowOf(it).nextStartedActivity
                assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, sent.action)
                assertEquals(context.packageName, sent.getStringExtra(Settings.EXTRA_APP_PACKAGE))
            }
        }
    }

    @Test
    fun appListSavesTheCheckedPackagesUnderItsMode() {
        SettingsStore(context).prefs.edit().putString("app_proxy_mode", AppListMode.EXCLUDE_SELECTED.name).commit()
        val other = android.content.pm.PackageInfo().apply {
            packageName = "org.example.other"
            applicationInfo = android.content.pm.ApplicationInfo().apply { packageName = "org.example.other"; nonLocalizedLabel = "Other App" }
        }
        shadowOf(context.packageManager).installPackage(other)
        ActivityScenario.launch<AppListActivity>(fromSettings(R.string.set_blacklisted_applications)).use {
            shows("Other App")
            compose.onNodeWithText("Other App").performClick()
            compose.onNode(hasText("1") and hasClickAction()).performScrollTo().performClick()
            compose.waitForIdle()
            assertEquals(setOf("org.example.other"), SettingsStore(context).prefs.getStringSet("blacklist_selected_packages", null))
            assertEquals(setOf("org.example.other"), SettingsStore(context).proxySelectedPackages)
        }
    }

    @Test
    fun geoIpDownloadsFromTheSetUrlAndRefusesATruncatedFile() {
        var body = ByteArray(10)
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange -> exchange.sendResponseHeaders(200, body.size.toLong()); exchange.responseBody.use { it.write(body) } }
        server.start()
        try {
            ActivityScenario.launch<GeoIpDatabaseActivity>(fromSettings(R.string.set_geoip_database)).use { scenario ->
                lateinit var activity: GeoIpDatabaseActivity
                scenario.onActivity { activity = it }
                val url = "http://127.0.0.1:${server.address.port}/country.mmdb"
                compose.onAllNodes(hasText(str(R.string.geoip_custom_url_label)) and hasClickAction()).onFirst().performScrollTo().performClick()
                compose.onNode(hasSetTextAction()).performTextReplacement(" $url ")
                compose.onNodeWithText(str(android.R.string.ok)).performClick()
                assertEquals(url, SettingsStore(context).prefs.getString("geoip_custom_url", null))

                fun download(): String? {
                    activity.progressState.value = null
                    compose.onAllNodes(hasText(str(R.string.cfg_download)) and hasClickAction()).onFirst().performScrollTo().performClick()
                    compose.waitUntil(10_000) { activity.progressState.value != null }
                    return activity.progressState.value?.text
                }
                assertEquals("Downloaded database is invalid or incomplete", download())
                assertTrue(!GeoIpDatabaseManager.getInfo(context, GeoIpSource.GEOIP).exists)

                val db = File(context.cacheDir, "country.mmdb")
                val padding = List(2) { List(240) { "x".repeat(280) } }
                TestMaxMindDB.write(db, "GeoLite2-Country", listOf("203.0.113.0/24" to mapOf("country" to mapOf("iso_code" to "US"), "pad" to padding)))
                body = db.readBytes()
                assertEquals(str(R.string.geoip_database_updated, str(R.string.geoip_label_geoip)), download())
                val info = GeoIpDatabaseManager.getInfo(context, GeoIpSource.GEOIP)
                assertTrue(info.exists && info.loaded)
            }
        } finally {
            server.stop(0)
        }
    }
}
