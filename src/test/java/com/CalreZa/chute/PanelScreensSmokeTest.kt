package com.calreza.chute

import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.lifecycle.Lifecycle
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

/** The panel's other screens open and show their titles with no tunnel running. */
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
    fun mcpScreen() {
        ActivityScenario.launch(McpActivity::class.java).use { shows(context.getString(R.string.mcp_title)) }
    }

    @Test
    fun sessionListAndMissingSession() {
        ActivityScenario.launch(SessionListActivity::class.java).use { shows(context.getString(R.string.sess_title)) }
        val intent = Intent(context, SessionDetailActivity::class.java).putExtra("com.calreza.chute.session.extra.RUN_ID", "none")
        ActivityScenario.launch<SessionDetailActivity>(intent).use { shows(context.getString(R.string.sess_missing_session_title)) }
    }

    @Test
    fun runtimeDashboard() {
        ActivityScenario.launch(RuntimeDashboardActivity::class.java).use { shows(context.getString(R.string.dash_title)) }
    }

    @Test
    fun socketTestAndFileManagerStubsFinish() {
        listOf(DebugSocketTestActivity::class.java, DiagnosticFileManagerActivity::class.java).forEach { stub ->
            ActivityScenario.launch(stub).use { assertEquals(stub.simpleName, Lifecycle.State.DESTROYED, it.state) }
        }
    }
}
