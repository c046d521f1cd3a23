package app.proxy.editor

import app.ui.ActionButtonContent
import com.calreza.chute.R
import app.ui3.TextComponents

/**
 * Remove button in error-container colors, followed by a fixed warning hint.
 */
class TailscaleRemoveHintSection(
	private val readOnly: Boolean,
	private val removeState: u0.v0_2,
	private val removing: Boolean
) : (z.t_2, u0.p_2, Int) -> Unit {
	override fun invoke(scope: z.t_2, composer: u0.p_2, changed: Int) {
		// Nothing changed since the last composition: skip this group
		if ((changed and 0x11) == 16 && composer.C()) {
			composer.T()
		} else {
			// Only readOnly disables the button; removing changes just the button content.
			val buttonEnabled = !this.readOnly
			val fillMaxWidth = androidx.compose.foundation.layout.c_2.a
			val localColorScheme = r0.a1_2.a
			// Error container and content colors of the current color scheme
			val colors = r0.y_2.a(
				(composer.j(localColorScheme) as r0.y0_2).w,
				(composer.j(localColorScheme) as r0.y0_2).x,
				composer,
				12
			)
			// Click action remembered once for the lifetime of this composition
			composer.Z(-1083523756)
			// There is no key, so the action keeps the removeState from the first composition.
			var removeAction = composer.N()
			if (removeAction === u0.l_2.a) {
				removeAction = StateAction(removeState, 14)
				composer.k0(removeAction)
			}
			@Suppress("UNCHECKED_CAST")
			val onClick = removeAction as () -> Unit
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
				c1.k_2.d(-443517187, ActionButtonContent(removing, 6), composer),
				composer,
				805306422,
				488
			)
			TextComponents.TailscaleText(
				dg.g_2.c(R.string.ef_tailscale_remove_hint, composer),
				composer,
				0
			)
		}
	}
}
