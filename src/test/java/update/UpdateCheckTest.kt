package update

import android.content.Context
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.calreza.chute.AboutActivity
import com.calreza.chute.ComposeDispatcherReset
import com.calreza.chute.R
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.InetSocketAddress

/** The settings screen's update check against a manifest on a loopback server the setting points at. */
@RunWith(RobolectricTestRunner::class)
class UpdateCheckTest {
    private val compose = createEmptyComposeRule()
    private val context: Context = ApplicationProvider.getApplicationContext()
    private var manifest = ""
    private val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/manifest.json") { exchange ->
            val bytes = manifest.toByteArray()
            exchange.sendResponseHeaders(200, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        start()
    }

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(ComposeDispatcherReset()).around(compose)

    @After
    fun stop() = server.stop(0)

    private fun check(expect: String) {
        compose.onNodeWithText(context.getString(R.string.set_check_update)).performScrollTo().performClick()
        compose.waitUntil(10_000) { compose.onAllNodesWithText(expect).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun onlyANewerBuildIsOfferedAndAMandatoryOneCannotBePutOff() {
        SelectedConfigStore(context, 0).settings.edit().putString("update_manifest_url", "http://127.0.0.1:${server.address.port}/manifest.json").commit()
        ActivityScenario.launch(AboutActivity::class.java).use {
            // This build is 95: the same version is up to date.
            manifest = """{"versionCode": 95, "versionName": "0.6.0", "downloadUrl": "http://127.0.0.1/chute.apk"}"""
            check(context.getString(R.string.upd_up_to_date))
            // A version code given as text still counts; a mandatory update has no "later".
            manifest = """{"versionCode": " 97 ", "versionName": "0.7.1", "downloadUrl": "http://127.0.0.1/chute.apk", "mandatory": true}"""
            check(context.getString(R.string.upd_new_version_row, "0.7.1"))
            compose.onNodeWithText(context.getString(R.string.upd_download)).assertExists()
            assertTrue(compose.onAllNodesWithText(context.getString(R.string.upd_later)).fetchSemanticsNodes().isEmpty())
        }
    }
}
