/*
 * Emits two menu entries per call, each pairing a label with a MenuClickAction that is handed to
 * r0.m_2.b. The kind field picks the set: 0 uses MenuLabels with action indices 0 and 1, and any
 * other value uses SessionMenuLabels with indices 2 and 3. Each action is read back through
 * composer.N(). It is replaced, and stored again with k0, only when target or callback report a
 * change or the stored value is u0.l_2.a. Otherwise repeated calls reuse the same action object.
 */
package app.tunnel

import app.session.SessionMenuLabels

/**
 * Items of a dropdown menu; each item's click action is remembered and rebuilt only when
 * [target] or [callback] change.
 */
class DropdownMenuContent(
    val target: f2.h1_2,
    val callback: ReassemblyTimeoutCallback,
    val state: u0.v0_2,
    val kind: Int,
) : (z.s_2, u0.p_2, Int) -> Unit {

    override fun invoke(scope: z.s_2, composer: u0.p_2, changed: Int) {
        when (kind) {
            0 -> {
                // Only when bits 0x11 of changed equal exactly 16 and composer.C() is true does
                // the body call T() and emit no entries. Every other mask takes the else branch.
                if ((changed and 0x11) == 16 && composer.C()) {
                    composer.T()
                } else {
                    val firstLabel = MenuLabels.firstItem
                    composer.Z(-1234980841)
                    val target = this.target
                    val callback = this.callback
                    // The non-short-circuit or runs h() on both target and callback on every pass.
                    // state is not checked, so a new state alone keeps the old action.
                    val firstChanged = composer.h(target) or composer.h(callback)
                    var firstAction = composer.N()
                    val empty = u0.l_2.a
                    val state = this.state
                    // Example: on the first pass N() returns u0.l_2.a, so an action with index 0
                    // is built and stored through k0. A later pass with the same target and
                    // callback skips this block.
                    if (firstChanged || firstAction === empty) {
                        firstAction = MenuClickAction(target, callback, state, 0)
                        composer.k0(firstAction)
                    }
                    composer.p(false)
                    r0.m_2.b(firstLabel, firstAction as () -> Unit, null, false, null, null, composer, 6)
                    val secondLabel = MenuLabels.secondItem
                    // Each entry opens its own Z key before its N()/k0 pair and closes it with
                    // p(false), so the two cached actions are read and written under different
                    // keys.
                    composer.Z(-1234969970)
                    val secondChanged = composer.h(target) or composer.h(callback)
                    var secondAction = composer.N()
                    if (secondChanged || secondAction === empty) {
                        secondAction = MenuClickAction(target, callback, state, 1)
                        composer.k0(secondAction)
                    }
                    composer.p(false)
                    r0.m_2.b(secondLabel, secondAction as () -> Unit, null, false, null, null, composer, 6)
                }
            }
            else -> {
                if ((changed and 0x11) == 16 && composer.C()) {
                    composer.T()
                } else {
                    val firstLabel = SessionMenuLabels.firstItem
                    composer.Z(-403367249)
                    val target = this.target
                    val callback = this.callback
                    // This follows the same rebuild rule as kind 0, but the actions carry indices
                    // 2 and 3, distinct from the plain menu's 0 and 1.
                    val firstChanged = composer.h(target) or composer.h(callback)
                    var firstAction = composer.N()
                    val empty = u0.l_2.a
                    val state = this.state
                    if (firstChanged || firstAction === empty) {
                        firstAction = MenuClickAction(target, callback, state, 2)
                        composer.k0(firstAction)
                    }
                    composer.p(false)
                    r0.m_2.b(firstLabel, firstAction as () -> Unit, null, false, null, null, composer, 6)
                    val secondLabel = SessionMenuLabels.secondItem
                    composer.Z(-403356630)
                    val secondChanged = composer.h(target) or composer.h(callback)
                    var secondAction = composer.N()
                    if (secondChanged || secondAction === empty) {
                        secondAction = MenuClickAction(target, callback, state, 3)
                        composer.k0(secondAction)
                    }
                    composer.p(false)
                    r0.m_2.b(secondLabel, secondAction as () -> Unit, null, false, null, null, composer, 6)
                }
            }
        }
    }
}
