package com.calreza.chute.widget

import android.app.Application
import android.appwidget.AppWidgetManager
import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import app.callbacks2.ChuteVpnSnapshot
import app.callbacks2.VpnController
import app.callbacks2.VpnStatus
import com.CalreZa.KLNEKit.Configurations.KLConfiguration
import com.CalreZa.KLNEKit.Manager.KLPolicyManager
import com.calreza.chute.R
import com.calreza.chute.vpn.ChuteLocalProxyService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WidgetTest {
    private val context: Application = ApplicationProvider.getApplicationContext()
    private val settings = context.getSharedPreferences("Chute_App_Settings", Context.MODE_PRIVATE)
    private val widgets = shadowOf(AppWidgetManager.getInstance(context)).apply { setAlwaysRecreateViewsDuringUpdate(true) }

    @After
    fun reset() {
        VpnController.setState(ChuteVpnSnapshot())
        KLPolicyManager.reloadWithPolicies(emptyList(), emptyList())
    }

    private fun tap(id: Int, viewId: Int): View {
        widgets.getViewFor(id).at(viewId).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        return widgets.getViewFor(id)
    }

    private fun View.at(viewId: Int): View = findViewById<View>(viewId)!!
    private fun View.text(viewId: Int) = (at(viewId) as TextView).text.toString()

    @Test
    fun largeWidgetShowsTheStateAndItsModeSegmentsSetTheMode() {
        val id = widgets.createWidget(ChuteWidgetProvider::class.java, R.layout.widget_chute_compact)
        var view = widgets.getViewFor(id)
        assertEquals(context.getString(R.string.widget_status_stopped), view.text(R.id.widget_status))
        assertEquals(context.getString(R.string.widget_policy_none), view.text(R.id.widget_server))
        val rule = context.getString(R.string.main_mode_rule)
        assertEquals(context.getString(R.string.widget_mode_selected, rule), view.at(R.id.widget_mode_rule).contentDescription)
        view = tap(id, R.id.widget_mode_global)
        assertEquals("GLOBAL", settings.getString("outbound_mode", null))
        val global = context.getString(R.string.main_mode_global)
        assertEquals(context.getString(R.string.widget_mode_selected, global), view.at(R.id.widget_mode_global).contentDescription)
        assertEquals(rule, view.at(R.id.widget_mode_rule).contentDescription)
    }

    @Test
    fun switchStartsTheTunnelAndThePolicyRowCyclesTheGroup() {
        val config = KLConfiguration(content = "[Proxy Group]\nMain = select, DIRECT, REJECT\n")
        KLPolicyManager.reloadWithPolicies(config.policies, config.policyGroups)
        settings.edit().putString("proxy_service_mode", "LOCAL_PROXY").putString("widget_policy_group_name", "Main").commit()
        val id = widgets.createWidget(ChuteSmallWidgetProvider::class.java, R.layout.widget_chute_small_compact)
        assertEquals("DIRECT", widgets.getViewFor(id).text(R.id.widget_server))
        assertEquals("REJECT", tap(id, R.id.widget_server).text(R.id.widget_server))
        assertEquals("DIRECT", tap(id, R.id.widget_policy_row).text(R.id.widget_server))
        val view = tap(id, R.id.widget_switch)
        assertEquals(VpnStatus.STARTING, VpnController.stateStore.value.status)
        assertEquals(ChuteLocalProxyService::class.java.name, shadowOf(context).nextStartedService.component!!.className)
        assertEquals(context.getString(R.string.widget_status_connecting), view.text(R.id.widget_status))
        // While the tunnel is starting the switch takes no second toggle.
        assertFalse(view.at(R.id.widget_switch).hasOnClickListeners())
    }
}
