package com.CalreZa.KLNEKit.AdapterSocket.Tailscale

/**
 * Base for tailscale disco (discovery) protocol messages.
 */
sealed class KLTailscaleDiscoMessage {
    /**
     * Each subclass supplies its own wire type code, and these codes must stay distinct.
     */
    abstract val type: Int
}
