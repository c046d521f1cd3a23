package com.calreza.chute

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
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

/** The licence screen opens while the licence stays refused (libklnative not loaded): the gate stays closed. */
@RunWith(RobolectricTestRunner::class)
class LicenseActivityScreenTest {
    private val compose = createAndroidComposeRule<LicenseActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(ComposeDispatcherReset()).around(compose)

    @Test
    fun screenShowsAndTheGateStaysClosed() {
        val context = compose.activity
        // top bar and title both read the unlock title
        compose.onAllNodesWithText(context.getString(R.string.lic_unlock_title)).assertCountEquals(2)
        assertFalse(KLNativeUtil.available)
        assertFalse(LicenseManager(context).current().isLicensed(System.currentTimeMillis()))
        val gate = ChuteLicenseGate(LicenseManager(context), LicenseRecordCodec.getInstance(context))
        assertFalse(gate.isAllowed(1))
        assertTrue(gate.isAllowed(0))
        // with no certificate stored a renewal has nothing to send: no licence server is reached
        assertEquals(RenewalResult.SKIPPED, runBlocking { LicenseRenewalScheduler.runRenewal(context.applicationContext, RenewalTrigger.MANUAL) })
    }
}
