/*
 * Wraps a call to z.d.b as a two-argument function value, passing its seven captured values, the
 * given composer and a fixed flag value; the Int argument is not used.
 */
package app.ui6

import kotlin.jvm.internal.Lambda

class ComposeContentLambda(
    private val scope: g1.r_2,
    private val state: z.g_2,
    private val slot: z.i,
    private val modifier: g1.i,
    private val index: Int,
    private val count: Int,
    private val layoutFlags: c1.f_2,
    changed: Int,
) : Lambda<Unit>(2), (u0.p_2, Int) -> Unit {
    override fun invoke(
        composer: u0.p_2,
        force: Int,
    ) {
        // Re-runs the composable with the captured arguments and fixed change flags.
        z.d.b(scope, state, slot, modifier, index, count, layoutFlags, composer, u0.b_2.C(1572919))
    }
}
