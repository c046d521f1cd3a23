/*
 * Draws two action controls in sequence. After a fixed run of composer setup calls, each block
 * reuses the EditorSectionAction returned by the composer or builds a new one. It then hands that
 * action, with its own label, to r0.t3_2.i. Both actions get identical inputs and differ only by
 * the final index, 0 or 1.
 */
package app.ui5

import com.calreza.chute.ConfigurationStructuredEditorActivity

class ConfigSectionsLambda(
    val activity: ConfigurationStructuredEditorActivity,
    val listState: e1.r_2,
    val state: u0.v0_2,
    val selectedTab: u0.v0_2,
    val expanded: u0.v0_2,
    val searchText: u0.v0_2,
    val flags: u0.v0_2,
    val items: u0.v0_2,
    val isEnabled: Boolean
) : ci.e_2 {
    override fun invoke(composerArg: Any?, changedArg: Any?): Any? {
        val composer = composerArg as u0.p_2
        // The low two bits of changedArg decide the path. For 6, 6 and 3 is 2, so if composer.C()
        // is also true only T() runs. For 1 or 3, the full body runs.
        if (((changedArg as Number).toInt() and 3) == 2 && composer.C()) {
            composer.T()
        } else {
            val measurePolicy = z.q_2.a(z.k_2.c, g1.c_2.n, composer, 0)
            val compositeKeyHash = u0.b_2.r(composer)
            val localMap = composer.l()
            val modifier = g1.a_2.c(g1.o_2.a, composer)
            val factory = e2.j.b
            composer.d0()
            if (composer.R) {
                composer.k(factory)
            } else {
                composer.n0()
            }
            u0.b_2.z(e2.j.f, measurePolicy, composer)
            u0.b_2.z(e2.j.e, localMap, composer)
            val setCompositeKeyHash = e2.j.g
            if (composer.R || composer.N() != compositeKeyHash) {
                q.f0_2.v(compositeKeyHash, composer, compositeKeyHash, setCompositeKeyHash)
            }
            u0.b_2.z(e2.j.d, modifier, composer)

            composer.Z(686677586)
            // Plain or, unlike ||, does not short-circuit, so all seven check calls run on every
            // pass whatever the earlier results.
            val firstChanged = composer.g(isEnabled) or composer.f(state) or composer.h(activity) or
                composer.f(listState) or composer.f(selectedTab) or composer.f(expanded) or composer.f(searchText)
            var firstAction = composer.N()
            // A new action with index 0 is built and passed to k0 when any checked input changed
            // or N() returned the u0.l_2.a marker; otherwise the stored one is reused.
            if (firstChanged || firstAction === u0.l_2.a) {
                firstAction = EditorSectionAction(flags, isEnabled, activity, listState, state, selectedTab, expanded, searchText, items, 0)
                composer.k0(firstAction)
            }
            composer.p(false)
            r0.t3_2.i(firstAction as ci.a_2, null, false, null, null, null, EditorSectionContent.firstActionLabel, composer, 805306368, 510)

            composer.Z(686682938)
            val secondChanged = composer.g(isEnabled) or composer.f(state) or composer.h(activity) or
                composer.f(listState) or composer.f(selectedTab) or composer.f(expanded) or composer.f(searchText)
            var secondAction = composer.N()
            if (secondChanged || secondAction === u0.l_2.a) {
                secondAction = EditorSectionAction(flags, isEnabled, activity, listState, state, selectedTab, expanded, searchText, items, 1)
                composer.k0(secondAction)
            }
            composer.p(false)
            r0.t3_2.i(secondAction as ci.a_2, null, false, null, null, null, EditorSectionContent.secondActionLabel, composer, 805306368, 510)
            composer.p(true)
        }
        return nh.x_2.a
    }
}
