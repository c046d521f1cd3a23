/*
 * Holds DERP regions in a map keyed by integer identifier.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Tailscale

class KLTailscaleDERPMap(
    val regions: Map<Int, KLTailscaleDERPRegion>,
)
