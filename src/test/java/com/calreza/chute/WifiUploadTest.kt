package com.calreza.chute

import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.transport.ConfigurationRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

@RunWith(RobolectricTestRunner::class)
class WifiUploadTest {
    private val compose = createEmptyComposeRule()
    private val context: Context get() = ApplicationProvider.getApplicationContext()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(ComposeDispatcherReset()).around(compose)

    private fun request(url: String, form: String? = null): Pair<Int, String> {
        val connection = URL(url).openConnection() as HttpURLConnection
        if (form != null) {
            connection.doOutput = true
            connection.outputStream.use { it.write(form.toByteArray()) }
        }
        val code = connection.responseCode
        val body = (if (code < 400) connection.inputStream else connection.errorStream).use { it.readBytes().decodeToString() }
        return code to body
    }

    /** Another device loads the page and posts a configuration with the PIN the screen shows. */
    @Test
    fun uploadsAConfigurationWithThePin() {
        // Opened from the configuration list's add menu.
        val opened = ActivityScenario.launch(ConfigurationSelectionActivity::class.java).use { list ->
            compose.onNodeWithContentDescription(context.getString(R.string.cfg_add_configuration_from)).performClick()
            // the last option lies below the small test screen: its click action is run directly
            compose.onNodeWithText(context.getString(R.string.cfg_option_wifi_upload)).performSemanticsAction(SemanticsActions.OnClick)
            var sent: Intent? = null
            list.onActivity { sent = shadowOf(it).nextStartedActivity }
            sent!!
        }
        ActivityScenario.launch<WifiUploadActivity>(opened).use { scenario ->
            lateinit var activity: WifiUploadActivity
            scenario.onActivity { activity = it }
            compose.waitUntil(5_000) { activity.port.value != 0 }
            val base = "http://127.0.0.1:${activity.port.value}"
            assertTrue(request("$base/").second.contains("name=\"pin\""))
            val content = URLEncoder.encode("[General]\nloglevel = notify\n", "UTF-8")
            val wrong = request("$base/upload", "pin=x&name=Wifi.conf&content=$content")
            assertEquals(400, wrong.first)
            assertTrue(wrong.second.contains("Wrong PIN"))
            assertEquals(200, request("$base/upload", "pin=${activity.pin.value}&name=Wifi.conf&content=$content").first)
            shadowOf(Looper.getMainLooper()).idle()
            val saved = ConfigurationRepository(context).listConfigurations().single { it.fileName == activity.uploadedFileNames.value.single() }
            assertTrue(saved.content.contains("loglevel = notify"))
        }
    }
}
