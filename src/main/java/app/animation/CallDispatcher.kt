/*
 * Bundles twenty-one two-argument callbacks behind one invoke. The first and second values are
 * captured at construction, selector picks a branch, and each branch casts the captured pair and
 * both call arguments to its own types, so values that do not match the chosen branch make a cast
 * throw ClassCastException. Most branches pass the pair and arg1 to a screen function, along with
 * a fixed constant run through u0.b_2.C, and then return the unit value. Selectors 2 and 5 return
 * computed results, and selector 12 routes arg2 by its runtime type.
 */
package app.animation

import android.app.Activity
import android.graphics.Paint
import android.util.DisplayMetrics
import android.util.TypedValue
import app.binding.WireGuardImport
import app.chute.core.TailscaleRuntimeStatus
import app.chute.core.TrafficBreakdown
import app.diagnostics.AppInfo
import app.labels.ActionLabels
import app.onboarding.OnboardingCallbacks
import app.onboarding.OnboardingState
import app.remote.RemoteState
import app.settings.AppSettings
import app.tunnel.SpacingTokens
import app.tunnel.SpeedGraphics
import app.ui5.FilterState
import app.ui5.ValueConfig
import app.util2.ActivityOverlay
import app.util2.AppInfoScreens
import app.util2.ConfigScreens
import app.util2.DashboardUi
import app.util2.FilterScreens
import app.util2.ImportDialog
import app.util2.OnboardingWizardScreens
import app.util2.RemoteWeb
import app.util2.RuleLines
import app.util2.TailscaleScreens
import app.util2.TrafficCharts
import app.util2.ValueScreens
import com.CalreZa.KLNEKit.Configurations.Rules.KLLine
import com.CalreZa.KLNEKit.JavaScript.KLSJSEngine
import com.calreza.chute.AboutActivity
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicReference
import u0.l1_2
import u0.r1_2
import u0.y1_2

/** Several two-argument callbacks in one class; [selector] picks the body that runs. */
class CallDispatcher(
    @JvmField val first: Any?,
    @JvmField val selector: Int,
    @JvmField val second: Any?
) : ci.e_2 {

    /**
     * Takes selector last and reorders the arguments into the primary constructor's first,
     * selector, second order.
     */
    constructor(first: Any?, second: Any?, unused: Int, selector: Int) : this(first, selector, second)

    @Suppress("UNCHECKED_CAST")
    public override fun invoke(arg1: Any?, arg2: Any?): Any? {
        val unit = nh.x_2.a
        return when (selector) {
            0 -> {
                val breakdown = first as TrafficBreakdown
                val modifier = second as g1.r_2
                val composer = arg1 as u0.p_2
                // Casting arg2 only checks that it is an Int and its value is not passed on; the
                // constant given to u0.b_2.C is fixed per branch rather than taken from the
                // arguments.
                arg2 as Int
                DashboardUi.showBlockApps(breakdown, modifier, composer, u0.b_2.C(1))
                unit
            }
            1 -> {
                val wireGuardImport = first as WireGuardImport
                val onDismiss = second as ci.a_2
                val composer = arg1 as u0.p_2
                arg2 as Int
                // This branch passes 9 rather than 1 to u0.b_2.C; across branches the constant is
                // 1, 9, 49 or 73 and is never computed from arg2.
                ImportDialog.show(wireGuardImport, onDismiss, composer, u0.b_2.C(9))
                unit
            }
            // Returns getOrSetIndex's result directly instead of unit; arg1 and arg2 may be null,
            // but a non-null value of another type still fails its cast.
            2 -> KLSJSEngine.getOrSetIndex(
                first as AtomicReference<Any?>,
                second as CountDownLatch,
                arg1 as String?,
                arg2 as Throwable?
            )
            3 -> {
                val appInfo = first as AppInfo
                val callback = second as ci.a_2
                val composer = arg1 as u0.p_2
                arg2 as Int
                AppInfoScreens.handleCallback(appInfo, callback, composer, u0.b_2.C(1))
                unit
            }
            4 -> {
                val line = first as KLLine
                val callback = second as ci.a_2
                val composer = arg1 as u0.p_2
                arg2 as Int
                RuleLines.onTimeLine(line, callback, composer, u0.b_2.C(1))
                unit
            }
            5 -> {
                val paint = first as Paint
                val metrics = second as DisplayMetrics
                val text = arg1 as String
                val size = arg2 as Float
                // Converts size from sp to pixels using metrics and stores the result on the
                // passed Paint, so the paint keeps this text size after the call returns.
                paint.textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, size, metrics)
                // Divides the pixel width by density to give a width in dp, so 120 px of text at
                // density 2.0 returns 60.0 as a Float.
                paint.measureText(text) / metrics.density
            }
            6 -> {
                val spacing = first as SpacingTokens
                // Only the List type is checked at runtime, not the element types, so a wrong
                // element surfaces only where it is read.
                val speeds = second as List<Any?>
                val composer = arg1 as u0.p_2
                arg2 as Int
                TrafficCharts.requestDraw(spacing, speeds, composer, u0.b_2.C(49))
                unit
            }
            7 -> {
                val history = first as List<Any?>
                val modifier = second as g1.r_2
                val composer = arg1 as u0.p_2
                arg2 as Int
                SpeedGraphics.draw(history, modifier, composer, u0.b_2.C(1))
                unit
            }
            8 -> {
                val settings = first as AppSettings
                val remoteState = second as RemoteState
                val composer = arg1 as u0.p_2
                arg2 as Int
                RemoteWeb.remoteScreen(settings, remoteState, composer, u0.b_2.C(73))
                unit
            }
            9 -> {
                val label = first as String
                val modifier = second as g1.r_2
                val composer = arg1 as u0.p_2
                arg2 as Int
                ActionLabels.actionLabel(label, modifier, composer, u0.b_2.C(49))
                unit
            }
            10 -> {
                val state = first as OnboardingState
                val callback = second as ci.a_2
                val composer = arg1 as u0.p_2
                arg2 as Int
                OnboardingWizardScreens.AlwaysOnStep(state, callback, composer, u0.b_2.C(1))
                unit
            }
            11 -> {
                val callbacks = first as OnboardingCallbacks
                val callback = second as ci.c_2
                val composer = arg1 as u0.p_2
                arg2 as Int
                OnboardingWizardScreens.PolicySavedStep(callbacks, callback, composer, u0.b_2.C(9))
                unit
            }
            12 -> {
                // In this branch arg1 is an index and arg2 is a value routed by its type, and
                // nothing is rendered; writer and scope come from the captured pair.
                val scope = first as c1.l_2
                val writer = second as y1_2
                val index = arg1 as Int
                // Types are checked in the order u0.j, r1_2, l1_2; an arg2 matching none of them,
                // null included, leaves everything untouched and only unit is returned.
                if (arg2 is u0.j) {
                    (scope.e as w0.e_2).b(arg2)
                } else if (arg2 is r1_2) {
                    // An r1_2 whose field a is a u0.n_2 is skipped entirely, so neither u0.q_2.f
                    // nor scope.f runs for it.
                    if (arg2.a !is u0.n_2) {
                        // u0.q_2.f runs with writer and index before scope.f receives the same
                        // arg2; the l1_2 branch keeps this order, writing first and then calling
                        // arg2.d().
                        u0.q_2.f(writer, index, arg2)
                        scope.f(arg2)
                    }
                } else if (arg2 is l1_2) {
                    u0.q_2.f(writer, index, arg2)
                    arg2.d()
                }
                unit
            }
            13 -> {
                val activity = first as Activity
                val callback = second as ci.a_2
                val composer = arg1 as u0.p_2
                arg2 as Int
                ActivityOverlay.show(activity, callback, composer, u0.b_2.C(1))
                unit
            }
            14 -> {
                // This branch needs an AboutActivity specifically, while selector 13 accepts any
                // Activity, because showThemeDialog is called as a member on it.
                val activity = first as AboutActivity
                val callback = second as ci.a_2
                val composer = arg1 as u0.p_2
                arg2 as Int
                activity.showThemeDialog(callback, composer, u0.b_2.C(1))
                unit
            }
            15 -> {
                val text = first as String
                val onChange = second as ci.c_2
                val composer = arg1 as u0.p_2
                arg2 as Int
                FilterScreens.SearchField(text, onChange, composer, u0.b_2.C(1))
                unit
            }
            16 -> {
                val filterState = first as FilterState
                val onChange = second as ci.c_2
                val composer = arg1 as u0.p_2
                arg2 as Int
                FilterScreens.FilterBar(filterState, onChange, composer, u0.b_2.C(1))
                unit
            }
            17 -> {
                val callback = first as ci.a_2
                // onChange is cast to ci.e_2, the interface this class implements, so a
                // CallDispatcher or ArgDispatcher instance is accepted here.
                val onChange = second as ci.e_2
                val composer = arg1 as u0.p_2
                arg2 as Int
                ConfigScreens.RefreshIntervalField(callback, onChange, composer, u0.b_2.C(1))
                unit
            }
            18 -> {
                val value = first as String
                val config = second as ValueConfig
                val composer = arg1 as u0.p_2
                arg2 as Int
                ValueScreens.ValueField(value, config, composer, u0.b_2.C(1))
                unit
            }
            19 -> {
                val status = first as TailscaleRuntimeStatus
                val callback = second as ci.a_2
                val composer = arg1 as u0.p_2
                arg2 as Int
                TailscaleScreens.TailscaleStatusCard(status, callback, composer, u0.b_2.C(9))
                unit
            }
            else -> {
                val nodes = first as List<Any?>
                val onSelect = second as ci.c_2
                val composer = arg1 as u0.p_2
                arg2 as Int
                TailscaleScreens.NodeList(nodes, onSelect, composer, u0.b_2.C(1))
                unit
            }
        }
    }
}
