/*
 * Acts as a two-argument function whose body depends on kind: any non-zero kind emits a single
 * editor action button, and kind 0 emits a column of configuration action buttons. uiState and the
 * five painter slots are untyped and are cast to different types in each branch, so callers must
 * fill them to match the kind they pass. In both branches, when the low two bits of p2 equal 2 and
 * p1.C() returns true, only p1.T() is called and no button is emitted. Each p1.Z(number) call is
 * matched by a later p1.p(false).
 */
package app.ui

import com.calreza.chute.ConfigurationStructuredEditorActivity
import settings.ConfigurationUiState

class ConfigurationScreenBody(
    val uiState: Any?,
    val firstPainter: Any?,
    val secondPainter: Any?,
    val thirdPainter: Any?,
    val fourthPainter: Any?,
    val fifthPainter: Any?,
    val kind: Int
) : Function2<u0.p_2, Int, Unit> {

    @Suppress("UNCHECKED_CAST")
    override fun invoke(p1: u0.p_2, p2: Int) {
        if (kind != 0) {
            val activity = secondPainter as ConfigurationStructuredEditorActivity
            // p2 and 3 keeps the two lowest bits; for example p2 = 6 gives 2, so the bypass also
            // needs p1.C() to be true.
            if ((p2 and 3) == 2 && p1.C()) {
                p1.T()
            } else {
                p1.Z(1369927388)
                // The non-short-circuit or makes all four p1.h and p1.f calls run, even after an
                // earlier one returns true.
                val changed = p1.h(uiState as ni.u_2) or p1.f(firstPainter as u0.v0_2) or p1.h(activity) or p1.f(thirdPainter as u0.v0_2)
                val scope = uiState as ni.u_2
                val fourthState = fourthPainter as u0.v0_2
                val fifthState = fifthPainter as u0.v0_2
                val firstState = firstPainter as u0.v0_2
                val thirdState = thirdPainter as u0.v0_2
                var remembered = p1.N()
                // Rebuild the click action only when one of its captured values changed.
                if (changed || remembered == u0.l_2.a) {
                    val action = EditorAction(fourthState, scope, fifthState, activity, firstState, thirdState, 1)
                    // The action stored by p1.k0 is returned by p1.N() on later calls, so the same
                    // instance is reused until changed is true again.
                    p1.k0(action)
                    remembered = action
                }
                val onClick = remembered as () -> Unit
                p1.p(false)
                // The third argument is false here, unlike the primary button below, which takes
                // state.isPrimaryActionEnabled().
                r0.s3_2.i(onClick, null, false, null, null, null, ConfigurationEditorLabels.action, p1, 805306368, 510)
            }
        } else {
            if ((p2 and 3) == 2 && p1.C()) {
                p1.T()
            } else {
                // In this branch the slots must hold a ConfigurationUiState and zero-argument
                // callbacks, and a mismatched type fails at these casts.
                val state = uiState as ConfigurationUiState
                val onPrimary = firstPainter as () -> Unit
                val onSecondary = secondPainter as () -> Unit
                val onToggleActive = thirdPainter as () -> Unit
                val onToggleInactive = fourthPainter as () -> Unit
                val onTrailing = fifthPainter as () -> Unit
                // Emit the column layout node that holds the action buttons.
                val measurePolicy = z.r_2.a(z.k_2.c, g1.c_2.n, p1, 0)
                val compositeKeyHash = u0.b_2.q(p1)
                val localMap = p1.l()
                val modifier = g1.a_2.c(g1.o_2.a, p1)
                val factory = e2.j.b
                p1.d0()
                // When p1.R is true, p1.k(factory) is called, otherwise p1.n0(); either way,
                // measurePolicy, localMap, the key hash and modifier are then set through e2.j.
                if (p1.R) {
                    p1.k(factory)
                } else {
                    p1.n0()
                }
                u0.b_2.x(e2.j.f, measurePolicy, p1)
                u0.b_2.x(e2.j.e, localMap, p1)
                val setCompositeKeyHash = e2.j.g
                // The key hash is written when p1.R is true, or when p1.N() returns a value
                // different from compositeKeyHash.
                if (p1.R || p1.N() != compositeKeyHash) {
                    q3.j.w(compositeKeyHash, p1, compositeKeyHash, setCompositeKeyHash)
                }
                u0.b_2.x(e2.j.d, modifier, p1)
                r0.s3_2.i(onPrimary, null, state.isPrimaryActionEnabled(), null, null, null, ConfigurationActionLabels.primary, p1, 805306368, 506)
                r0.s3_2.i(onSecondary, null, false, null, null, null, ConfigurationActionLabels.secondary, p1, 805306368, 510)
                // Exactly one toggle button is emitted, chosen by state.isToggleActive(), and each
                // choice has its own p1.Z key.
                if (state.isToggleActive()) {
                    p1.Z(-1614174932)
                    r0.s3_2.i(onToggleActive, null, false, null, null, null, ConfigurationActionLabels.activeToggle, p1, 805306368, 510)
                    p1.p(false)
                } else {
                    p1.Z(-1614047305)
                    r0.s3_2.i(onToggleInactive, null, false, null, null, null, ConfigurationActionLabels.inactiveToggle, p1, 805306368, 510)
                    p1.p(false)
                }
                r0.s3_2.i(onTrailing, null, false, null, null, null, ConfigurationActionLabels.trailing, p1, 805306368, 510)
                // Paired with p1.d0() above, so the four emitted buttons fall between them.
                p1.p(true)
            }
        }
    }
}
