/*
 * Builds the text of a warning that the home DERP region moved its relay endpoint and a reconnect
 * follows.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Tailscale

import kotlin.jvm.internal.Ref.IntRef

internal class ApplyHomeDerpRegionLogWarning(
    private val homeRegion: IntRef,
    private val derpHost: String,
    private val derpPort: Int
) : () -> String {
    override fun invoke(): String {
        // The region is read from the shared IntRef at invocation, so later updates to it show up
        // in the text.
        return "[Tailscale] home DERP region ${homeRegion.element} rotated its relay endpoint to $derpHost:$derpPort; reconnecting"
    }
}
