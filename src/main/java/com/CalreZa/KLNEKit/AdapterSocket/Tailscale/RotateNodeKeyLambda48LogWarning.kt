/*
 * Builds the text of a warning that a NodeKey rotation was aborted because something was not
 * durable, naming what it was.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Tailscale

import kotlin.jvm.internal.Ref.BooleanRef

internal class RotateNodeKeyLambda48LogWarning(
    private val markerDurable: BooleanRef,
    private val engine: KLTailscaleEngine
) : () -> String {
    override fun invoke(): String {
        // The flag is read at invocation; true names the rotated key as not durable, while false
        // names the OldNodeKey marker.
        val repairReason = if (markerDurable.element) "rotated key" else "OldNodeKey marker"
        return "[Tailscale] proactive NodeKey rotation aborted ($repairReason not durable, control=${engine.controlServer}); keeping the registered key and retrying in 60 s"
    }
}
