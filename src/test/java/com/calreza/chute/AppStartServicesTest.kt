package com.calreza.chute

import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import app.callbacks2.ChuteVpnSnapshot
import app.callbacks2.VpnController
import com.CalreZa.KLNEKit.JavaScript.KLSJSNotification
import com.calreza.chute.vpn.ChuteLocalProxyService
import config.SettingsStore
import crash.CrashHandler
import crashlog.CrashLog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import java.io.File

/** What ChuteApplication sets up at start and the manifest's boot receiver. */
@RunWith(RobolectricTestRunner::class)
class AppStartServicesTest {
    private val app: ChuteApplication get() = ApplicationProvider.getApplicationContext()

    @Test
    fun bootStartsTheTunnelOnlyWhenAskedAndAllowed() {
        VpnController.setState(ChuteVpnSnapshot())
        val prefs = SettingsStore(app).prefs
        fun boot(): Intent? {
            app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
            shadowOf(Looper.getMainLooper()).idle()
            return shadowOf(app).nextStartedService
        }
        assertNull(boot())
        prefs.edit().putBoolean("start_on_boot", true).apply()
        // the system VPN has no consent yet: nothing starts without the user
        assertNull(boot())
        prefs.edit().putString("proxy_service_mode", "LOCAL_PROXY").apply()
        assertEquals(ChuteLocalProxyService::class.java.name, boot()?.component?.className)
        VpnController.setState(ChuteVpnSnapshot())
    }

    @Test
    fun anUncaughtCrashIsWrittenToTheCrashFolder() {
        val handler = Thread.getDefaultUncaughtExceptionHandler()
        assertTrue(handler is CrashHandler)
        // the handler is installed once per process: in a test JVM it writes under the first test's files
        val log = ReflectionHelpers.getField<CrashLog>(handler, "log")
        assertEquals("crashes", log.directory.name)
        Thread({ throw IllegalStateException("crash for the test") }, "crashing-thread").apply { start(); join() }
        val report = log.reports().first().readText()
        assertTrue(report, report.contains("Thread: crashing-thread") && report.contains("crash for the test"))
    }

    @Test
    fun trojanPoliciesWithoutTlsOptionGetTlsOnce() {
        val prefs = SettingsStore(app).prefs
        // the start ran the migration on its own thread (nothing to change on a new install) and marked it done
        val deadline = System.currentTimeMillis() + 10_000
        while (!prefs.getBoolean("trojan_tls_migrated", false) && System.currentTimeMillis() < deadline) Thread.sleep(20)
        assertTrue(prefs.getBoolean("trojan_tls_migrated", false))
        // an install from before the migration: configurations on disk, no migration flag
        prefs.edit().remove("trojan_tls_migrated").apply()
        val dir = File(app.filesDir, "configurations").apply { mkdirs() }
        val trojan = "[General]\n\n[Proxy]\nT = trojan, 127.0.0.1, 443, password=pw\n\n[Rule]\nFINAL,T\n"
        val local = File(dir, "Local.conf").apply { writeText(trojan) }
        val managed = File(dir, "Managed.conf").apply { writeText("#!MANAGED-CONFIG http://127.0.0.1/m.conf\n$trojan") }
        app.migrateTrojanTlsConfigs()
        assertTrue(local.readText(), local.readText().contains("tls=true"))
        assertFalse(managed.readText().contains("tls=true"))
        assertTrue(prefs.getBoolean("trojan_tls_migrated", false))
        // it runs once: a configuration added later is left as it is
        val later = File(dir, "Later.conf").apply { writeText(trojan) }
        app.migrateTrojanTlsConfigs()
        assertEquals(trojan, later.readText())
    }

    @Test
    fun scriptNotificationsFromTheEngineArePosted() {
        val manager = shadowOf(app.getSystemService(NotificationManager::class.java))
        KLSJSNotification().post("Script title", "", "Script body", mapOf("url" to "https://example.org/"))
        // nothing to show: dropped
        KLSJSNotification().post(" ", "", "", null)
        shadowOf(Looper.getMainLooper()).idle()
        val posted = manager.allNotifications.single()
        assertEquals("Script title", posted.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Script body", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // a tap opens the script's link
        assertEquals("https://example.org/", shadowOf(posted.contentIntent).savedIntent.dataString)
    }
}
