package com.calreza.chute.automation

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.os.ResultReceiver
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelected
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import app.callbacks2.ChuteVpnSnapshot
import app.callbacks2.VpnController
import app.callbacks2.VpnStatus
import com.calreza.chute.ComposeDispatcherReset
import com.calreza.chute.R
import com.calreza.chute.vpn.ChuteLocalProxyService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AutomationTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val compose = createEmptyComposeRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(ComposeDispatcherReset()).around(compose)

    @After
    fun resetTunnelState() = VpnController.setState(ChuteVpnSnapshot())

    private fun fire(action: String?, results: MutableList<Boolean>) =
        Intent(PLUGIN_FIRE).setClass(context, AutomationReceiver::class.java)
            .putExtra(EXTRA_BUNDLE, Bundle().apply { putString("chute.action", action) })
            .putExtra("com.twofortyfouram.locale.intent.extra.RESULT_RECEIVER", object : ResultReceiver(null) {
                override fun onReceiveResult(code: Int, data: Bundle?) {
                    results += data!!.getBoolean("com.twofortyfouram.locale.intent.extra.RESULT_SUCCESS")
                }
            })

    @Test
    fun pluginEditorPreselectsTheSavedActionAndReturnsTheChosenOne() {
        val edit = Intent("com.twofortyfouram.locale.intent.action.EDIT_SETTING")
            .setClass(context, ChuteAutomationEditActivity::class.java)
            .putExtra(EXTRA_BUNDLE, Bundle().apply { putString("chute.action", "STOP") })
        ActivityScenario.launchActivityForResult<ChuteAutomationEditActivity>(edit).use { scenario ->
            compose.onNode(isSelected() and hasParent(hasText(context.getString(R.string.plugin_action_stop)))).assertExists()
            compose.onNodeWithText(context.getString(R.string.plugin_action_toggle)).performClick()
            compose.onNodeWithText(context.getString(R.string.plugin_save)).performClick()
            assertEquals(Activity.RESULT_OK, scenario.result.resultCode)
            val data = scenario.result.resultData
            assertEquals("TOGGLE", data.getBundleExtra(EXTRA_BUNDLE)!!.getString("chute.action"))
            assertEquals(context.getString(R.string.plugin_blurb_toggle), data.getStringExtra("com.twofortyfouram.locale.intent.extra.STRING_BLURB"))
        }
    }

    @Test
    fun broadcastsAreRefusedWithoutALicence() {
        val results = mutableListOf<Boolean>()
        context.sendBroadcast(fire("START", results))
        context.sendBroadcast(Intent("com.calreza.chute.action.START_VPN").setClass(context, AutomationReceiver::class.java))
        shadowOf(Looper.getMainLooper()).idle()
        // The plug-in host hears of the failure; the refusal toast comes once; nothing starts.
        assertEquals(listOf(false), results)
        assertEquals(1, ShadowToast.shownToastCount())
        assertEquals(context.getString(R.string.lic_requires_pro, context.getString(R.string.lic_feature_automation_title)), ShadowToast.getTextOfLatestToast())
        assertEquals(VpnStatus.STOPPED, VpnController.stateStore.value.status)
        assertNull(shadowOf(context as android.app.Application).nextStartedService)
    }

    @Test
    fun actionsJustBehindTheGateDriveTheTunnel() {
        context.getSharedPreferences("Chute_App_Settings", Context.MODE_PRIVATE).edit().putString("proxy_service_mode", "LOCAL_PROXY").commit()
        val results = mutableListOf<Boolean>()
        val receiver = AutomationReceiver()
        receiver.runAction(context, fire("START", results), PLUGIN_FIRE)
        assertEquals(VpnStatus.STARTING, VpnController.stateStore.value.status)
        assertEquals(ChuteLocalProxyService::class.java.name, shadowOf(context as android.app.Application).nextStartedService.component!!.className)
        VpnController.setState(ChuteVpnSnapshot(VpnStatus.RUNNING))
        receiver.runAction(context, Intent(), "com.calreza.chute.action.TOGGLE_VPN")
        assertEquals(VpnStatus.STOPPING, VpnController.stateStore.value.status)
        // A fire without an action fails; the host hears both outcomes.
        receiver.runAction(context, fire(null, results), PLUGIN_FIRE)
        assertEquals(listOf(true, false), results)
    }

    private companion object {
        const val PLUGIN_FIRE = "com.twofortyfouram.locale.intent.action.FIRE_SETTING"
        const val EXTRA_BUNDLE = "com.twofortyfouram.locale.intent.extra.BUNDLE"
    }
}
