package com.calreza.chute.config.errors

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.transport.ConfigurationRepository
import com.calreza.chute.ComposeDispatcherReset
import com.calreza.chute.ConfigurationSelectionActivity
import com.calreza.chute.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A broken configuration's error icon in the list opens its error lines, which copy to the clipboard. */
@RunWith(RobolectricTestRunner::class)
class ConfigurationErrorReportActivityTest {
    private val compose = createEmptyComposeRule()
    @get:Rule val chain: RuleChain = RuleChain.outerRule(ComposeDispatcherReset()).around(compose)

    @Test
    fun listOpensTheErrorLinesAndCopiesThem() {
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        ConfigurationRepository(ctx).saveConfiguration("Broken.conf", "[General]\n[Rule]\nNOT-A-RULE,foo,DIRECT\nFINAL,DIRECT\n", false)
        var opened: Intent? = null
        ActivityScenario.launch(ConfigurationSelectionActivity::class.java).use { list ->
            compose.waitForIdle()
            // The row's first button (before its overflow) is the error icon.
            compose.onAllNodes(hasClickAction() and hasAnyAncestor(hasText("Broken.conf")) and SemanticsMatcher.keyNotDefined(SemanticsProperties.Selected))[0].performClick()
            list.onActivity { opened = shadowOf(it).nextStartedActivity }
        }
        assertEquals("Broken.conf", opened!!.getStringExtra("com.calreza.chute.extra.ERROR_REPORT_FILE_NAME"))
        ActivityScenario.launch<ConfigurationErrorReportActivity>(opened).use {
            compose.waitForIdle()
            assertTrue(compose.onAllNodesWithText("NOT-A-RULE", substring = true).fetchSemanticsNodes().isNotEmpty())
            compose.onNodeWithText(ctx.getString(R.string.cfg_error_report_copy)).performClick()
            compose.waitForIdle()
            val clip = ctx.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()
            assertTrue(clip, clip.contains("NOT-A-RULE"))
        }
    }
}
