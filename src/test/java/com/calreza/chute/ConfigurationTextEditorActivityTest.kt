package com.calreza.chute

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.transport.ConfigurationRepository
import com.calreza.chute.config.errors.ConfigurationErrorReportActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder

/**
 * The text editor: managed configurations open from the list (read-only with an update interval, else saved and
 * uploaded to their server on loopback); the structured editor's text draft goes and comes back, errors held up.
 */
@RunWith(RobolectricTestRunner::class)
class ConfigurationTextEditorActivityTest {
    private val compose = createEmptyComposeRule()
    @get:Rule val chain: RuleChain = RuleChain.outerRule(ComposeDispatcherReset()).around(compose)

    private val ctx get() = ApplicationProvider.getApplicationContext<Context>()
    private fun str(id: Int, vararg args: Any) = ctx.getString(id, *args)
    private fun shows(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    private val conf = "[General]\n\n[Proxy]\nP1 = socks5, 127.0.0.1, 1080\n\n[Rule]\nFINAL,P1\n"

    private fun click(text: String) {
        val node = hasText(text) and hasClickAction() and isEnabled()
        compose.waitUntil(10_000) { compose.onAllNodes(node).fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodes(node)[0].performClick()
        compose.waitForIdle()
    }

    /** What the list's Edit action opens for [name]. */
    private fun editFromList(name: String): Intent {
        var opened: Intent? = null
        ActivityScenario.launch(ConfigurationSelectionActivity::class.java).use { list ->
            compose.waitForIdle()
            val more = compose.onAllNodes(hasClickAction() and hasAnyAncestor(hasText(name)) and SemanticsMatcher.keyNotDefined(SemanticsProperties.Selected))
            more[more.fetchSemanticsNodes().lastIndex].performClick()
            click(str(R.string.cfg_edit_configuration_title))
            list.onActivity { opened = shadowOf(it).nextStartedActivity }
        }
        assertEquals(ConfigurationTextEditorActivity::class.java.name, opened!!.component!!.className)
        return opened!!
    }

    @Test
    fun managedConfigurationsOpenFromTheList() {
        var uploaded = ""
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/configuration") { ex ->
            uploaded = URLDecoder.decode(ex.requestBody.readBytes().toString(Charsets.UTF_8), "UTF-8")
            ex.sendResponseHeaders(200, 2)
            ex.responseBody.use { it.write("{}".toByteArray()) }
        }
        server.start()
        val base = "http://127.0.0.1:${server.address.port}"
        val repo = ConfigurationRepository(ctx)
        repo.saveConfiguration("Fixed.conf", "#!MANAGED-CONFIG $base/configuration?path=fixed.conf interval=86400\n$conf", false)
        repo.saveConfiguration("Team.conf", "#!MANAGED-CONFIG $base/configuration?path=team.conf\n$conf", false)
        try {
            // With an update interval it is read-only, and closes without asking.
            ActivityScenario.launchActivityForResult<ConfigurationTextEditorActivity>(editFromList("Fixed.conf")).use { editor ->
                compose.waitForIdle()
                assertTrue(shows("FINAL,P1"))
                assertFalse(shows(str(R.string.btn_save)))
                compose.onNodeWithContentDescription(str(R.string.editor_back)).performClick()
                assertEquals(Activity.RESULT_CANCELED, editor.result.resultCode)
            }
            // Without one it is edited, saved, and goes back to its server.
            val edited = "#!MANAGED-CONFIG $base/configuration?path=team.conf\n" + conf.replace("FINAL,P1", "FINAL,DIRECT")
            ActivityScenario.launchActivityForResult<ConfigurationTextEditorActivity>(editFromList("Team.conf")).use { editor ->
                compose.onNode(hasSetTextAction()).performTextReplacement(edited)
                click(str(R.string.btn_save))
                click(str(R.string.remote_upload_code))
                compose.waitUntil(10_000) { var done = false; editor.onActivity { done = it.isFinishing }; done }
                assertEquals(Activity.RESULT_OK, editor.result.resultCode)
            }
            assertEquals(edited, File(ctx.filesDir, "configurations/Team.conf").readText())
            assertTrue(uploaded, uploaded.contains("FINAL,DIRECT") && uploaded.endsWith("&n=team.conf") && !uploaded.contains("MANAGED"))
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun structuredEditorsTextDraftComesBack() {
        ConfigurationRepository(ctx).saveConfiguration("Sample.conf", conf, false)
        val intent = Intent(ctx, ConfigurationStructuredEditorActivity::class.java).putExtra("com.calreza.chute.extra.FILE_NAME", "Sample.conf")
        ActivityScenario.launch<ConfigurationStructuredEditorActivity>(intent).use { structured ->
            click(str(R.string.el_text))
            var draftIntent: Intent? = null
            structured.onActivity { draftIntent = shadowOf(it).nextStartedActivityForResult.intent }
            assertTrue(draftIntent!!.getBooleanExtra("com.calreza.chute.extra.RETURN_DRAFT", false))
            val draft = File(draftIntent!!.getStringExtra("com.calreza.chute.extra.DRAFT_PATH")!!)
            assertTrue(draft.readText().contains("P1 = socks5"))

            val edited = conf.replace("\n\n[Rule]", "\nP2 = socks5, 127.0.0.1, 1081\n\n[Rule]")
            ActivityScenario.launchActivityForResult<ConfigurationTextEditorActivity>(draftIntent).use { editor ->
                val field = hasSetTextAction() and hasText("[General]", substring = true)
                // Text with an error line asks first and offers its error report.
                compose.onNode(field).performTextReplacement(edited + "NOT-A-RULE,foo,DIRECT\n")
                click(str(R.string.btn_save))
                compose.waitUntil(10_000) { shows(str(R.string.editor_save_anyway_title)) }
                click(str(R.string.common_cancel))
                click(str(R.string.cfg_error_view_errors))
                editor.onActivity {
                    val report = shadowOf(it).nextStartedActivity
                    assertEquals(ConfigurationErrorReportActivity::class.java.name, report.component!!.className)
                    assertTrue(report.getStringExtra("com.calreza.chute.extra.ERROR_REPORT_CONTENT")!!.contains("NOT-A-RULE"))
                }
                compose.onNode(field).performTextReplacement(edited)
                click(str(R.string.btn_save))
                assertEquals(Activity.RESULT_OK, editor.result.resultCode)
                assertEquals(edited, draft.readText())
                structured.onActivity { shadowOf(it).receiveResult(draftIntent, Activity.RESULT_OK, editor.result.resultData) }
            }
            compose.waitUntil(5_000) { shows(ctx.resources.getQuantityString(R.plurals.el_count_policies, 2, 2)) }
            assertFalse(draft.exists())
        }
    }
}
