/*
 * Holds one immutable snapshot of engine state, last error, node and packet-filter counts, and
 * DERP diagnostics.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Tailscale

/**
 * The last three properties default to zero or null, so callers may omit them.
 */
public data class KLTailscaleEngineDiagnostics(
    val state: KLTailscaleEngineState,
    val lastError: String?,
    val keyPersistenceFailed: Boolean,
    val nodeCount: Int,
    val livePeerCount: Int,
    val packetFilterPassCount: Long,
    val packetFilterDropCount: Long,
    val derp: KLTailscaleDERPDiagnostics,
    val activeTCPSocketCount: Int = 0,
    val activeTunnelCount: Int = 0,
    val lastExitNodeDiagnostic: KLTailscaleExitNodeDiagnostic? = null,
)
