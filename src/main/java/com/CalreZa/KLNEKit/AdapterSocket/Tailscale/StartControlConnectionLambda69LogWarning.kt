package com.CalreZa.KLNEKit.AdapterSocket.Tailscale

import callbacks.Thunk

internal class StartControlConnectionLambda69LogWarning(
    private val engine: KLTailscaleEngine,
    private val e: KLTailscaleRegistrationError,
    private val detail: String
) : Thunk {
    override fun invoke(): String {
        // controlServer and controlCode are read when the thunk runs; detail is fixed at
        // construction.
        return "[Tailscale] registration failed recoverably (control=${engine.controlServer}, code=${e.controlCode}): $detail"
    }
}
