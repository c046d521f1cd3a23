/*
 * Renders the Tailscale verification control: a full-width tinted button followed by a hint text.
 * The click action is built from the endpoint together with the host and port states. busy both
 * disables the button and is passed to its content.
 */
package app.proxy.editor

import app.ui.ActionButtonContent
import com.CalreZa.KLNEKit.RawSocket.UDP.EndpointAction
import com.calreza.chute.R
import app.ui3.TextComponents

class TailscaleVerificationSection(
	private val busy: Boolean,
	private val locked: Boolean,
	private val endpoint: String,
	private val hostState: u0.v0_2,
	private val portState: u0.v0_2
) : (z.t_2, u0.p_2, Int) -> Unit {
	override fun invoke(scope: z.t_2, composer: u0.p_2, changed: Int) {
		// Nothing changed since the last composition: skip this group
		if ((changed and 0x11) == 16 && composer.C()) {
			composer.T()
		} else {
			val busy = this.busy
			// The button is disabled while busy or locked is true.
			val buttonEnabled = !busy && !this.locked
			val fillMaxWidth = androidx.compose.foundation.layout.c_2.a
			val localColorScheme = r0.a1_2.a
			// Primary container and content colors of the current color scheme
			val colors = r0.y_2.a(
				(composer.j(localColorScheme) as r0.y0_2).a,
				(composer.j(localColorScheme) as r0.y0_2).b,
				composer,
				12
			)
			// Remembered click action, recreated only when the endpoint changes
			composer.Z(-1083553072)
			val endpoint = this.endpoint
			val endpointChanged = composer.f(endpoint)
			var verifyAction = composer.N()
			// Only endpoint is compared, so new hostState or portState objects alone keep the
			// earlier action.
			if (endpointChanged || verifyAction === u0.l_2.a) {
				verifyAction = EndpointAction(endpoint, hostState, portState, 10)
				composer.k0(verifyAction)
			}
			@Suppress("UNCHECKED_CAST")
			val onClick = verifyAction as () -> Unit
			composer.p(false)
			r0.s3_2.b(
				onClick,
				fillMaxWidth,
				buttonEnabled,
				null,
				colors,
				null,
				null,
				null,
				c1.k_2.d(-367678626, ActionButtonContent(busy, 5), composer),
				composer,
				805306416,
				488
			)
			// The hint is shown whether or not the button is enabled.
			TextComponents.TailscaleText(
				dg.g_2.c(R.string.ef_tailscale_verification_hint, composer),
				composer,
				0
			)
		}
	}
}
