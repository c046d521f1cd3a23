package com.CalreZa.KLNEKit.AdapterSocket.Tailscale

import callbacks.Thunk

internal class SurfaceControlHealthLogWarning1(
    private val summary: String,
    private val engine: KLTailscaleEngine
) : Thunk {
    override fun invoke(): String {
        // controlServer is read when the thunk runs; summary is fixed at construction.
        return "[Tailscale] control reports health problems: $summary (control=${engine.controlServer})"
    }
}
