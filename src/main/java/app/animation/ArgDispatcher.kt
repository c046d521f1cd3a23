/*
 * Packs several two-argument callbacks into one class: invoke casts the captured target and both
 * call arguments to the types that the branch chosen by selector needs, then delegates. Rendering
 * branches return the shared unit value, while selector 1 returns the byte comparison result.
 */
package app.animation

import app.chute.core.TrafficBreakdown
import app.mcp.PageState
import app.util2.DashboardUi
import app.util2.McpScreenComponents
import app.util2.ModifierPanels
import com.CalreZa.KLNEKit.Shadowsocks.Crypt.KLSSTableCrypt

/** Several two-argument callbacks sharing an int argument; [selector] picks the body that runs. */
class ArgDispatcher(
    @JvmField val flags: Int,
    @JvmField val target: Any?,
    @JvmField val selector: Int
) : ci.e_2 {

    /**
     * Selector is fixed at 2 here, so invoke always takes the ModifierPanel branch with modifier
     * as target.
     */
    constructor(modifier: g1.r_2, flags: Int) : this(flags, modifier, 2)

    public override fun invoke(arg1: Any?, arg2: Any?): Any? {
        val unit = nh.x_2.a
        return when (selector) {
            0 -> {
                val breakdown = target as TrafficBreakdown
                val composer = arg1 as u0.p_2
                // This cast only checks the type: a non-Int arg2 throws ClassCastException, and
                // its value is not passed on.
                arg2 as Int
                // flags or 1 forces the low bit on, so flags 6 becomes 7 and flags 7 stays 7.
                DashboardUi.showTraffic(breakdown, composer, u0.b_2.C(flags or 1))
                unit
            }
            1 -> KLSSTableCrypt.Companion.compareBytes(
                target as kotlin.jvm.internal.y_2,
                flags,
                arg1 as Byte,
                arg2 as Byte
            )
            2 -> {
                val modifier = target as g1.r_2
                val composer = arg1 as u0.p_2
                arg2 as Int
                ModifierPanels.ModifierPanel(modifier, composer, u0.b_2.C(flags or 1))
                unit
            }
            else -> {
                val pageState = target as PageState
                val composer = arg1 as u0.p_2
                arg2 as Int
                McpScreenComponents.StatusSection(pageState, composer, u0.b_2.C(flags or 1))
                unit
            }
        }
    }
}
