/*
 * Renders the Tailscale runtime section: a checkbox for the runtime toggle and a full-width action
 * button. When diagnostics are present, it adds labeled rows for engine state, node and tunnel
 * counts, packet-filter counts and DERP status. Optional health, exit-node and error rows follow.
 * The checkbox callback is cached in the composer and rebuilt only when onToggle is a different
 * object.
 */
package app.proxy.editor

import app.ui.ActionButtonContent
import com.CalreZa.KLNEKit.AdapterSocket.Tailscale.KLTailscaleEngineDiagnostics
import com.calreza.chute.R
import app.crypto.mac.ValueCallback

class TailscaleDiagnosticsSection(
	private val enabled: Boolean,
	private val onToggle: (Boolean) -> Unit,
	private val active: Boolean,
	private val readOnly: Boolean,
	private val onClick: () -> Unit,
	private val diagnostics: KLTailscaleEngineDiagnostics?
) : (z.t_2, u0.p_2, Int) -> Unit {
	override fun invoke(scope: z.t_2, composer: u0.p_2, changed: Int) {
		// Nothing changed since the last composition: skip this group
		if ((changed and 0x11) == 16 && composer.C()) {
			composer.T()
		} else {
			val runtimeLabel = dg.g_2.c(R.string.ef_tailscale_runtime_enabled, composer)
			// Remembered toggle callback, recreated only when onToggle changes
			composer.Z(-1083653197)
			val onToggle = this.onToggle
			val toggleChanged = composer.f(onToggle)
			var toggleCallback = composer.N()
			if (toggleChanged || toggleCallback === u0.l_2.a) {
				toggleCallback = ValueCallback(onToggle, 1)
				composer.k0(toggleCallback)
			}
			@Suppress("UNCHECKED_CAST")
			val onCheckedChange = toggleCallback as (Boolean) -> Unit
			composer.p(false)
			// The checkbox shows this.enabled and reports changes through the cached callback
			// rather than through onToggle directly.
			FormComponents.CheckboxRow(runtimeLabel, this.enabled, false, onCheckedChange, composer, 0, 4)
			val active = this.active
			// The button is usable only when active is false and readOnly is false. If either is
			// true, it is disabled.
			val buttonEnabled = !active && !this.readOnly
			val fillMaxWidth = androidx.compose.foundation.layout.c_2.a
			val buttonContent = c1.k_2.d(-291840065, ActionButtonContent(active, 4), composer)
			r0.s3_2.b(this.onClick, fillMaxWidth, buttonEnabled, null, null, null, null, null, buttonContent, composer, 805306416, 504)
			val diagnostics = this.diagnostics
			// Without diagnostics, only the checkbox and the button are shown.
			if (diagnostics != null) {
				FormComponents.LabeledValueRow(
					dg.g_2.c(R.string.ef_tailscale_diag_state, composer),
					diagnostics.state.name,
					composer,
					0
				)
				// One formatted string holds live peers first, then total nodes.
				FormComponents.LabeledValueRow(
					dg.g_2.c(R.string.ef_tailscale_diag_nodes, composer),
					dg.g_2.d(R.string.ef_tailscale_diag_nodes_value, arrayOf<Any?>(diagnostics.livePeerCount, diagnostics.nodeCount), composer),
					composer,
					0
				)
				// Active tunnel count comes first, then active TCP socket count.
				FormComponents.LabeledValueRow(
					dg.g_2.c(R.string.ef_tailscale_diag_tunnels, composer),
					dg.g_2.d(R.string.ef_tailscale_diag_tunnels_value, arrayOf<Any?>(diagnostics.activeTunnelCount, diagnostics.activeTCPSocketCount), composer),
					composer,
					0
				)
				// Pass count comes first, then drop count.
				FormComponents.LabeledValueRow(
					dg.g_2.c(R.string.ef_tailscale_diag_packet_filter, composer),
					dg.g_2.d(R.string.ef_tailscale_diag_packet_filter_value, arrayOf<Any?>(diagnostics.packetFilterPassCount, diagnostics.packetFilterDropCount), composer),
					composer,
					0
				)
				val derpLabel = dg.g_2.c(R.string.ef_tailscale_diag_derp, composer)
				val currentRegion = diagnostics.derp.currentRegion
				val derpStatus = dg.g_2.c(
					if (diagnostics.derp.connected) R.string.ef_tailscale_diag_derp_connected else R.string.ef_tailscale_diag_derp_disconnected,
					composer
				)
				// Negative (or NaN) round-trip time means no measurement yet
				val homeRtt = diagnostics.derp.homeDERPRTTMillis.takeIf { it >= 0.0 }?.toString() ?: "--"
				// The value combines region, connected or disconnected text, and RTT in that
				// order. For example, an RTT of 12.5 shows as "12.5" and -1.0 shows as "--".
				FormComponents.LabeledValueRow(
					derpLabel,
					dg.g_2.d(R.string.ef_tailscale_diag_derp_value, arrayOf<Any?>(currentRegion, derpStatus, homeRtt), composer),
					composer,
					0
				)
				// A null or blank health message hides this row entirely. lastError below follows
				// the same rule.
				val lastHealth = diagnostics.derp.lastHealth?.takeIf { it.isNotBlank() }
				composer.Z(-1083582713)
				if (lastHealth != null) {
					FormComponents.LabeledValueRow(
						dg.g_2.c(R.string.ef_tailscale_diag_health, composer),
						lastHealth,
						composer,
						0
					)
				}
				composer.p(false)
				// The exit-node row appears whenever a diagnostic object exists, even if its
				// message is empty.
				val lastExitNodeDiagnostic = diagnostics.lastExitNodeDiagnostic
				composer.Z(-1083577582)
				if (lastExitNodeDiagnostic != null) {
					FormComponents.LabeledValueRow(
						dg.g_2.c(R.string.ef_tailscale_diag_exit_node, composer),
						lastExitNodeDiagnostic.message,
						composer,
						0
					)
				}
				composer.p(false)
				val lastError = diagnostics.lastError?.takeIf { it.isNotBlank() }
				composer.Z(-1083571642)
				if (lastError != null) {
					FormComponents.LabeledValueRow(
						dg.g_2.c(R.string.ef_tailscale_diag_error, composer),
						lastError,
						composer,
						0
					)
				}
				composer.p(false)
			}
		}
	}
}
