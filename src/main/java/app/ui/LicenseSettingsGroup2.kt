/*
 * Supplies Compose content for license actions in one of two layouts chosen by which public
 * constructor was used: kind 0 draws a refresh row and a revoke row through the activity's
 * ActionRow, and kind 1 draws a padded layout holding a purchase hint and two full-width buttons
 * for the same callbacks. In both, every control is enabled only when disabled is false. The
 * private primary constructor keeps kind matched to the context type that branch casts to.
 */
package app.ui

import android.content.Context
import androidx.compose.foundation.layout.FillElement
import com.calreza.chute.LicenseActivity
import com.calreza.chute.R

class LicenseSettingsGroup2 private constructor(
    val kind: Int,
    val context: Context,
    val disabled: Boolean,
    val onRefresh: di.a_2,
    val onRevoke: di.a_2,
) : di.f_2 {
    constructor(activity: LicenseActivity, disabled: Boolean, onRefresh: di.a_2, onRevoke: di.a_2) :
        this(0, activity, disabled, onRefresh, onRevoke)

    constructor(disabled: Boolean, context: Context, onRefresh: di.a_2, onRevoke: di.a_2) :
        this(1, context, disabled, onRefresh, onRevoke)

    override fun invoke(p1: Any?, p2: Any?, p3: Any?): Any? {
        when (kind) {
            0 -> {
                val activity = context as LicenseActivity
                val paddingValues = p1 as z.t_2
                val composer = p2 as u0.p_2
                val flags = (p3 as Number).toInt()
                
                // flags masked by 0x11 equal to 16 together with a true composer.C() skip drawing
                // through T(); e.g. flags 16 may skip, while 17 or 0 always draw.
                if ((flags and 0x11) != 16 || !composer.C()) {
                    activity.ActionRow(dg.g_2.c(R.string.lic_refresh_license, composer), !disabled, false, false,
                        onRefresh, composer, 0, 12)
                    activity.ActionRow(dg.g_2.c(R.string.lic_revoke_license, composer), !disabled, true, false,
                        onRevoke, composer, 3456, 0)
                } else {
                    composer.T()
                }
            }
            else -> {
                val maxWidthModifier = p1 as z.t_2
                val composer = p2 as u0.p_2
                val flags = (p3 as Number).toInt()
                
                if ((flags and 0x11) != 16 || !composer.C()) {
                    val modifierContent = g1.o_2.a
                    // 12 is used for both padding arguments and again as the size of the z.d.d
                    // element after the hint text.
                    val padding = 12f
                    val modifier = androidx.compose.foundation.layout.b_2.j(modifierContent, padding, padding)
                    
                    val alignment = g1.c_2.n
                    val layout = z.k_2.c
                    val measurePolicy = z.r_2.a(layout, alignment, composer, 0)
                    val density = u0.b_2.q(composer)
                    val layoutDirection = composer.l()
                    val composedModifier = g1.a_2.c(modifier, composer)
                    
                    val node = e2.j.b
                    composer.d0()
                    if (composer.R) composer.k(node) else composer.n0()
                    u0.b_2.x(e2.j.f, measurePolicy, composer)
                    u0.b_2.x(e2.j.e, layoutDirection, composer)
                    val setKeyHash = e2.j.g
                    // Density is written only on insertion or when the stored slot value differs
                    // from the current density.
                    if (composer.R || composer.N() != density) {
                        q3.j.w(density, composer, density, setKeyHash)
                    }
                    u0.b_2.x(e2.j.d, composedModifier, composer)
                    
                    r0.v5_2.b(dg.g_2.c(R.string.lic_website_purchase_hint, composer), null, (composer.j(r0.a1_2.a) as r0.y0_2).s, e9.m0.b(14), null, null, 0L, null, 0L, 0, false, 0, 0, null, composer, 3072, 0, 131058)

                    z.d.d(androidx.compose.foundation.layout.c_2.d(modifierContent, padding), composer)
                    
                    val fillMaxWidth: FillElement = androidx.compose.foundation.layout.c_2.a
                    val btnModifier = androidx.compose.foundation.layout.c_2.f(fillMaxWidth, 46f, 0f, 2)
                    val buttonColors = f0.e_2.a(8)
                    composer.Z(-1501526900)
                    // The refresh wrapper is remembered in the composition and rebuilt only when
                    // context or onRefresh changed or the slot holds u0.l_2.a, so other
                    // recompositions reuse one instance.
                    val isChanged = composer.h(context)
                    val refreshChange = composer.f(onRefresh)
                    var current = composer.N()
                    if (isChanged or refreshChange || current == u0.l_2.a) {
                        current = app.dashboard.ContextAction(context, 7, onRefresh)
                        composer.k0(current)
                    }
                    val targetFun = current as di.a_2
                    composer.p(false)
                    // The refresh button invokes that remembered wrapper, while the revoke button
                    // below passes onRevoke directly.
                    r0.s3_2.b(targetFun, btnModifier, !disabled, buttonColors, null, null, null, null, vf.LicenseButtonContents.primaryContent, composer, 805306416, 496)
                    z.d.d(androidx.compose.foundation.layout.c_2.d(modifierContent, 4f), composer)
                    
                    val revokeBtnModifier = androidx.compose.foundation.layout.c_2.f(fillMaxWidth, 46f, 0f, 2)
                    r0.s3_2.i(onRevoke, revokeBtnModifier, !disabled, null, null, null, vf.LicenseButtonContents.secondaryContent, composer, 805306416, 504)
                    composer.p(true)
                } else {
                    composer.T()
                }
            }
        }
        // Both kinds return oh.x_2.a.
        return oh.x_2.a
    }
}
