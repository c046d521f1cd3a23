/*
 * Unpacks two packed float pairs into a rectangle, builds enter and exit animation specs for fade
 * and slide transitions from a direction flag, and launches an Intent with a scene transition when
 * one can be used. The functions share no state and can be called in any order.
 */
package app.ui3

import app.ui.DispatchFunction
import math.ops.DivideFunction

// Both longs hold two packed floats: the top-left point and the size.
fun toRectFromPacked(l: Long, l1: Long): m1.c_2 {
    // The high 32 bits of each long hold the first float and the low 32 bits the second; a left of
    // 5 with a packed width of 10 gives a right of 15.
    val left = Float.fromBits((l shr 32).toInt())
    val top = Float.fromBits((l and 0xFFFFFFFFL).toInt())
    val right = left + Float.fromBits((l1 shr 32).toInt())
    val bottom = top + Float.fromBits((l1 and 0xFFFFFFFFL).toInt())
    return m1.c_2(left, top, right, bottom)
}

/**
 * Returns the 5-bit field that starts at bit i1; for i = 96 and i1 = 5 this is 96 shr 5 = 3,
 * masked to 3.
 */
fun extractBits(i: Int, i1: Int): Int = (i shr i1) and 31

fun fadeTransitionSpec(forward: Boolean): s.t_2 {
    val enterOffset: DivideFunction = DivideFunction(forward, 0)
    val exitOffset: DivideFunction = DivideFunction(forward, 1)

    val spec = s.a0_2.c(enterOffset, t.d.n(220, 0, null, 6)).a(
        s.a0_2.a(t.d.n(160, 0, null, 6), 2)
    )
    val spec2 = s.a0_2.d(exitOffset, t.d.n(180, 0, null, 6)).a(
        s.a0_2.b(t.d.n(140, 0, null, 6), 2)
    )

    return s.t_2(spec, spec2)
}

fun slideTransitionSpec(forward: Boolean): s.t_2 {
    var c: s.t_2? = null
    if (forward) {
        val spec2 = s.a0_2.c(
            DispatchFunction(15), t.d.n(300, 0, null, 6)
        )
        val spec3 = s.a0_2.d(
            DispatchFunction(16), t.d.n(300, 0, null, 6)
        )
        c = s.t_2(spec2, spec3)
    } else {
        val spec2 = s.a0_2.c(
            DispatchFunction(17), t.d.n(300, 0, null, 6)
        )
        val spec3 = s.a0_2.d(
            DispatchFunction(15), t.d.n(300, 0, null, 6)
        )
        c = s.t_2(spec2, spec3)
    }
    val f = if (forward) 1f else -1f
    c.c.h(f)
    return c
}

fun android.content.Context.startActivityWithTransition(intent: android.content.Intent) {
    var hActivity: android.app.Activity? = null
    var ctx: android.content.Context = this
    // Unwraps ContextWrapper layers until an Activity is found; a context that is neither an
    // Activity nor a wrapper ends the search with no activity.
    while (true) {
        if (ctx is android.app.Activity) {
            hActivity = ctx
            break
        }
        if (ctx is android.content.ContextWrapper) {
            ctx = ctx.baseContext
        } else {
            hActivity = null
            break
        }
    }
    val activity = hActivity
    // Uses the plain startActivity when there is no Activity or its decor view does not exist or
    // is not laid out yet.
    if (activity != null && activity.window.peekDecorView()?.isLaidOut == true) {
        val options = android.app.ActivityOptions.makeSceneTransitionAnimation(activity)
        activity.startActivity(intent, options.toBundle())
    } else {
        startActivity(intent)
    }
}
