/*
 * Builds the text of an info log line announcing a DERP home region move and a relay reconnect.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Tailscale

import kotlin.jvm.internal.Ref.IntRef

internal class ApplyHomeDerpRegionLogInfo(
    private val homeRegion: IntRef,
    private val previousRegion: Int
) : () -> String {
    override fun invoke(): String {
        // homeRegion is a shared IntRef, so the region printed is its value when invoked, not when
        // constructed.
        return "[Tailscale] DERP home moving to region ${homeRegion.element} from region $previousRegion; reconnecting home relay"
    }
}
