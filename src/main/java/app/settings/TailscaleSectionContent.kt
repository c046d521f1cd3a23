/*
 * Builds a TunnelActionLambda for the tunnel name and both boolean states, passes it with a label
 * and an enabled flag to r0.t3_2.b, then draws the verification hint text; the flag is true only
 * when neither bypass nor proxy mode is set.
 */
package app.settings

import androidx.compose.runtime.MutableState
import app.util2.StringResources
import app.util2.TailscaleScreens
import com.CalreZa.KLNEKit.Tunnel.TunnelActionLambda
import com.calreza.chute.R

class TailscaleSectionContent(
    val bypassMode: Boolean,
    val proxyMode: Boolean,
    val tunnelName: String,
    val hostState: MutableState<Boolean>,
    val enabledState: MutableState<Boolean>
) : (Any?, Any?, Any?) -> Any? {
    override fun invoke(p1: Any?, p2: Any?, p3: Any?): Any? {
        run {
            val scope = p1 as z.s_2
            val composer = p2 as u0.p_2
            val index = (p3 as Number).toInt()
            // Drawing is skipped, with only composer.T() run, when p3 masked by 0x11 is exactly 16
            // and composer.C() is true; for example 16 can skip, while 0 or 17 always draw.
            if ((index and 0x11) == 16 && composer.C()) {
                composer.T()
            } else {
                val bypass = bypassMode
                val verificationEnabled = !bypass && !proxyMode
                val modifier = androidx.compose.foundation.layout.d.c(g1.o_2.a, 1.0F)
                val colorLocal = r0.b1_2.a
                val colors = r0.z_2.a(
                    (composer.j(colorLocal) as r0.z0_2).a,
                    (composer.j(colorLocal) as r0.z0_2).b,
                    composer,
                    12
                )
                composer.Z(-1083520432)
                val name = tunnelName
                val nameChanged = composer.f(name)
                var remembered = composer.N()
                // Only the tunnel name is checked here, so a callback returned by N() keeps the
                // states it was first built with until composer.f(name) is true or N() returns
                // u0.l_2.a.
                if (nameChanged || remembered === u0.l_2.a) {
                    remembered = TunnelActionLambda(name, hostState, enabledState, 4)
                    composer.k0(remembered)
                }
                val onClick = remembered as () -> Any?
                composer.p(false)
                r0.t3_2.b(
                    onClick, modifier, verificationEnabled, null, colors, null, null, null,
                    c1.k_2.d(-367678626, SectionLabelLambda(bypass, 1), composer), composer, 805306416, 488
                )
                val intl = StringResources.text(R.string.ef_tailscale_verification_hint, composer)
                TailscaleScreens.hint(intl, composer, 0)
            }
            return Unit
        }
    }
}
