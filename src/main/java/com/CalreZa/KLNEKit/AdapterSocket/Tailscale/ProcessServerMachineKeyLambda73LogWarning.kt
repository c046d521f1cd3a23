/*
 * Implements Thunk by returning the stored warning text unchanged on every invocation.
 */
package com.CalreZa.KLNEKit.AdapterSocket.Tailscale

import callbacks.Thunk

internal class ProcessServerMachineKeyLambda73LogWarning(
    private val warning: String
) : Thunk {
    override fun invoke(): String {
        return warning
    }
}
