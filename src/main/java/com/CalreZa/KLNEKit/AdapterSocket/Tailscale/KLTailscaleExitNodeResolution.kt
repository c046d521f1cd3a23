package com.CalreZa.KLNEKit.AdapterSocket.Tailscale

/** A resolved exit node and whether it is online. */
public data class KLTailscaleExitNodeResolution(
    val nodeKeyHex: String,
    val online: Boolean,
)
