package com.calreza.chute

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import app.license.ChuteLicenseGate
import app.license.LicenseManager
import app.license.LicenseRecordCodec
import app.license.LicenseRenewalScheduler
import app.license.RenewalResult
import app.license.RenewalTrigger
import com.calreza.chute.license.KLNativeUtil
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The licence screen shows the free state and, from its purchase row, the mail and key inputs; an
 * activation is refused while the licence stays refused (libklnative not loaded): the gate stays closed.
 */
@RunWith(RobolectricTestRunner::class)
class LicenseActivityScreenTest {
    private val compose = createAndroidComposeRule<LicenseActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(ComposeDispatcherReset()).around(compose)

    @Test
    fun screenShowsTheInputsAndRefusesAnActivation() {
        val context = compose.activity
        val str = { id: Int -> context.getString(id) }
        // the free page: its title, the Pro features and the purchase row
        compose.onAllNodesWithText(str(R.string.lic_unlock_title)).assertCountEquals(1)
        compose.onNodeWithText(str(R.string.lic_group_pro_features)).assertExists()
        // the purchase group's title and its row
        compose.onAllNodesWithText(str(R.string.lic_purchase_license)).assertCountEquals(2)
        compose.onNodeWithText(str(R.string.lic_restore_purchase)).performScrollTo().performClick()
        // the activation page: mail and key inputs
        compose.onNodeWithText(str(R.string.lic_activation_title)).assertExists()
        compose.onNodeWithText(str(R.string.lic_group_mail)).assertExists()
        compose.onNodeWithText(str(R.string.lic_group_key)).assertExists()
        val fields = compose.onAllNodes(hasSetTextAction())
        fields.assertCountEquals(2)
        fields.onFirst().performTextReplacement("user@example.com")
        fields.onLast().performTextReplacement("KEY-1234")
        compose.onNodeWithText(str(R.string.lic_activate)).performClick()
        compose.waitUntil(5_000) {
            compose.onAllNodesWithText(str(R.string.lic_activated_failed), substring = true).fetchSemanticsNodes().isNotEmpty()
        }
        assertFalse(KLNativeUtil.available)
        assertFalse(LicenseManager(context).current().isLicensed(System.currentTimeMillis()))
        val gate = ChuteLicenseGate(LicenseManager(context), LicenseRecordCodec.getInstance(context))
        assertFalse(gate.isAllowed(1))
        assertTrue(gate.isAllowed(0))
        // with no certificate stored a renewal has nothing to send: no licence server is reached
        assertEquals(RenewalResult.SKIPPED, runBlocking { LicenseRenewalScheduler.runRenewal(context.applicationContext, RenewalTrigger.MANUAL) })
    }
}
