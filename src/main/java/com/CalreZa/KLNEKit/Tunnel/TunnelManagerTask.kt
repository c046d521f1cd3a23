/*
 * Defers one of two KLTunnelManager updates, which gets callback, arg and callbackArg unchanged
 * when invoked.
 */
package com.CalreZa.KLNEKit.Tunnel

import kotlin.jvm.internal.u_2

/**
 * Deferred call into [KLTunnelManager], selected by [dispatchIndex].
 */
class TunnelManagerTask(
    val callback: (Any?) -> Any?,
    val arg: u_2,
    val callbackArg: Int,
    val dispatchIndex: Int,
) : () -> Any? {
    override fun invoke(): Any? {
        // Index 0 calls updateTunnelById; every other value, negatives included, calls
        // updateRecordById.
        if (dispatchIndex != 0) {
            return KLTunnelManager.updateRecordById(callback, arg, callbackArg)
        }
        return KLTunnelManager.updateTunnelById(callback, arg, callbackArg)
    }
}
