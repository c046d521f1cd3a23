package com.calreza.chute

import android.content.Context
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.transport.ConfigurationRepository
import com.calreza.chute.dashboard.RuntimeDashboardActivity
import com.calreza.chute.session.SessionListActivity
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The home screen's tools tab opens the control panel, the runtime dashboard and the session history. */
@RunWith(RobolectricTestRunner::class)
class HomeToolsTabTest {
    private val compose = createEmptyComposeRule()
    private val context: Context get() = ApplicationProvider.getApplicationContext()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(ComposeDispatcherReset()).around(compose)

    @Test
    fun toolsTabOpensThePanelDashboardAndSessions() {
        ConfigurationRepository(context).saveConfiguration("Home.conf", "[General]\n\n[Rule]\nFINAL,DIRECT\n", true)
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.onAllNodes(SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab))[1].performClick()
            val opened = listOf(
                R.string.main_control_panel to ControlPanelActivity::class.java,
                R.string.main_dashboard to RuntimeDashboardActivity::class.java,
                R.string.main_sessions to SessionListActivity::class.java,
            ).map { (label, _) ->
                compose.onNodeWithText(context.getString(label)).performClick()
                var next: String? = null
                scenario.onActivity { next = shadowOf(it).nextStartedActivity?.component?.className }
                next
            }
            assertEquals(listOf(ControlPanelActivity::class.java.name, RuntimeDashboardActivity::class.java.name, SessionListActivity::class.java.name), opened)
        }
    }
}
