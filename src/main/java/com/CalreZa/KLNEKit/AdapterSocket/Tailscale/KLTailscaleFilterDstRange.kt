package com.CalreZa.KLNEKit.AdapterSocket.Tailscale

/**
 * A parsed destination range: one prefix record plus a port range (inclusive).
 */
class KLTailscaleFilterDstRange internal constructor(
    val prefix: KLTailscaleFilterPrefix,
    val portFirst: Int,
    val portLast: Int,
)
