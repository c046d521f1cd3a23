package com.calreza.chute

import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.lifecycle.Lifecycle
import app.session.SessionStore
import app.transport.ConfigurationRepository
import com.CalreZa.KLNEKit.DNS.DNSTestSupport
import com.CalreZa.KLNEKit.DNS.KLFakeDNSManager
import com.calreza.chute.dashboard.RuntimeDashboardActivity
import com.calreza.chute.diagnostics.DebugSocketTestActivity
import com.calreza.chute.diagnostics.DiagnosticFileManagerActivity
import com.calreza.chute.mcp.McpActivity
import com.calreza.chute.session.SessionDetailActivity
import com.calreza.chute.session.SessionListActivity
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The panel's other screens with no tunnel running. */
@RunWith(RobolectricTestRunner::class)
class PanelScreensSmokeTest {
    private val compose = createEmptyComposeRule()
    private val context: Context get() = ApplicationProvider.getApplicationContext()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(ComposeDispatcherReset()).around(compose)

    private fun shows(text: String) {
        compose.waitUntil(5_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun mcpScreenWritesTheServerSwitchesIntoTheSelectedFile() {
        val repository = ConfigurationRepository(context)
        repository.saveConfiguration("Home.conf", "[General]\n\n[Rule]\nFINAL,DIRECT\n", true)
        ActivityScenario.launch(McpActivity::class.java).use {
            shows(context.getString(R.string.mcp_server_footer))
            compose.onNodeWithText(context.getString(R.string.mcp_enable)).performClick()
            compose.waitUntil(5_000) { "external-mcp-server = 127.0.0.1:6180" in repository.loadSelectedConfiguration()!!.content }
            compose.onNodeWithText(context.getString(R.string.mcp_mask_secrets)).performScrollTo().performClick()
            compose.waitUntil(5_000) { "external-mcp-mask-secrets = false" in repository.loadSelectedConfiguration()!!.content }
        }
    }

    @Test
    fun sessionListOpensARunsDetail() {
        val store = SessionStore(context)
        val run = store.startSession("Home.conf")
        store.finishSession(run.runId, "failed", "tunnel closed")
        val detail = ActivityScenario.launch(SessionListActivity::class.java).use { scenario ->
            shows("FAILED  Home.conf")
            compose.onNodeWithText(run.runId).performClick()
            var sent: Intent? = null
            scenario.onActivity { sent = shadowOf(it).nextStartedActivity }
            sent!!
        }
        ActivityScenario.launch<SessionDetailActivity>(detail).use { shows("tunnel closed") }
        val missing = Intent(context, SessionDetailActivity::class.java).putExtra("com.calreza.chute.session.extra.RUN_ID", "none")
        ActivityScenario.launch<SessionDetailActivity>(missing).use { shows(context.getString(R.string.sess_missing_session_title)) }
    }

    @Test
    fun sessionKeepsAMultiLineError() {
        val store = SessionStore(context)
        val run = store.startSession("Home.conf")
        store.finishSession(run.runId, "failed", "tunnel closed\nby peer")
        val read = store.readSession(run.runId)!!
        assertEquals("tunnel closed\nby peer", read.error)
        assertEquals("failed", read.status)
    }

    @Test
    fun runtimeDashboardKeepsLogExportLocked() {
        ActivityScenario.launch(RuntimeDashboardActivity::class.java).use { scenario ->
            shows(context.getString(R.string.dash_section_overview))
            compose.onNodeWithText(context.getString(R.string.dash_tab_logs)).performScrollTo().performClick()
            // Without a licence the logs tab offers the Pro badge, which opens the licence screen, instead of the export.
            compose.onNodeWithContentDescription(context.getString(R.string.lic_chute_pro)).performClick()
            assertEquals(1, compose.onAllNodesWithText(context.getString(R.string.dash_tab_logs)).fetchSemanticsNodes().size)
            scenario.onActivity { assertEquals(LicenseActivity::class.java.name, shadowOf(it).nextStartedActivity.component?.className) }
        }
    }

    @Test
    fun runtimeDashboardOffersNoDeleteForAFakeIPRecord() {
        KLFakeDNSManager.fakeDNSRecordForDNSRequest(DNSTestSupport.query("fake.test"))!!
        ActivityScenario.launch(RuntimeDashboardActivity::class.java).use {
            shows(context.getString(R.string.dash_section_overview))
            compose.onNodeWithText(context.getString(R.string.dash_tab_dns)).performScrollTo().performClick()
            shows("fake.test")
            // The long-press menu offers copying only; the record is not deletable.
            compose.onNodeWithText("fake.test").performTouchInput { longClick() }
            shows(context.getString(android.R.string.copy))
            compose.onNodeWithContentDescription("fake.test").assertDoesNotExist()
        }
    }

    @Test
    fun socketTestAndFileManagerStubsFinish() {
        listOf(DebugSocketTestActivity::class.java, DiagnosticFileManagerActivity::class.java).forEach { stub ->
            ActivityScenario.launch(stub).use { assertEquals(stub.simpleName, Lifecycle.State.DESTROYED, it.state) }
        }
    }
}
