/*
 * Builds route options from policy transfer options, turning an empty exit node or exit DNS string
 * into null so "not set" always reads as null.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Tailscale

import com.CalreZa.KLNEKit.Configurations.KLPolicyTransferOptions

data class KLTailscaleRouteOptions(
	val exitNode: String? = null,
	val acceptRoutes: Boolean = false,
	val forceDERP: Boolean = false,
	val exitDNS: String? = null,
) {
	companion object {
		fun fromPolicy(options: KLPolicyTransferOptions): KLTailscaleRouteOptions =
			KLTailscaleRouteOptions(
				exitNode = options.tailscaleExitNode.takeIf { it.isNotEmpty() },
				acceptRoutes = options.tailscaleAcceptRoutes,
				forceDERP = options.tailscaleForceDERP,
				exitDNS = options.tailscaleExitDNS.takeIf { it.isNotEmpty() },
			)
	}
}
