/*
 * Lays out the general settings screen as a column node holding two SettingsSections. The first
 * section gets draft, onDraftChange and onAuth, and the second gets draft, s and onDraftChange,
 * each through a GeneralSectionContent. The node's measure policy, locals and modifier are set
 * first, and the sections are then emitted before composer.p(true).
 */
package app.util2

import app.converter.StructuredConfigurationDraft
import app.screens.GeneralSettingsRestart
import app.sections.GeneralSectionContent
import app.settings.SettingsSections
import com.calreza.chute.R

fun GeneralSettingsSection(
    draft: StructuredConfigurationDraft,
    onDraftChange: (StructuredConfigurationDraft) -> Unit,
    onAuth: () -> Unit,
    s: String,
    composer: u0.p_2,
    changed: Int,
) {
    composer.b0(2083980982)
    // Unlike the other screens, every slot is ORed in whatever changed holds. Only 2 + 16 + 128 +
    // 1024 = 1170 in the masked bits leads to the composer.T() branch.
    val dirty = (if (composer.h(draft)) 4 else 2) or changed or
            (if (composer.h(onDraftChange)) 32 else 16) or
            (if (composer.h(onAuth)) 256 else 128) or
            (if (composer.f(s)) 2048 else 1024)
    if ((dirty and 0x493) == 1170 && composer.C()) {
        composer.T()
    } else {
        // Column node hosting the sections
        val measurePolicy = z.q_2.a(z.h_2(10), g1.c_2.n, composer, 6)
        val compositeKeyHash = composer.S.hashCode()
        val localMap = composer.l()
        val materializedModifier = g1.a_2.c(g1.o_2.a, composer)
        val factory = e2.j.b
        composer.d0()
        // composer.R picks between composer.k(factory) and composer.n0() and also forces the hash
        // write below.
        if (composer.R) {
            composer.k(factory)
        } else {
            composer.n0()
        }
        u0.b_2.z(e2.j.f, measurePolicy, composer)
        u0.b_2.z(e2.j.e, localMap, composer)
        val setCompositeKeyHash = e2.j.g
        // The hash is written only when composer.R is set or the stored value differs from
        // compositeKeyHash.
        if (composer.R || composer.N() != compositeKeyHash) {
            q.f0_2.v(compositeKeyHash, composer, compositeKeyHash, setCompositeKeyHash)
        }
        u0.b_2.z(e2.j.d, materializedModifier, composer)
        SettingsSections.section(
            b9.r_2.b(R.string.ef_general_section, composer), false,
            c1.k_2.d(-2011308952, GeneralSectionContent(draft, onDraftChange, onAuth, 2), composer), composer, 384, 2
        )
        SettingsSections.section(
            b9.r_2.b(R.string.ef_general_section_local_proxy, composer), false,
            c1.k_2.d(1354495569, GeneralSectionContent(draft, s, onDraftChange, 3), composer), composer, 384, 2
        )
        composer.p(true)
    }
    val scope = composer.t()
    if (scope != null) {
        // The restart action keeps the original changed, not dirty.
        scope.d = GeneralSettingsRestart(draft, onDraftChange, onAuth, s, changed, 1)
    }
}

fun pairOf(h1: Any?, h0: Any?): Pair<Any?, Any?> = h1 to h0
