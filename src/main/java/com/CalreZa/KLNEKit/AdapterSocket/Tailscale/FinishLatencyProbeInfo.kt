/*
 * Message for a latency probe where no region answered; the sample count is read from the shared
 * IntRef when invoked.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Tailscale

import kotlin.jvm.internal.Ref

internal class FinishLatencyProbeInfo(val sampleCount: Ref.IntRef) : () -> String {
    override fun invoke(): String = "[Tailscale] DERP latency probe: no region answered ${sampleCount.element} STUN samples (UDP egress blocked?)"
}
