/*
 * Builds, on invoke, an underlying-proxy chain rejection message with its reason; implements
 * Thunk<String> and reads root.getName().
 */
package com.CalreZa.KLNEKit.Manager

import com.CalreZa.KLNEKit.AdapterSocket.Factory.KLAdapterFactory
import functions.Thunk

internal class UnderlyingChainRejectedAgainLog(
    private val root: KLAdapterFactory,
    private val reason: String,
) : Thunk<String> {
    override fun invoke(): String =
        "Policy ${root.getName()} underlying-proxy chain rejected: $reason"
}
