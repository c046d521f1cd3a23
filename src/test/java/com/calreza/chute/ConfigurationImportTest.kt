package com.calreza.chute

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.google.zxing.client.android.Intents
import com.sun.net.httpserver.HttpServer
import org.junit.After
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
import java.net.URLDecoder
import java.util.Base64

/**
 * The list's import sheet: a download link, a local file, a pasted share link, a scanned code and a remote
 * repository (its files come managed: #!MANAGED-CONFIG) each become a stored configuration, against a
 * loopback server. Without a licence only the first configuration may be added.
 */
@RunWith(RobolectricTestRunner::class)
class ConfigurationImportTest {
    private val compose = createEmptyComposeRule()
    @get:Rule val chain: RuleChain = RuleChain.outerRule(ComposeDispatcherReset()).around(compose)

    private val ctx get() = ApplicationProvider.getApplicationContext<Context>()
    private fun str(id: Int, vararg args: Any) = ctx.getString(id, *args)
    private val dir get() = File(ctx.filesDir, "configurations")
    private val conf = "[General]\n\n[Proxy]\nP1 = socks5, 127.0.0.1, 1080\n\n[Rule]\nFINAL,P1\n"
    private val link = "ss://" + Base64.getUrlEncoder().withoutPadding().encodeToString("aes-256-gcm:pw".toByteArray()) + "@127.0.0.1:8388#HK"

    private fun click(text: String) {
        compose.waitUntil(5_000) { compose.onAllNodes(hasText(text) and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(hasText(text) and hasClickAction())[0].performClick()
        compose.waitForIdle()
    }

    private fun add(option: Int) {
        compose.onNodeWithContentDescription(str(R.string.cfg_add_configuration_from)).performClick()
        click(str(option))
    }

    /** Waits for the one stored configuration, returns its text and removes it, so the next import is a first one again. */
    private fun imported(name: String): String {
        val file = File(dir, name)
        compose.waitUntil(10_000) { file.isFile && file.length() > 0 && dir.list()!!.size == 1 }
        compose.waitForIdle()
        return file.readText().also { file.delete() }
    }

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        fun serve(path: String, body: String) = createContext(path) { ex ->
            val bytes = body.toByteArray()
            ex.sendResponseHeaders(200, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        serve("/a.conf", conf)
        serve("/check", """{"name":"Team"}""")
        serve("/list", """[{"path":"team.conf"}]""")
        serve("/configuration", """{"c":"${conf.replace("\n", "\\n")}"}""")
        start()
    }
    private val base = "http://127.0.0.1:${server.address.port}"

    @After fun stopServer() = server.stop(0)

    /** Hands the list's scanner (zxing-android-embedded's ScanContract) a decoded [code]. */
    private fun scan(list: ActivityScenario<ConfigurationSelectionActivity>, code: String) {
        add(R.string.cfg_option_download_qr)
        list.onActivity {
            val scanner = shadowOf(it).nextStartedActivityForResult.intent
            shadowOf(it).receiveResult(scanner, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, code))
        }
    }

    @Test
    fun importsFromEachSource() {
        val wireGuard = File(ctx.cacheDir, "wg0.conf").apply {
            writeText("[Interface]\nPrivateKey = yAnz5TF+lXXJte14tji3zlMNq+hd2rYUIgJBgB3fBmk=\nAddress = 10.8.0.2/32\n\n" +
                "[Peer]\nPublicKey = xTIBA5rboUvnH4htodjb6e697QjLERt1NAB4mZqp8Dg=\nAllowedIPs = 0.0.0.0/0\nEndpoint = 127.0.0.1:51820\n")
        }
        ActivityScenario.launch(ConfigurationSelectionActivity::class.java).use { list ->
            compose.waitForIdle()
            add(R.string.cfg_option_download_url)
            compose.onNode(hasSetTextAction()).performTextReplacement("$base/a.conf")
            click(str(R.string.cfg_download))
            assertEquals(conf, imported("Downloaded.conf"))

            add(R.string.cfg_option_import_local_file)
            list.onActivity {
                val picker = shadowOf(it).nextStartedActivityForResult.intent
                assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.action)
                shadowOf(it).receiveResult(picker, Activity.RESULT_OK, Intent().setData(Uri.fromFile(wireGuard)))
            }
            assertTrue(imported("wg0.conf").contains("[Rule]\nFINAL,"))

            ctx.getSystemService(ClipboardManager::class.java)!!.setPrimaryClip(ClipData.newPlainText("", link))
            add(R.string.cfg_option_import_from_clipboard)
            assertTrue(imported("HK.conf").endsWith("[Rule]\nFINAL,HK\n"))

            scan(list, "chute://import?url=" + Uri.encode("$base/a.conf"))
            assertEquals(conf, imported("Downloaded.conf"))

            add(R.string.cfg_option_remote_server)
            compose.onNode(hasSetTextAction()).performTextReplacement(base)
            click(str(R.string.cfg_load))
            compose.waitUntil(10_000) { File(dir, "team.conf").isFile }
            compose.waitForIdle()
            assertEquals("#!MANAGED-CONFIG $base/configuration?path=team.conf\n$conf", File(dir, "team.conf").readText())

            // A second configuration needs Pro.
            add(R.string.cfg_option_import_from_clipboard)
            val locked = str(R.string.lic_requires_pro, str(R.string.cfg_feature_importing_share_link))
            assertTrue(compose.onAllNodesWithText(locked).fetchSemanticsNodes().isNotEmpty())
            assertEquals(listOf("team.conf"), dir.list()!!.toList())
        }
    }

    /** A code may also carry the configuration text itself, or name a remote repository. */
    @Test
    fun scannedTextAndRepositoryLinks() {
        ActivityScenario.launch(ConfigurationSelectionActivity::class.java).use { list ->
            compose.waitForIdle()
            scan(list, conf)
            assertEquals(conf.trim(), imported("Imported.conf"))
            scan(list, "chute://remote?url=$base")
            compose.waitUntil(10_000) { File(dir, "team.conf").isFile }
            compose.waitForIdle()
            assertTrue(File(dir, "team.conf").readText().startsWith("#!MANAGED-CONFIG $base/configuration?path=team.conf\n"))
        }
    }

    /** A repository file's path goes out as a query value, so a name with a space reaches the server whole. */
    @Test
    fun repositoryFileNameWithASpace() {
        server.createContext("/spaced") { ex ->
            val query = ex.requestURI.rawQuery.orEmpty().split('&').map { URLDecoder.decode(it, "UTF-8") }
            val body = when (ex.requestURI.path) {
                "/spaced/check" -> """{"name":"Team"}"""
                "/spaced/list" -> """[{"path":"Team A.conf"}]"""
                else -> if ("path=Team A.conf" in query) """{"c":"${conf.replace("\n", "\\n")}"}""" else "{}"
            }.toByteArray()
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        ActivityScenario.launch(ConfigurationSelectionActivity::class.java).use { list ->
            compose.waitForIdle()
            scan(list, "chute://remote?url=$base/spaced")
            compose.waitUntil(10_000) { File(dir, "Team A.conf").isFile }
        }
    }
}
